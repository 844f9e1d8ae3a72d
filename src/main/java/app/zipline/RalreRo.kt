/*
 * Drives indoor and outdoor payment transactions as a chain of commands and event callbacks,
 * keeping a status string per type ("indoorPay", "outdoorPay") in the ZipLineTransactionData entry
 * of DataStore. Public entry points reset the status, register EventTask handlers on named data
 * events and then dispatch a child command. Each handler reads the response from DataStore,
 * updates the status, and may register the next handler and dispatch again. The outdoor path goes
 * from token request to pre-authorization, pump activation and result polling, while the indoor
 * path goes from token request to result polling. Timers and flags live in the companion, so the
 * fresh RalreRo instances each task creates all share them.
 */
package app.zipline

import app.action.ActionDispatcher as ActionRunner
import app.action.ChildActions.instance as ChildActions
import app.action2.ConfigManager
import app.action2.DataLoader2
import app.action2.DataStore
import app.action2.JsonData
import app.member.tasks.ZipLineCommandSender
import app.ralrero.ZiplineResponseHandler
import com.quaridor.ccmd.data.tools.ContentUtils
import com.quaridor.ccmd.ui.ActionDispatcher
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import java.util.concurrent.TimeUnit

class RalreRo : ZipLineCommandSender() {

    /**
     * State lives in the companion because every event task builds a fresh RalreRo, so
     * instance fields would not survive between steps.
     */
    companion object {
        /**
         * Set by both cancel methods and cleared by resetTransaction; ResultPollTask checks it
         * first and stops polling while it is true.
         */
        private var cancelRequested = false
        /**
         * Written only by checkActivation: true when the pump activation response has no "0" error
         * ID, and read by AuthCheckTask to decide whether to restart the outdoor flow.
         */
        private var tokenFailed = false

        /**
         * Start times in epoch milliseconds, with -1 meaning no timer is running, so
         * ResultPollTask skips the expiry check for that type.
         */
        private var indoorStartMillis: Long = -1
        private var outdoorStartMillis: Long = -1

        /**
         * Defaults until loadTimeouts overwrites them from config on each resetTransaction.
         */
        private var indoorTimeoutMinutes: Long = 30
        private var outdoorTimeoutMinutes: Long = 5
    }

    // ===============================
    // Shared Helpers
    // ===============================
    private fun saveStatus(type: String, status: String) {
        // Falls back to an empty JsonData when nothing is stored yet, so the first status write
        // creates the root entry.
        val root = DataStore.getInstance().getData("ZipLineTransactionData") ?: JsonData()
        // A fresh object replaces the type entry, so after each call "status" is the only field
        // left under that type.
        root.putObject(type, JsonData())
        root.getObject(type).putString("status", status)
        DataStore.getInstance().putWithStoredMode("ZipLineTransactionData", root)
    }

    private fun getTransactionStatus(type: String): String {
        val root  = DataStore.getInstance().getData("ZipLineTransactionData");
        // Returns an empty string, not null, when there is no root or no entry for the type, so
        // callers can compare with == directly.
        if (root == null || root.isEmpty()) return ""
        val type  = root.getObject(type);
        if (type == null || type.isEmpty()) return ""
        return type.getString("status")
    }

    private fun checkActivation(type: String) {
        val data = DataStore.getInstance().getData("ZipLineActivateStorePumpData")
        // An "Error.ID" of "0" in the activation response counts as success and any other value,
        // or no data, as failure.
        if (data != null && data.getPathString("Error.ID") == "0") {
            RalreRo().saveStatus(type, "Authorized")
            if(type == "outdoorPay"){
                // Only the outdoor timer starts here, because the outdoor timeout counts from pump
                // authorization.
                outdoorStartMillis = System.currentTimeMillis()
            }
            tokenFailed = false
        } else {
            tokenFailed = true
        }
    }

    private fun checkAuthToken(type: String) {
        // Does nothing on a failed or missing token response, so the status stays at whatever
        // resetTransaction stored.
        val data = DataStore.getInstance().getData("RalreRoAuthTokenData")
        if (data != null && data.getPathString("Error.ID") == "0") {
            if(type == "indoorPay"){
                // The indoor timeout counts from pre-authorization, so the indoor timer starts
                // here.
                indoorStartMillis = System.currentTimeMillis()
            }
            RalreRo().saveStatus(type, "PreAuthorized")
        }
    }

