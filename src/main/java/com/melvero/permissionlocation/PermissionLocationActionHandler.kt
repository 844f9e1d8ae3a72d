/*
 * Routes location-permission commands from an action payload to the prompt functions in this
 * package. executeCommand reads "cmd" from the "actionsData" map inside loadData and picks a
 * handler by case-insensitive prefix. An unknown or missing command yields an empty map, and
 * executeApiAction always returns an empty map.
 */
package com.melvero.permissionlocation

import android.app.Activity
import com.melvero.common.action.IActionHandler
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString

/**
 * Exposes the handler through its companion object, which implements IActionHandler, so the class
 * itself holds no state.
 */
class PermissionLocationActionHandler {

    companion object : IActionHandler {
        override fun executeCommand(
            loadData: MutableMap<String, Any?>,
            resultData: MutableMap<String, Any?>,
            setActionStatus: (String) -> Unit,
            activity: Activity
        ): MutableMap<String, Any?> {
            // A missing "actionsData" entry becomes an empty map, so cmd falls back to "" and the
            // else branch returns an empty map.
            val actionsData = loadData.getMap("actionsData")?.toMutableMap() ?: mutableMapOf()
            val cmd = actionsData.getString("cmd", "")!!
            return when {
                // Prefix match ignoring case, so "triggerLocationPermissionPrompt" and longer
                // suffixed commands both match; resultData is passed as the event map and loadData
                // as the action data.
                cmd.startsWith("TRIGGERLOCATIONPERMISSIONPROMPT", true) ->
                    triggerLocationPermissionPrompt(activity, setActionStatus, resultData, actionsData, loadData)
                cmd.startsWith("TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT", true) -> {
                    activity.triggerPreciseLocationPermissionPrompt(
                        setActionStatus,
                        resultData,
                        actionsData,
                        loadData
                    )
                }
                else -> HashMap<String, Any?>()
            }
        }

        override fun executeApiAction(
            loadData: MutableMap<String, Any?>,
            resultData: MutableMap<String, Any?>,
            setActionStatus: (String) -> Unit,
            activity: Activity
        ): MutableMap<String, Any?> {
            // Ignores all arguments and returns a fresh empty map.
            return HashMap<String, Any?>()
        }
    }
}
