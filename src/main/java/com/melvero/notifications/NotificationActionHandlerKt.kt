/*
 * Runs the notification permission prompt command. It first records in session data that the
 * prompt was shown. It then picks a direction, Allow or Deny, from the action data or from the
 * current permission state. On Android 13+ it requests the runtime permission; otherwise it shows
 * a dialog that opens the system notification settings. When the requested direction already
 * matches the current state, it only broadcasts the current status. Results go into the caller's
 * resultData under "status" and are reported through setActionStatus.
 */
package com.melvero.notifications

import android.app.Activity
import android.os.Build
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString
import com.melvero.common.util.DialogUtil

private const val DEFAULT_NOTIFICATION_ALLOW_MESSAGE = "Do you want to turn on notification from the settings screen"

private const val DEFAULT_NOTIFICATION_DENY_MESSAGE = "Do you want to turn off notification from the settings screen"

private const val NOTIFICATION_ALLOW_MESSAGE = "notificationAllowMessage"

private const val NOTIFICATION_DENY_MESSAGE = "notificationDenyMessage"

const val constTrue = "true"

const val constFalse = "false"

/**
 * Returns success at once, before the user answers. Proceed queues a task under
 * triggerStatusCheck, which PermissionNotificationInit runs when the activity resumes after the
 * settings screen.
 */
private fun goToNotificationSettings(message: String, currentActivity: Activity, resultData: MutableMap<String, Any?>): MutableMap<String, Any?> {
    DialogUtil.showOKCancel(currentActivity, "Proceed", "Cancel",
        message,
        { dialog, _ ->
            EventManager.addEventTask(
                "triggerStatusCheck",
                TriggerStatusCheckEvent()
            )

            CommonInit.util.openNotificationSettings()
            dialog?.dismiss()
        },
        { dialog, _ ->
            dialog?.dismiss()
        })
    resultData["status"] = "success"
    return resultData
}

fun Activity.triggerNotificationPrompt(setActionStatus: (String) -> Unit, resultData: MutableMap<String, Any?>, actionData: MutableMap<String, Any?>?): MutableMap<String, Any?> {
    val sessionData = CommonInit.dataManager.get("Internal_SessionData").orEmpty().toMutableMap()
    sessionData["isNotificationPromptShown"] = hashMapOf("value" to true)
    CommonInit.dataManager.put("Internal_SessionData",  sessionData, "no")
    val resolveLocalizedValue: (String) -> String? = SettingsLookup::invoke
    try {
        val isNotificationEnable = checkNotificationPermission()
        if (actionData != null) {
            // Without an explicit type, the prompt goes against the current state: enabled gives
            // Deny, and disabled gives Allow.
            if (!actionData.containsKey("type")) {
                if (isNotificationEnable) {
                    actionData.put("type", "Deny")
                } else {
                    actionData.put("type", "Allow")
                }
            }

            val message = if ("Allow".equals(actionData.getString("type", "Allow"), true)) {
                resolveLocalizedValue(NOTIFICATION_ALLOW_MESSAGE) ?: DEFAULT_NOTIFICATION_ALLOW_MESSAGE
            } else {
                resolveLocalizedValue(NOTIFICATION_DENY_MESSAGE) ?: DEFAULT_NOTIFICATION_DENY_MESSAGE
            }

            // True only when the request differs from the current state, such as disabled with
            // Allow or enabled with Deny. Otherwise nothing changes and the current status is just
            // broadcast.
            if ((!isNotificationEnable && "Allow".equals(actionData.getString("type", "Allow"), true))
                || (isNotificationEnable && !"Allow".equals(actionData.getString("type", "Allow"), true))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // A runtime request can only grant the permission, so turning notifications
                    // off still goes through the settings screen.
                    if (!isNotificationEnable) {
                        val eventTask: () -> Unit = {
                            setActionStatus("success")
                        }

                        // Both outcomes report through the same callback, and each task clears
                        // only its own event when it fires.
                        EventManager.addEventTask(NOTIFICATION_PERMISSION_TRIGGER_AVAILABLE, NotificationPermissionGrantedTask(eventTask))
                        EventManager.addEventTask(NOTIFICATION_PERMISSION_TRIGGER_DENIED, NotificationPermissionDeniedTask(eventTask))

                        requestNotificationPermission()
                        // Success is also reported at once, so setActionStatus may be called again
                        // when the result event arrives.
                        setActionStatus("success")
                        resultData["status"] = "success"
                    } else {
                        goToNotificationSettings(message, this, resultData)
                    }
                } else {
                    goToNotificationSettings(message, this, resultData)
                }
                return resultData
            } else {
                triggerNotificationPermissionChange()
            }
        } 

        setActionStatus("success")
        resultData["status"] = "success"
    } catch (e: Exception) {
        Log.w("TriggerNotificationPermissionPrompt", e.toString())
        setActionStatus("failed")
        resultData["status"] = "failed"
    }
    return resultData
}
