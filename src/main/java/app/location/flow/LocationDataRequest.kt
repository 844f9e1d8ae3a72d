/*
 * Starts a location check on the current activity using messages from the "SettingsData" store,
 * then registers event tasks that report "success" or "failed" through setActionStatus, and
 * returns resultData unchanged.
 */
package app.location.flow

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString

fun fetchLocationSettings(setActionStatus: (String) -> Unit, resultData: Map<String, Any?>): Map<String, Any?> {

    val title = CommonInit.dataManager.get("SettingsData").getString("locationsAccessAlreadyGrantedMessage")
    val message = CommonInit.dataManager.get("SettingsData").getString("locationSettingsTurnedOffMessage") ?: "Please turn on your locations"
    // With no current activity no check runs, but the event tasks below are still registered.
    CommonInit.util.activity?.let {
        it.ensureLocation(message, title)
    }

    val onGranted = { setActionStatus("success") }
    EventManager.addEventTask("LOCATION_PERMISSION_TRIGGERAvailable", LocationEventTask(onGranted))
    EventManager.addEventTask("LOCATION_PERMISSION_TRIGGERDenied", LocationDeniedTask { setActionStatus("failed") })

    return resultData
}
