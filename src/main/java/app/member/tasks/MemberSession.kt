/*
 * Member session handling through static companion functions. clearSessionData removes the cached
 * member data and nulls the stored tokens, user data and referring parameters. It also queues
 * SdkIdentityTask for the next "UserDataUpdate" and ends the deep link session. When that event
 * fires, the task passes the new UserData to saveUserData, which gives it to the deep link handler
 * and the marketing cloud identity. getEmailAddress reads the stored email.
 */
package app.member.tasks

import app.action2.DataStore
import app.action2.DeepLinkHandler
import app.action2.JsonData
import app.selleza.MarketingCloudSetup
import app.ui2.DebugLog
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class MemberSession : ZipLineCommandSender() {

    /**
     * Dotted key into the stored UserData entry, which clearSessionData sets to null.
     */
    private var emailKey = "UserData.emailAddress"

    fun getEmailAddress(): String {
        // A missing value comes back as an empty string, never null.
        return getStoredValue(emailKey)
    }

    companion object {
        // Drops cached member data and tokens, then re-syncs the SDK identity on the next user data update
        fun clearSessionData() {
            // Cached member payloads are removed from the prefs, while tokens and UserData are
            // overwritten with null in the "secure" store.
            DataStore.getInstance().removePrefsKey("MemberAttributesData")
            DataStore.getInstance().removePrefsKey("MemberBalanceData")
            DataStore.getInstance().removePrefsKey("RewardsInProgressData")
            DataStore.getInstance().removePrefsKey("TransactionsHistoryData")
            DataStore.getInstance().removePrefsKey("EarnedRewardsData")
            DataStore.getInstance().removePrefsKey("MemberBalanceDetailsData")
            DataStore.getInstance().removePrefsKey("RetailerCardsData")
            DataStore.getInstance().removePrefsKey("CheckInSubmission")
            DataStore.getInstance().put("ApiAccessTokenContainer", null, "secure")
            DataStore.getInstance().put("MemberAccessTokenContainer", null, "secure")
            DataStore.getInstance().put("UserData", null, "secure")
            // Registered right after UserData is nulled, and the task reads UserData with !!, so
            // this event must fire only after new user data has been stored.
            EventManager.addEventTask("UserDataUpdate", SdkIdentityTask())
            // The referring parameters live in the "persist" store, separate from the secure
            // entries above.
            DataStore.getInstance().put("Internal_BranchReferringParamData", null, "persist")
            // The deep link session is ended after the identity data it could read has already
            // been cleared.
            DeepLinkHandler.companion.endSession()
        }

        /**
         * Sends the same user data to both the deep link handler and the marketing cloud sync.
         */
        fun saveUserData(userData: JsonData) {
            // The deep link handler is updated first, then the marketing cloud identity, and both
            // get the same object.
            DeepLinkHandler.companion.setUserData(userData)
            MarketingCloudSetup.setIdentity(userData)
        }
    }

    class SdkIdentityTask : EventTask {

        override fun onEvent() {
            DebugLog.logVerbose("SFMC_TAG", "SetSDKIdentityTask")
            // Throws NullPointerException if UserData is absent when the event fires.
            MemberSession.saveUserData(DataStore.getInstance().getData("UserData")!!)
        }
    }
}