    private fun loadTimeouts() {
        val config = ConfigManager.getActiveConfig()
        // toLong throws NumberFormatException if the configured value is not a whole number; the
        // string defaults apply only when the key is absent.
        indoorTimeoutMinutes = config.getString("zipLineIndoorPayTimeout", "30").toLong()
        outdoorTimeoutMinutes = config.getString("zipLineOutdoorPayTimeout", "5").toLong()
    }

    private fun activatePumpFlow(action: ActionDispatcher) {
        // Guards against running unless the outdoor token step has reached PreAuthorized.
        if (getTransactionStatus("outdoorPay") != "PreAuthorized") {
            return
        }

        val useRewardsToggle = ContentUtils.resolveWithData("|~ Local.formData.UseRewardsInputToggle ~|", action.loadData)
        val fullTankToggle = ContentUtils.resolveWithData("|~ Local.formData.FullTankInputToggle ~|", action.loadData)
        val amountInput = ContentUtils.resolveWithData("|~ Local.formData.AmountInput ~|", action.loadData)


        // The child command starts from a copy of the caller's load data, so its existing
        // "postParams" are read back below.
        var childAction = ChildActions.mergeParams(JsonData(), action.loadData)
        childAction.putString("cmd", "ZipLineActivateStorePump")

        val customerPreferences = JsonData()
        customerPreferences.putInt("LoyaltySelection", 0);
        val postParams = JsonData()
        // LoyaltySelection stays 0 when the toggle is empty, becomes 2 for "true" and 1 for any
        // other text; !! throws if resolve returns null.
        if(useRewardsToggle!!.length > 0){
            if(useRewardsToggle.equals("true")){
                customerPreferences.putInt("LoyaltySelection", 2);
            }else{
                customerPreferences.putInt("LoyaltySelection", 1);
            }
        }
        // An empty or "true" full-tank toggle adds no amount; any other value sends the typed
        // amount as AuthAmount.
        if(fullTankToggle!!.length > 0){
            if(fullTankToggle.equals("true")){

            }else{
                customerPreferences.putString("AuthAmount", amountInput);
            }
        }
        postParams.putObject("CustomerPreferences", customerPreferences)

        val tempParams = childAction.getObject("postParams")
        if (tempParams != null && !tempParams.isEmpty()) {
            // Params already on the child action are merged into the new object so the customer
            // preferences travel with them.
            postParams.merge(tempParams);
        }
        childAction.putObject("postParams", postParams);

        // Both handlers are registered before the dispatch: success goes to the activation check
        // and an error restarts the whole outdoor flow.
        EventManager.addEventTask("ZipLineActivateStorePumpDataAvailable", RalreRo.AuthCheckTask("outdoorPay", action))
        EventManager.addEventTask("ZipLineActivateStorePumpDataError", RalreRo.OutdoorPayTask("outdoorPay", action))
        ActionRunner.dispatch(action.getPage(), childAction, action.getActivity())
    }

    // ===============================
    // State Reset Logic
    // ===============================
    fun resetTransaction(type: String) {
        cancelRequested = false
        loadTimeouts()
        // Only the timer of the type being reset is cleared, so a running transaction of the other
        // type keeps its start time.
        if(type == "indoorPay"){
            indoorStartMillis = -1
        }
        if(type == "outdoorPay"){
            outdoorStartMillis = -1
        }

        val token = DataStore.getInstance().getData("ZipLineUserTokenData")
        // A stored user token counts only for outdoorPay; indoorPay always gets
        // UserTokenNotAvailable and so always requests a new payment token.
        if (token != null && !token.isEmpty() && type == "outdoorPay") {
            saveStatus(type, "UserTokenAvailable")
        } else {
            saveStatus(type, "UserTokenNotAvailable")
        }
    }

