/*
 * Runs card actions for one card type: PIN reset, enrollment form, card replacement and card
 * validation. Most handlers add post parameters to the action's result data, send a named command
 * through the inherited sendCommand with a ZiplineResponseHandler, and return that same result
 * data object. Replacement runs in two event-driven stages. ReplaceCardSubmitTask starts a child
 * action with a second command, and ReplaceCardResultTask turns the stored response into a final
 * status.
 */
package app.zipline

import android.util.Base64
import app.action2.DataStore
import app.action2.JsonData
import app.api.ApiActionLoader
import app.action.ActionDispatcher as ChildActionLauncher
import app.member.tasks.CardFields
import app.member.tasks.MemberSession
import app.ralrero.ZiplineFormBuilder
import app.ralrero.ZiplineResponseHandler
import com.quaridor.ccmd.ui.ActionDispatcher
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class ZipLineCardController : CardFields() {

    /**
     * Read once when the controller is constructed, so later session changes are not seen here.
     */
    val email = MemberSession().getEmailAddress()
    val pinKey = "ZipLineCardData.pin"

    /**
     * Points the inherited key fields at this card type's data paths.
     */
    init {
        cardNumberKey = "ZipLineCardData.cardNumber"
        cardTypeKey = "ZipLineCardData.cardType"
        enrollmentStatusKey = "ZipLineCardData.enrollmentStatus.Zipline"
    }

    /**
     * Returns its argument unchanged.
     */
    fun passThrough(data: JsonData) = data

    fun resetPin(action: ActionDispatcher): JsonData {
        super.sendCommand(action.activity, "ZIPLINEACHGETRESETPINHTML", action.resultData, ZiplineResponseHandler())
        return action.resultData
    }

    fun enrollZipline(action: ActionDispatcher): JsonData {
        val ziplineFormContainer: JsonData = JsonData()
        val html = ZiplineFormBuilder.buildHtml()
        // NO_PADDING drops trailing '=' characters, so 4 bytes encode to 6 characters rather than
        // 8.
        val encoded = Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING)
        ziplineFormContainer.putString("html", encoded)
        // Enrollment sends no command; it stores the encoded form under this key and reports
        // success at once.
        DataStore.getInstance().putWithStoredMode("ZiplineEnrollUserHTMLData", ziplineFormContainer)
        action.reportStatus("success")
        return action.resultData
    }

    fun replaceCard(action: ActionDispatcher): JsonData {
        ApiActionLoader.postClient.post(action.resultData, "postParams", "email", email)
        ApiActionLoader.postClient.post(action.resultData, "postParams", "oldcardnumber", oldCardNumber)
        // Once the replace card data arrives, the card replacement command is started
        EventManager.addEventTask("ZipLineReplaceCardDataAvailable", ReplaceCardSubmitTask(action))
        // The final outcome comes later through the event chain, so the action only reports
        // waiting here.
        action.reportStatus("waiting")
        super.sendCommand(action.activity, "ZipLineACHReplaceCard", action.resultData, ZiplineResponseHandler())
        return action.resultData
    }

    fun replaceZiplineCard(action: ActionDispatcher): JsonData {
        ApiActionLoader.postClient.post(action.resultData, "postParams", "oldCardNumber", oldCardNumber)
        ApiActionLoader.postClient.post(action.resultData, "postParams", "cardType", cardType)
        ApiActionLoader.postClient.post(action.resultData, "postParams", "cardStatus", cardStatus)
        // The listener is registered before the command is sent, so it is already in place when
        // the event is raised.
        EventManager.addEventTask("MWSReplaceCardDataAvailable", ReplaceCardResultTask(action))
        super.sendCommand(action.activity, "MWSREPLACEZIPLINECARD", action.resultData, ZiplineResponseHandler())
        return action.resultData
    }

    fun validateCard(action: ActionDispatcher): JsonData {
        ApiActionLoader.postClient.post(action.resultData, "postParams", "email", email)
        super.sendCommand(action.activity, "ZipLineACHValidateCard", action.resultData, ZiplineResponseHandler())
        return action.resultData
    }

    class ReplaceCardResultTask(private val action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            val data = DataStore.getInstance().getData("MWSReplaceCardData")
            // A missing data object, a missing code, or any value other than exactly SUCCESS
            // reports failed.
            if (data?.getPathString("responseCode") == "SUCCESS") {
                action.reportStatus("success")
            }
            else {
                action.reportStatus("failed")
            }
        }
    }

    class ReplaceCardSubmitTask(private val action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            val data = JsonData()
            data.putString("cmd", "MWSREPLACEZIPLINECARD")
            // The child action carries only the cmd field and is launched under the original
            // action.
            ChildActionLauncher.createChildAction(action, data)
        }
    }
}
