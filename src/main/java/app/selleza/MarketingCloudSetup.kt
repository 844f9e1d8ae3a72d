/*
 * Configures the Marketing Cloud push SDK from app configuration and links the device's
 * registration to the signed-in user. initializeSdk either configures the SDK at once or, when no
 * application ID is resolved yet, registers AppConfigReadyTask so that it runs again on the
 * config-available event. After a successful init, stored UserData goes to setIdentity, which
 * requests the SDK and hands the push module to applyIdentity to set the contact key, the LastName
 * attribute and the in-app listener. setIdentity also queues RequestSdkTask on LogoutEvent, whose
 * reset path writes the placeholder contact key back.
 */
package app.selleza

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.action2.DataStore
import app.action2.JsonData
import app.ui2.DebugLog
import com.quaridor.ccmd.data.tools.ContentUtils
import com.quaridor.ccmd.ui.CcmdActivity
import com.quaridor.rocketrewards.R
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.iam.InAppMessage
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkReadyListener
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import java.util.Random

/**
 * Abstract only as a holder: all behaviour lives in the companion object and the nested listener
 * and task classes.
 */
abstract class MarketingCloudSetup {
    companion object {
        /**
         * Entry point, safe to call again: the deferred branch calls back into this same method
         * once the config event fires.
         */
        fun initializeSdk(application: Application) {
            // An empty JsonData is passed, so each placeholder below can resolve only through the
            // CurrentAppConfig source that ContentUtils reads, not through any per-call data.
            val data = JsonData()
            val sFMCApplicationId = ContentUtils.resolveWithData("|~ CurrentAppConfig.SFMCApplicationId ~|", data)
            val sFMCAccessToken = ContentUtils.resolveWithData("|~ CurrentAppConfig.SFMCAccessToken ~|", data)
            val sFMCSenderId = ContentUtils.resolveWithData("|~ CurrentAppConfig.SFMCSenderId ~|", data)
            val sFMCMarketingCloudServerUrl = ContentUtils.resolveWithData("|~ CurrentAppConfig.SFMCMarketingCloudServerUrl ~|", data)
            val sFMCMid = ContentUtils.resolveWithData("|~ CurrentAppConfig.SFMCMid ~|", data)
            DebugLog.logVerbose("**SFMC**", "sFMCApplicationId = $sFMCApplicationId")
            // Only whether the token is present is logged, never its value.
            DebugLog.logVerbose("**SFMC**", "sFMCAccessToken is set = ${sFMCAccessToken.isNotEmpty()}")
            DebugLog.logVerbose("**SFMC**", "sFMCSenderId = $sFMCSenderId")
            DebugLog.logVerbose("**SFMC**", "sFMCMarketingCloudServerUrl = $sFMCMarketingCloudServerUrl")
            DebugLog.logVerbose("**SFMC**", "sFMCMid = $sFMCMid")
            // The application ID alone decides readiness; the other values are passed as resolved,
            // even if empty.
            if (sFMCApplicationId.isNotEmpty()) { //the SFMC config is available, configure the SDK now.
                val sdkConfigBuilder: SFMCSdkModuleConfig.Builder = SFMCSdkModuleConfig.Builder()
                // Taps on notifications go through createContentIntent, and channels come from
                // createDefaultChannel. Registration is held back until a contact key is set, so
                // nothing is registered before setIdentity or the logout reset supplies one.
                val appConfigBuilder: MarketingCloudConfig.Builder = MarketingCloudConfig.builder()
                    .setApplicationId(sFMCApplicationId)
                    .setAccessToken(sFMCAccessToken)
                    .setSenderId(sFMCSenderId)
                    .setMarketingCloudServerUrl(sFMCMarketingCloudServerUrl)
                    .setMid(sFMCMid)
                    .setNotificationCustomizationOptions(
                        NotificationCustomizationOptions.create(R.mipmap.ic_launcher,
                            { context, notificationMessage -> createContentIntent(context, notificationMessage)
                            }, { context, notificationMessage -> createDefaultChannel(context, notificationMessage)
                        })
                    )
                    .setInboxEnabled(true)
                    .setAnalyticsEnabled(true)
                    .setDelayRegistrationUntilContactKeyIsSet(true)
                // The push config needs the Application to be built, and it becomes the push
                // module inside the combined SDK config.
                sdkConfigBuilder.setPushModuleConfig(appConfigBuilder.build(application))
                // The callback branches on the numeric status. Status 1 applies any stored
                // identity and -1 throws. Any other value falls through without action.
                SFMCSdk.configure(application, sdkConfigBuilder.build()) { initStatus ->
                    when (initStatus.status) {
                        // initialization succeeded
                        1 -> {
                            DebugLog.logVerbose("**SFMC**", "SetIdentity after SFMC initialization success.");
                            // This covers users who are already signed in when the SDK finishes
                            // starting; a null or empty UserData skips the identity step.
                            val sdkUserData = DataStore.getInstance().getData("UserData")
                            if(sdkUserData!=null && !sdkUserData.isEmpty()){
                                setIdentity(sdkUserData)
                            }
                            DebugLog.logVerbose("**SFMC**", "Marketing Cloud initialization successful.");
                        }
                        // initialization failed
                        -1 -> {
                            // The exception is thrown from inside the configure callback, not from
                            // initializeSdk itself.
                            DebugLog.logError("**SFMC**", "Marketing Cloud initialization failed.  Exiting Learning App with exception.");
                            throw RuntimeException("Init failed")
                        }
                    }
                }
            } else { //No SFMC config yet. Wait for the config available event and initialize then.
                DebugLog.logVerbose("**SFMC**", "SFMCApplicationId not available. SFMC SDK not initialized. Will initialize when SFMC config available. ");
                // The task holds the Application, so the retry can rebuild the full config once
                // the event fires.
                EventManager.addEventTask(
                    "AppConfigurationSFMCConfigAvailable",
                    AppConfigReadyTask(application))
            }
        }

        /**
         * The message is ignored; every notification uses the SDK's default channel.
         */
        private fun createDefaultChannel(context: Context, notificationMessage: NotificationMessage): String {
            return NotificationManager.createDefaultNotificationChannel(context)
        }

        /**
         * Builds the tap action for a push. A non-empty URL opens as a VIEW intent, while a null
         * or empty URL opens CcmdActivity. Both carry launchFrom=PushNotification.
         */
        private fun createContentIntent(context: Context, notificationMessage: NotificationMessage) : PendingIntent {
            // A random request code keeps each notification's PendingIntent separate. With a fixed
            // code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier matching intent
            // instead.
            val requestCode = Random().nextInt()
            val url = notificationMessage.url()
            DebugLog.logVerbose("SFMC", "PushNotification url = $url")
            val launchIntent: Intent
            // An empty string counts the same as null here and falls through to the in-app
            // activity.
            if (url != null && url.isNotEmpty()) {
                launchIntent = Intent("android.intent.action.VIEW", Uri.parse(url))
                launchIntent.data = Uri.parse(url)
                launchIntent.putExtra("launchFrom", "PushNotification")
                return PendingIntent.getActivity(
                    context,
                    requestCode,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            // This is reached only when the URL branch above did not return.
            launchIntent = Intent(context, CcmdActivity::class.java)
            launchIntent.putExtra("launchFrom", "PushNotification")
            return PendingIntent.getActivity(
                context,
                requestCode,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Called through RequestSdkTask on logout. The reset waits until the SDK is ready and runs
         * on its push module.
         */
        fun requestSdkForReset() {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp { mp ->
                    resetIdentity(mp)
                }
            }
        }

        /**
         * Mirrors applyIdentity but writes only the placeholder contact key. The LastName
         * attribute and the in-app listener are left unchanged.
         */
        private fun resetIdentity(mp: PushModuleInterface) {
            // The cast assumes the push module is a MarketingCloudSdk; any other implementation
            // would throw ClassCastException.
            val registrationManager = (mp as MarketingCloudSdk).registrationManager
            val editor = registrationManager.edit()
            editor.setContactKey("000000")
            val registrationStatus: Boolean = editor.commit()
            DebugLog.logVerbose("**SFMC**", "Logout Dummy Registration Status = $registrationStatus");
            val json = mp.sdkState
            // optJSONObject returns null when the key is missing, and the safe call keeps the log
            // line from failing.
            val sdkRegistrationState = json.optJSONObject("RegistrationManager")
            val currentRegistration = sdkRegistrationState?.optJSONObject("current_registration")
            DebugLog.logVerbose("**SFMC**", "Logout Dummy Registration = $currentRegistration");
            mp.sdkState.toString()
            val sdkState = JsonData(mp.sdkState.toString())
            val sdkState_notificationManager = sdkState.getObject("NotificationManager")
            val sdkState_PushMessageManager = sdkState.getObject("PushMessageManager")
            DebugLog.logDebug("**SFMC**", "Logout SDK state Notification Manager = : $sdkState_notificationManager");
            DebugLog.logDebug("**SFMC**", "Logout SDK state Push Message Manager = : $sdkState_PushMessageManager");
        }

        /**
         * Adapter that turns the SDKReady callback into the push-module call applyIdentity needs.
         */
        private fun onSdkReadyForIdentity(accountNumber: String, lastName:String, sdk: SFMCSdk) {
            sdk.mp { mp ->
                applyIdentity(accountNumber, lastName, mp);
            }
        }

        /**
         * Account number and last name are resolved from the Local scope of the given user data.
         * Only the account number gates the update; an empty last name is still sent as the
         * attribute.
         */
        fun setIdentity(userData: JsonData) {
            val accountNumber = ContentUtils.resolveWithData("|~ Local.accountNumber ~|", userData)
            val lastName = ContentUtils.resolveWithData("|~ Local.lastName ~|", userData)
            DebugLog.logVerbose("**SFMC**", "accountNumber = $accountNumber");
            DebugLog.logVerbose("**SFMC**", "LastName = $lastName");

            // The account number becomes the contact key. Without it the delayed registration
            // would stay held, so nothing is requested.
            if(accountNumber.isNotEmpty()) {
                //Setting SFMC Contact user specific Identifier.

                val sdkReadyListener = SFMCSdkReadyListener { onSdkReadyForIdentity(accountNumber, lastName, it)}

                // The SDK may not be ready yet, so the identity is applied in the ready callback
                // rather than directly.
                SFMCSdk.requestSdk(
                    sdkReadyListener
                )

                // Each call with a non-empty account number adds one more LogoutEvent task. Two
                // logins before a logout therefore queue two resets.
                EventManager.addEventTask("LogoutEvent", RequestSdkTask());
            } else {
               DebugLog.logVerbose("**SFMC**", "account number is empty - not setting the contact key.")
            }
        }

        /**
         * The contact key and attribute apply only once commit runs; its boolean result is logged,
         * not acted on.
         */
        private fun applyIdentity(accountNumber: String, lastName: String, mp: PushModuleInterface) {
            val registrationManager = (mp as MarketingCloudSdk).registrationManager
            val editor = registrationManager.edit()
            editor.setContactKey(accountNumber)
            // The attribute is written in the same edit as the contact key, so both are committed
            // together.
            editor.setAttribute("LastName", lastName);
            val registrationStatus: Boolean = editor.commit()
            DebugLog.logVerbose("**SFMC**", "Registration Status = $registrationStatus");
            val json = mp.sdkState
            val sdkRegistrationState = json.optJSONObject("RegistrationManager")
            val currentRegistration = sdkRegistrationState?.optJSONObject("current_registration")
            DebugLog.logVerbose("**SFMC**", "Current Registration = $currentRegistration");
            mp.sdkState.toString()
            val sdkState = JsonData(mp.sdkState.toString())
            val sdkState_notificationManager = sdkState.getObject("NotificationManager")
            val sdkState_PushMessageManager = sdkState.getObject("PushMessageManager")
            DebugLog.logVerbose("**SFMC**", "SDK state Notification Manager = : $sdkState_notificationManager");
            DebugLog.logVerbose("**SFMC**", "SDK state Push Message Manager = : $sdkState_PushMessageManager");

            //Setup Message Callback handler

            mp.inAppMessageManager.setInAppMessageListener(AppMessageListener())
        }

    }

    /**
     * Installed by applyIdentity. It decides whether the SDK may show an in-app message.
     */
    class AppMessageListener : InAppMessageManager.EventListener {
        /**
         * Always returns false, so every in-app message is logged and suppressed. The show and
         * close callbacks therefore have nothing to react to.
         */
        override fun shouldShowMessage(message: InAppMessage): Boolean {
            DebugLog.logDebug("**SFMC**", "shouldShowMessage: $message");
            return false
        }

        override fun didShowMessage(message: InAppMessage) {
        }

        override fun didCloseMessage(message: InAppMessage) {
        }


    }


    /**
     * Listener for AppConfigurationSFMCConfigAvailable. It re-runs initializeSdk with the
     * Application captured when the config was missing.
     */
    class AppConfigReadyTask(
        private val application: Application
    ) : EventTask {
        override fun onEvent() {
            DebugLog.logVerbose("**SFMC**", "SFMC config available now. Initializing SFMC SDK...")
            initializeSdk(application)
        }
    }

    /**
     * Registered by setIdentity against LogoutEvent; it has no state of its own.
     */
    class RequestSdkTask : EventTask {
        override fun onEvent() {
            // On logout, reset the contact key to the dummy value '000000'.
            requestSdkForReset()
        }
    }
}
