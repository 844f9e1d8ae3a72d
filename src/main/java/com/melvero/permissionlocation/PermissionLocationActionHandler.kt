package com.melvero.permissionlocation

import android.app.Activity
import com.melvero.common.action.IActionHandler
import com.melvero.common.extensions.MapExtension

class PermissionLocationActionHandler {

    companion object : IActionHandler {
        override fun executeCommand(
            loadData: Map<String, Any?>,
            resultData: MutableMap<String, Any?>,
            setActionStatus: (Any?) -> Unit,
            activity: Activity
        ): Map<String, Any?> {
            // Missing actionsData becomes an empty map. cmd is then "" and falls through to the
            // empty result.
            val actionsData = MapExtension.getMap(loadData, "actionsData") ?: mutableMapOf()
            val cmd = MapExtension.getString(actionsData, "cmd", "")!!
            return when {
                // Case-insensitive prefix match; the first matching branch wins. Any suffix after
                // the command name is ignored.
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

        /**
         * API actions are not handled here. This always returns an empty map.
         */
        override fun executeApiAction(
            loadData: Map<String, Any?>,
            resultData: MutableMap<String, Any?>,
            setActionStatus: (Any?) -> Unit,
            activity: Activity
        ): Map<String, Any?> {
            return HashMap<String, Any?>()
        }
    }
}
