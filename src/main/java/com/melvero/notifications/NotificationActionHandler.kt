/*
 * Handles action-framework calls for notifications. API actions always return an empty map.
 * Commands are read from the "actionsData" submap. Only a cmd that starts with
 * TriggerNotificationPermissionPrompt, in any case, reaches the prompt logic.
 */
package com.melvero.notifications

import android.app.Activity
import com.melvero.common.action.IActionHandler
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString

class NotificationActionHandler {
    companion object: IActionHandler {
        override fun executeApiAction(
            loadData: MutableMap<String, Any?>, 
            resultData: MutableMap<String, Any?>, 
            setActionStatus: (String) -> Unit, 
            activity: Activity
        ): MutableMap<String, Any?> {
            return HashMap()
        }

        override fun executeCommand(
            loadData: MutableMap<String, Any?>, 
            resultData: MutableMap<String, Any?>, 
            setActionStatus: (String) -> Unit, 
            activity: Activity
        ): MutableMap<String, Any?> {
            // The copy is mutable because the prompt may add a "type" entry to it.
            val actionsData = loadData.getMap("actionsData")?.toMutableMap() ?: mutableMapOf()
            val cmd = actionsData.getString("cmd")!!
            
            // The prefix match ignores case, so "triggernotificationpermissionprompt" also
            // matches. Any other command gets an empty map.
            return if (cmd.startsWith("TriggerNotificationPermissionPrompt", true)) {
                activity.triggerNotificationPrompt(setActionStatus, resultData, actionsData)
            } else {
                HashMap()
            }
        }
    }
}