    fun clearState() {
        // Leaves cancelRequested and the stored user token as they are; resetUserToken clears the
        // token too.
        indoorStartMillis = -1
        outdoorStartMillis = -1
        DataStore.getInstance().remove("RalreRoAuthTokenData")
        DataStore.getInstance().remove("ZipLineActivateStorePumpData")
        DataStore.getInstance().remove("ZipLineTransactionResultData")
        DataStore.getInstance().remove("ZipLineTransactionData")
    }

    fun resetUserToken() {
        // Removes the token from persisted preferences before clearing the in-memory transaction
        // entries.
        DataStore.getInstance().removePrefsKey("ZipLineUserTokenData")
        clearState()
    }

    // ===============================
    // Indoor Pay Flow
    // ===============================
    fun startIndoorPay(action: ActionDispatcher) : JsonData {
        resetTransaction("indoorPay")

        // When the token response arrives, checkAuthToken marks indoorPay PreAuthorized and starts
        // its timer.
        EventManager.addEventTask("RalreRoAuthTokenDataAvailable", RalreRo.TokenErrorTask("indoorPay", action))

        // resetTransaction just stored UserTokenNotAvailable for indoorPay, so this branch is the
        // one normally taken.
        if (getTransactionStatus("indoorPay") == "UserTokenNotAvailable") {
            val childAction = ChildActions.mergeParams(JsonData(), action.loadData)
            childAction.putString("cmd", "ZipLineGetPaymentAuthToken")
            ActionRunner.createChildAction(action, childAction)
        }
        return action.getLoadData();
    }

    fun cancelIndoorPay(action: ActionDispatcher) : JsonData {
        // Setting the flag first makes any result poll already in flight return without writing a
        // status.
        cancelRequested = true
        DataLoader2.getInstance().cancelAction("ZipLineGetTransactionResult")
        saveStatus("indoorPay", "Canceled")
        // clearState then removes the transaction data, including the Canceled status saved just
        // before.
        clearState()
        return action.getLoadData();
    }

    // ===============================
    // Outdoor Pay Flow
    // ===============================
    fun startOutdoorPay(action: ActionDispatcher) : JsonData {
        resetTransaction("outdoorPay")
        val pinSelected  = ContentUtils.resolve("|~ SessionData.rememberZipLinePinSelected ~|")

        // Three cases: no stored token asks for a payment token; a valid token with PIN memory
        // empty or "true" asks for a transaction token; otherwise the stored token is dropped and
        // a payment token is requested.
        if (getTransactionStatus("outdoorPay") == "UserTokenNotAvailable") {
            val childAction = ChildActions.mergeParams(JsonData(), action.loadData)
            childAction.putString("cmd", "ZipLineGetPaymentAuthToken")
            EventManager.addEventTask("RalreRoAuthTokenDataAvailable", RalreRo.TokenErrorTask("outdoorPay", action))
            ActionRunner.createChildAction(action, childAction)
        } else if (ZipLineTokenManager().isTokenValid() && (pinSelected == "" ||  pinSelected == "true")) {
            val childAction = ChildActions.mergeParams(JsonData(), action.loadData)
            childAction.putString("cmd", "ZipLineGetTransactionToken")
            EventManager.addEventTask("RalreRoAuthTokenDataAvailable", RalreRo.TokenCheckTask("outdoorPay", action))
            // A failed transaction-token request means the stored token or PIN was rejected,
            // handled by PinErrorTask.
            EventManager.addEventTask("RalreRoAuthTokenDataError", RalreRo.PinErrorTask("outdoorPay", action))
            ActionRunner.createChildAction(action, childAction)
        } else {
            resetUserToken()
            val childAction = ChildActions.mergeParams(JsonData(), action.loadData)
            childAction.putString("cmd", "ZipLineGetPaymentAuthToken")
            EventManager.addEventTask("RalreRoAuthTokenDataAvailable", RalreRo.TokenErrorTask("outdoorPay", action))
            ActionRunner.createChildAction(action, childAction)

        }
        return action.getLoadData();
    }

    // ===============================
    // Outdoor Pay Flow
    // ===============================
    fun resumeOutdoorPay(action: ActionDispatcher) : JsonData {
        // Repeats the check that activatePumpFlow makes itself, so calling this in any other state
        // does nothing.
        if(getTransactionStatus("outdoorPay") == "PreAuthorized") {
            activatePumpFlow(action);
        }
        return action.getLoadData();
    }

