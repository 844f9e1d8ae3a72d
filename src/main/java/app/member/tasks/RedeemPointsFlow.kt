/*
 * Drives a points redemption as a chain of EventManager tasks that end in one status on the
 * action. loadRedeemPoints sends REDEEMPOINTS. Its data event starts TransactionDetailRequester,
 * which resets the shared retryCount and requests the transaction detail. CatalogAndBalanceLoader
 * handles the detail response: on a SUCCESS code it starts the catalog and balance loads and
 * reports success. An error or any other code goes to TransactionDetailPoller, which asks again
 * after a second, so both retry paths count against one cap.
 */
package app.member.tasks

import android.os.Handler
import android.os.Looper
import app.action.ActionDispatcher as ChildActionRunner
import app.action.ChildActions.instance as ChildActions
import app.action2.DataStore
import app.action2.JsonData
import app.action2.ResponseDataLoadHelper
import com.quaridor.ccmd.data.tools.ContentUtils
import com.quaridor.ccmd.ui.ActionDispatcher
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class RedeemPointsFlow : ZipLineCommandSender() {

    companion object {
        /**
         * Shared by every redeem flow: TransactionDetailRequester resets it and each
         * TransactionDetailPoller run increments it.
         */
        var retryCount = 0
    }

    fun loadRedeemPoints(action: ActionDispatcher): JsonData {
        // Both tasks are registered before the command runs, so events it raises find a handler;
        // the error event also ends with a success status.
        EventManager.addEventTask("RedeemPointsDataAvailable", TransactionDetailRequester(action))
        EventManager.addEventTask("RedeemPointsDataError", RedeemSuccessHandler(action))
        sendCommand(action.getActivity(), "REDEEMPOINTS", action.getResultData(), ResponseDataLoadHelper())
        // Returns the action's result data object, the same one handed to the command.
        return action.getResultData()
    }

    class CatalogAndBalanceLoader(private val action: ActionDispatcher) : EventTask {

        override fun onEvent() {
            val transactionData = DataStore.getInstance().getData("TransactionDetailData")
            // Null detail data, or any code other than SUCCESS compared without regard to case,
            // takes the retry branch.
            if (transactionData != null && transactionData.getStringOrEmpty("responseCode").equals("SUCCESS", ignoreCase = true)) {
                // Each child gets its own params, merged from the action's result data into a new
                // JsonData before its command and flags are set.
                val childParams1 = ChildActions.mergeParams(JsonData(), action.getResultData())
                childParams1.putString("cmd", "GETCATALOG")
                // Only the catalog load carries skipSelectionIndexClearance; both loads set
                // suppressProgress.
                childParams1.putBoolean("skipSelectionIndexClearance", true)
                childParams1.putBoolean("suppressProgress", true)
                ChildActionRunner.createChildAction(this.action, childParams1)
                val childParams2 = ChildActions.mergeParams(JsonData(), action.getResultData())
                childParams2.putString("cmd", "GETMEMBERBALANCE")
                childParams2.putBoolean("suppressProgress", true)
                ChildActionRunner.createChildAction(this.action, childParams2)
                // Clears both detail events so no pending poller or loader runs after success is
                // reported.
                EventManager.clearEvent("TransactionDetailDataError")
                EventManager.clearEvent("TransactionDetailDataAvailable")
                action.reportStatus("success")
            } else {
                // Not SUCCESS yet: the poller asks again, up to its retry cap.
                EventManager.clearEvent("TransactionDetailDataError")
                // The loader is queued again, so the next detail response is checked the same way.
                EventManager.addEventTask("TransactionDetailDataAvailable", CatalogAndBalanceLoader(action))
                // This call goes straight to the poller rather than through an event, so this pass
                // also increments retryCount; three non-SUCCESS responses in a row leave it at 3.
                TransactionDetailPoller(action).onEvent()
            }
        }
    }

    class RedeemSuccessHandler(private val action: ActionDispatcher) : EventTask {

        override fun onEvent() {
            action.reportStatus("success")
        }
    }

    class TransactionDetailPoller(private val action: ActionDispatcher) : EventTask {

        // Requests the transaction detail again after a second until it succeeds or more than five attempts were made
        override fun onEvent() {
            // Incremented before the check. From 0, the sixth error gives 6 > 5, so success
            // follows the first request and five retries, whatever the response code.
            retryCount++
            val transactionData = DataStore.getInstance().getData("TransactionDetailData")
            if (retryCount > 5 || (transactionData != null && transactionData.getStringOrEmpty("responseCode").equals("SUCCESS", ignoreCase = true))) {
                action.reportStatus("success")
            } else {
                val transactionDetailParams = JsonData()
                transactionDetailParams.putString("cmd", "GETTRANSACTIONDETAIL")
                // The referenceId is resolved from RedeemPointsData.authId each time a request is
                // built.
                transactionDetailParams.putObject("pathParams", JsonData().apply { putString("referenceId", ContentUtils.resolveWithData("|~ RedeemPointsData.authId ~|", null)) })
                transactionDetailParams.putBoolean("suppressProgress", true)
                // Registered before the delayed request so that the retry's error reaches a new
                // poller.
                EventManager.addEventTask("TransactionDetailDataError", TransactionDetailPoller(action))
                // The child action is created on the main looper 1000 ms later, not on the calling
                // thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    ChildActionRunner.createChildAction(action, transactionDetailParams)
                }, 1000L)
            }
        }
    }

    class TransactionDetailRequester(private val action: ActionDispatcher) : EventTask {

        override fun onEvent() {
            // Gives this redeem a fresh retry budget.
            retryCount = 0
            val transactionDetailParams = JsonData()
            transactionDetailParams.putString("cmd", "GETTRANSACTIONDETAIL")
            transactionDetailParams.putObject("pathParams", JsonData().apply { putString("referenceId", ContentUtils.resolveWithData("|~ RedeemPointsData.authId ~|", null)) })
            transactionDetailParams.putBoolean("suppressProgress", true)
            // Both outcomes of the detail request have a handler queued before the child action
            // starts it.
            EventManager.addEventTask("TransactionDetailDataAvailable", CatalogAndBalanceLoader(action))
            EventManager.addEventTask("TransactionDetailDataError", TransactionDetailPoller(action))
            ChildActionRunner.createChildAction(action, transactionDetailParams)
        }
    }
}
