/*
 * Implements the two location-permission prompt actions used by PermissionLocationActionHandler.
 * triggerLocationPermissionPrompt records that the prompt was shown in session data, stores the
 * request and publishes the current permission status. It then chooses between location settings,
 * app settings or immediate success. triggerPreciseLocationPermissionPrompt delegates to it when
 * no location is granted, upgrades coarse to precise through event tasks, or succeeds at once.
 * Both report progress through setActionStatus and return the passed result map with "status" set
 * to "success".
 */
package com.melvero.permissionlocation

import android.app.Activity
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString
import com.melvero.common.extensions.toStringConst
import com.melvero.permissionlocation.permission.*
import app.location.flow.*

private const val TAG = "TriggerPreciseLocationPermissionPromptAction"

/**
 * Sets the action status to "waiting" before branching; only the final branch of the decision
 * below reports "success" immediately, and nothing resolves the status when actionsData is null.
 */
internal fun triggerLocationPermissionPrompt(
    activity: Activity,
    setActionStatus: (String) -> Unit,
    eventData: MutableMap<String, Any?>,
    actionsData: Map<String, Any?>?,
    actionData: Map<String, Any?>
): MutableMap<String, Any?> {
    // Assumes "Internal_SessionData" is already stored as a map; it is copied, flagged and written
    // back so the prompt is recorded as shown for this session.
    val sessionData = (CommonInit.dataManager.get("Internal_SessionData") as Map<String, Any?>).toMutableMap()
    sessionData.put("isLocationPromptShown", hashMapOf("value" to true))
    CommonInit.dataManager.put("Internal_SessionData", sessionData, "no")
    setActionStatus("waiting")
    activity.saveLocationRequest(actionsData)
    // Cleared first so a message from an earlier prompt does not carry over when actionsData has
    // none.
    locationDisabledMessage = null
    // True only when location settings are on and the requested location permission is granted.
    val locationPermissionStatus =
        activity.isLocationSettingsEnabled() && activity.isRequestedLocationGranted()
    CommonInit.dataManager.updateSystemData(
        "locationPermissionStatus",
        locationPermissionStatus.toStringConst()
    )
    actionsData?.let {
        locationDisabledMessage = it.getString("message", null)
        val type = it.getString("type", "Allow")
        // Not granted with type "Allow" fetches location settings, granted with any other type
        // opens app settings, and every other mix succeeds at once, e.g. granted with "Allow" or
        // denied with "Deny".
        if (!locationPermissionStatus && "Allow".equals(type, true)) {
            fetchLocationSettings(setActionStatus, actionData)
        } else if (locationPermissionStatus && !"Allow".equals(type, true)) {
            CommonInit.util.openAppSettings()
        } else
            setActionStatus("success")
    }
    // Set regardless of the branch taken, so the returned map does not reflect the permission
    // outcome.
    eventData.put("status", "success")
    return eventData

}

/**
 * Handles three states in order: no location granted, coarse only, or already precise.
 */
fun Activity.triggerPreciseLocationPermissionPrompt(
    setActionStatus: (String) -> Unit,
    resultData: MutableMap<String, Any?>,
    actionsData: MutableMap<String, Any?>?,
    loadData: Map<String, Any?>
): MutableMap<String, Any?> {
    if (!this.isAnyLocationGranted()) {
        Log.w(TAG, "Location is not allowed at all!")
        // Reuses the caller's map when present, so the added "accuracy" entry is also visible to
        // the caller.
        val newActionsData = actionsData ?: mutableMapOf()
        newActionsData.put("accuracy", "precise")
        return triggerLocationPermissionPrompt(
            this,
            setActionStatus,
            resultData,
            newActionsData,
            loadData
        )
    } else if (!this.isLocationPrecise()) {
        setActionStatus("waiting")
        // The outcome arrives later through the two registered event tasks, which map the
        // "Available" and "Denied" events to "success" and "failed".
        this.requestLocationPermissions(false, true)
        EventManager.addEventTask(
            "LOCATION_PERMISSION_TRIGGERAvailable",
            LocationEventTask { setActionStatus("success") }
        )
        EventManager.addEventTask(
            "LOCATION_PERMISSION_TRIGGERDenied",
            LocationDeniedTask { setActionStatus("failed") }
        )

    } else {
        Log.w(TAG, "Precise location allowed already")
        setActionStatus("success")
        resultData.put("status", "success")

    }
    // Reached by the coarse and precise branches, so the returned map reports "success" even while
    // the upgrade is still waiting.
    resultData.put("status", "success")
    return resultData
}
