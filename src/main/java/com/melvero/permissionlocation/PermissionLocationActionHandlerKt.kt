package com.melvero.permissionlocation

import android.app.Activity
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.MapExtension
import com.melvero.common.extensions.toStringConst
import com.melvero.permissionlocation.permission.LocationPermissionManager
import com.melvero.permissionlocation.permission.OnLocationPermissionResultHandler
import app.location.flow.LocationPermissionState
import locationflow.fetchLocationSettings

private const val TAG = "TriggerPreciseLocationPermissionPromptAction"

/**
 * Marks the prompt as shown in session data, publishes the current permission status, then,
 * depending on "type", starts the settings flow, opens app settings, or reports success.
 */
internal fun triggerLocationPermissionPrompt(
    activity: Activity,
    setActionStatus: (Any?) -> Unit,
    eventData: MutableMap<String, Any?>,
    actionsData: Map<String, Any?>?,
    actionData: Map<String, Any?>
): Map<String, Any?> {
    // The cast throws if Internal_SessionData is absent or is not a map.
    val sessionData = (CommonInit.dataManager.get("Internal_SessionData") as Map<String, Any?>).toMutableMap()
    sessionData.put("isLocationPromptShown", hashMapOf("value" to true))
    CommonInit.dataManager.put("Internal_SessionData", sessionData, "no")
    setActionStatus("waiting")
    LocationPermissionState.saveLocationRequest(activity, actionsData)
    // Cleared first so a message from an earlier call is not reused when this call supplies none.
    OnLocationPermissionResultHandler.setLocationDisabledMessage(null)
    val locationPermissionStatus =
        LocationPermissionManager.isLocationSettingsEnabled(activity) && LocationPermissionState.isRequestedLocationGranted(
            activity
        )
    CommonInit.dataManager.updateSystemData(
        "locationPermissionStatus",
        locationPermissionStatus.toStringConst()
    )
    // When actionsData is null, the status stays "waiting" while the returned map still says
    // "success".
    actionsData?.let {
        OnLocationPermissionResultHandler.setLocationDisabledMessage(MapExtension.getString(it, "message", null))
        val type = MapExtension.getString(it, "type", "Allow")
        // The default type "Allow" (case-insensitive) asks for location when it is not granted.
        // Any other type opens app settings when location is already granted. Every other
        // combination succeeds at once.
        if (!locationPermissionStatus && "Allow".equals(type, true)) {
            fetchLocationSettings(setActionStatus, actionData)
        } else if (locationPermissionStatus && !"Allow".equals(type, true)) {
            CommonInit.util.openAppSettings()
        } else
            setActionStatus("success")
    }
    // Always "success" whichever branch ran. The real outcome reaches the caller through
    // setActionStatus.
    eventData.put("status", "success")
    return eventData

}

fun Activity.triggerPreciseLocationPermissionPrompt(
    setActionStatus: (Any?) -> Unit,
    resultData: MutableMap<String, Any?>,
    actionsData: MutableMap<String, Any?>?,
    loadData: Map<String, Any?>
): Map<String, Any?> {
    // With no location granted at all, this falls back to the general prompt with accuracy
    // "precise". A non-null actionsData map is modified in place.
    if (!LocationPermissionManager.isAnyLocationGranted(this)) {
        Log.w(TAG, "Location is not allowed at all!")
        val newActionsData = actionsData ?: mutableMapOf()
        newActionsData.put("accuracy", "precise")
        return triggerLocationPermissionPrompt(
            this,
            setActionStatus,
            resultData,
            newActionsData,
            loadData
        )
    } else if (!LocationPermissionManager.isLocationPrecise(this)) {
        // The status stays "waiting" until one of the two event tasks below reports the user's
        // choice.
        setActionStatus("waiting")
        LocationPermissionManager.requestLocationPermissions(this, false, true)
        EventManager.addEventTask(
            "LOCATION_PERMISSION_TRIGGERAvailable",
            ColoredUrlSpan(setActionStatus)
        )
        EventManager.addEventTask(
            "LOCATION_PERMISSION_TRIGGERDenied",
            LocationDeniedTask(setActionStatus)
        )

    } else {
        Log.w(TAG, "Precise location allowed already")
        setActionStatus("success")
        resultData.put("status", "success")

    }
    resultData.put("status", "success")
    return resultData
}