    fun cancelOutdoorPay(action: ActionDispatcher) : JsonData {
        cancelRequested = true
        // Unlike the indoor cancel, this keeps the stored data, so the Canceled status stays
        // readable, and it also tells the backend to cancel.
        saveStatus("outdoorPay", "Canceled")
        DataLoader2.getInstance().cancelAction("ZipLineGetTransactionResult")
        sendCommand(action.getActivity(), "ZipLineCancelTransaction", action.getLoadData(), ZiplineResponseHandler())
        return action.getLoadData();
    }

    fun requestTransactionResult(action: ActionDispatcher) : JsonData  {
        // Sends the command directly with no EventTask registered, so no status is updated from
        // this response.
        sendCommand(action.getActivity(), "ZipLineGetTransactionResult", action.getLoadData(), ZiplineResponseHandler())
        return action.getLoadData();

    }

    fun pollIndoorResult(action: ActionDispatcher) : JsonData  {
        // Polling starts only once indoorPay is PreAuthorized or already InProgress.
        if ((RalreRo().getTransactionStatus("indoorPay") == "PreAuthorized")
            || (RalreRo().getTransactionStatus("indoorPay") == "InProgress")) {
            val childAction = ChildActions.mergeParams(JsonData(), action.loadData)
            childAction.putString("cmd", "ZipLineGetTransactionResult")
            EventManager.addEventTask("ZipLineTransactionResultDataAvailable", RalreRo.ResultPollTask("indoorPay", action))
            EventManager.addEventTask("ZipLineTransactionResultDataError", RalreRo.ResultErrorTask("indoorPay", action))
            ActionRunner.dispatch(action.getPage(), childAction, action.getActivity())
        }
        return action.getLoadData();
    }

    // ===============================
    // EventTasks
    // ===============================
    class ResetTask() : EventTask {
        override fun onEvent() {
            // Removes the stored user token and all transaction entries.
            RalreRo().resetUserToken()
        }
    }

    class OutdoorPayTask(type: String, action: ActionDispatcher) : EventTask {
        private val action: ActionDispatcher
        init {
            this.action = action
        }
        override fun onEvent() {
            // The type argument is not kept; the task always restarts the outdoor flow from the
            // beginning.
            RalreRo().startOutdoorPay(action)
        }
    }

    class AuthCheckTask(type: String, action: ActionDispatcher) : EventTask {
        private val type: String
        private val action: ActionDispatcher
        init {
        this.type = type
        this.action = action
    }
        override fun onEvent() {
        // On success checkActivation stores Authorized, so the branch below is skipped and polling
        // starts.
        RalreRo().checkActivation(type);
        if(RalreRo().getTransactionStatus(type) != "Authorized" && RalreRo().getTransactionStatus(type) != "InProgress"){
            // A failed activation restarts the outdoor flow; without that flag the task just
            // stops.
            if(tokenFailed){
                RalreRo().startOutdoorPay(action)
            }
            return
        }
            // Starts the result poll loop that ResultPollTask continues while the status code
            // stays "1".
            val childAction = ChildActions.mergeParams(JsonData(), action.loadData)
            childAction.putString("cmd", "ZipLineGetTransactionResult")
            EventManager.addEventTask("ZipLineTransactionResultDataAvailable", RalreRo.ResultPollTask(type, action))
            EventManager.addEventTask("ZipLineTransactionResultDataError", RalreRo.ResultErrorTask(type, action))
            ActionRunner.dispatch(action.getPage(), childAction, action.getActivity())
        }
    }

    class TokenCheckTask(type: String, action: ActionDispatcher) : EventTask {
        private val type: String
        private val action: ActionDispatcher
        init {
            this.type = type
            this.action = action
        }
        override fun onEvent() {
            val data = DataStore.getInstance().getData("RalreRoAuthTokenData")
            // checkAuthToken checks the same error ID again and stores PreAuthorized for this
            // type.
            if (data != null && data.getPathString("Error.ID") == "0") {
                RalreRo().checkAuthToken(type)
            }
        }
    }

    class PinErrorTask(type: String, action: ActionDispatcher) : EventTask {
        private val type: String
        private val action: ActionDispatcher
        init {
            this.type = type
            this.action = action
        }
        override fun onEvent() {
            val data = DataStore.getInstance().getData("RalreRoAuthTokenData")
            if (data != null) {
                // Any non-"0" error ID removes the user token from both preferences and memory so
                // the next start asks for a new one.
                if (data.getPathString("Error.ID") != "0") {
                    DataStore.getInstance().removePrefsKey("ZipLineUserTokenData")
                    DataStore.getInstance().remove("ZipLineUserTokenData")
                    RalreRo().saveStatus(type, "PINError")
                    // Reports "success" to the action even on this path; the PINError status
                    // carries the outcome.
                    action.reportStatus("success")
                }
            }
        }
    }

    class ResultPollTask(type: String, action: ActionDispatcher) : EventTask {
        private val type: String
        private val action: ActionDispatcher
        init {
            this.type = type
            this.action = action
        }
        override fun onEvent() {
            if (cancelRequested) return
            // With a 30-minute timeout and a start at T, a poll arriving after T + 1,800,000 ms
            // marks the transaction Expired and stops polling.
            if (type == "indoorPay" && indoorStartMillis != -1L && System.currentTimeMillis() > indoorStartMillis + TimeUnit.MINUTES.toMillis(indoorTimeoutMinutes)) {
                RalreRo().saveStatus(type, "Expired")
                indoorStartMillis = -1
                return
            }

            if (type == "outdoorPay") {
                // The outdoor limit defaults to 5 minutes, so a poll arriving after start +
                // 300,000 ms expires the transaction.
                if (outdoorStartMillis != -1L && System.currentTimeMillis() > outdoorStartMillis + TimeUnit.MINUTES.toMillis(outdoorTimeoutMinutes)) {
                    RalreRo().saveStatus(type, "Expired")
                    outdoorStartMillis = -1
                    return
                }
            }

            val data = DataStore.getInstance().getData("ZipLineTransactionResultData")
            if (data != null && !data.isEmpty()) {
                // A result with a non-"0" error ID writes no status, so the stored one is left
                // unchanged and polling ends.
                if (data.getPathString("Error.ID") == "0") {
                    // Status "1": the transaction is still running, so poll again
                    if (data.getPathString("TransactionResult.TransactionStatus") == "1") {
                        RalreRo().saveStatus(type, "InProgress")
                        val childAction = ChildActions.mergeParams(JsonData(), action.loadData)
                        childAction.putString("cmd", "ZipLineGetTransactionResult")
                        EventManager.addEventTask("ZipLineTransactionResultDataAvailable", RalreRo.ResultPollTask(type, action))
                        EventManager.addEventTask("ZipLineTransactionResultDataError", RalreRo.ResultErrorTask(type, action))
                        ActionRunner.dispatch(action.getPage(), childAction, action.getActivity())
                    } else if (data.getPathString("TransactionResult.TransactionStatus") == "2") {
                        RalreRo().saveStatus(type, "Completed")
                    } else if (data.getPathString("TransactionResult.TransactionStatus") == "3") {
                        RalreRo().saveStatus(type, "Completed")
                    } else {
                        RalreRo().saveStatus(type, "Error")
                    }
                }
            } else {
                // A missing or empty result response is treated as an error.
                RalreRo().saveStatus(type, "Error")
            }
        }
    }

    class ResultErrorTask(type: String, action: ActionDispatcher) : EventTask {
        private val type: String
        init {
            this.type = type
        }
        override fun onEvent() {
            val data = DataStore.getInstance().getData("ZipLineTransactionResultData")
            // Writes Error only when no result data is stored; if a result exists, the status from
            // it is kept.
            if (data == null || data.isEmpty()) {
                RalreRo().saveStatus(type, "Error")
            }
        }
    }

    class TokenErrorTask(type: String, action: ActionDispatcher) : EventTask {
        private val type: String
        init {
            this.type = type
        }
        override fun onEvent() {
            // On success this stores PreAuthorized, and for indoorPay it also starts the timer
            // that ResultPollTask checks.
            RalreRo().checkAuthToken(type)
        }
    }
}
