/*
 * Reads and writes location permission state in the data manager's system data.
 * saveLocationRequest stores a target and an accuracy under "LOCATION_PERMISSION_ACTION".
 * isRequestedLocationGranted, isAlwaysRequested and isPreciseRequested read these back, falling
 * back to "inUse" and "approximate". The update and sync functions copy live checks (settings
 * enabled, grant level, precision) into keys such as locationServices, locationPermission and
 * locationAuthorization. syncLocationSettings compares the stored locationServices value with the
 * live setting to flag that the current location needs a refresh.
 */
package app.location.flow

import android.content.Context
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getBoolean
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString
import com.melvero.common.extensions.toStringConst
import com.melvero.permissionlocation.permission.*

fun Context.isRequestedLocationGranted(): Boolean {
    // Without a saved request map this reports not granted, whatever permissions are actually
    // held.
    val action = CommonInit.dataManager.systemData
        .getMap("LOCATION_PERMISSION_ACTION") ?: return false
    val requestedTarget = action.getString("LOCATION_PERMISSION_TARGET", null)
    val accuracy = action.getString("accuracy", "approximate")
    // Accuracy must match "precise" exactly here, while isPreciseRequested ignores case.
    val isPrecise = accuracy == "precise"

    // Example: target "Always" with accuracy "precise" checks (true, true); with no target it
    // checks (false, isPrecise).
    val granted = if (requestedTarget != null) {
        Log.d("LocationPermissionsDataManager", "Requested permission: $requestedTarget (precise=$isPrecise)")
        val wantsBackground = requestedTarget.equals("always", ignoreCase = true)
        this.checkLocationPermissions(wantsBackground, isPrecise)
    } else {
        Log.i("LocationPermissionsDataManager", "No location permission requested. Checking while-in-use (precise=$isPrecise)")
        this.checkLocationPermissions(false, isPrecise)
    }
    Log.d("LocationPermissionsDataManager", "checkRequestedLocation(): $granted")
    return granted
}

fun Context.markCurrentLocationDenied() {
    // The ensure functions call this before every settings dialog or permission request.
    CommonInit.dataManager.put("CurrentLocation", null, "no")
}

fun Context.isAlwaysRequested(): Boolean {
    val target = CommonInit.dataManager.systemData
        .getMap("LOCATION_PERMISSION_ACTION")
        ?.getString("LOCATION_PERMISSION_TARGET", "inUse")
    // A missing map gives null, which the == true comparison turns into false.
    return target?.equals("always", ignoreCase = true) == true
}

fun Context.isPreciseRequested(): Boolean {
    val mutableDataMap = CommonInit.dataManager.systemData
    return mutableDataMap
        .getMap("LOCATION_PERMISSION_ACTION")
        ?.getString("accuracy", "approximate")
        ?.equals("precise", ignoreCase = true) == true
}

fun Context.markBackgroundGranted() {
    // A background grant also records foreground; both flags are stored as the string "true".
    markForegroundGranted()
    CommonInit.dataManager.updateSystemData("locationBackgroundPermissionGivenAlready", "true")
}

fun Context.markForegroundGranted() {
    CommonInit.dataManager.updateSystemData("locationForegroundPermissionGivenAlready", "true")
}

fun Context.saveLocationRequest(request: Map<String, Any?>?) {
    // A null request, or null or empty fields, fall back to defaults: for example, {"target": ""}
    // saves "inUse" with "approximate".
    val target = request?.getString("target").takeUnless { it.isNullOrEmpty() } ?: "inUse"
    val accuracy = request?.getString("accuracy").takeUnless { it.isNullOrEmpty() } ?: "approximate"
    CommonInit.dataManager.updateSystemData(
        "LOCATION_PERMISSION_ACTION", hashMapOf(
            "LOCATION_PERMISSION_TARGET" to target,
            "accuracy" to accuracy
        )
    )
}

fun Context.refreshLocationStatus(status: String? = null) = updateAuthorizationStatus(status)

private fun Context.saveAccuracyStatus() {
    val isPrecise = this.isLocationPrecise()
    CommonInit.dataManager.updateSystemData("locationAccuracy", if (isPrecise) "precise" else "approximate")
    CommonInit.dataManager.updateSystemData("locationPrecisePermissionStatus", if (isPrecise) "true" else "false")
}

private fun Context.savePermissionState() {
    // A result of 1 is stored as "foreground" and 2 as "background"; every other value, including
    // 0, is stored as "denied".
    CommonInit.dataManager.updateSystemData(
        "locationPermission", when (this.location()) {
            1 -> "foreground"
            2 -> "background"
            else -> "denied"
        }
    )
}

fun Context.refreshIfDefaultLocation() {
    if (this.checkDefaultLocation()) {
        updateAuthorizationStatus()
    }
}

fun Context.updateLocationServices() {
    val enabled = this.isLocationSettingsEnabled()
    CommonInit.dataManager.updateSystemData("locationServices", enabled)
    // Exactly one of the two events fires on every call, even when the value has not changed.
    EventManager.executeEvent(if (enabled) "locationServicesAllowed" else "locationServicesDenied")
}

fun Context.updateAuthorizationStatus(
    status: String? = null,
    callback: ((String) -> Unit)? = null
) {
    // Without an explicit status the current grant state is stored
    val value = status ?: this.isAnyLocationGranted().toStringConst()
    // An explicit status is written as given to both keys and passed to the callback.
    CommonInit.dataManager.updateSystemData("locationPermissionStatus", value)
    CommonInit.dataManager.updateSystemData("locationAuthorization", value)
    callback?.invoke(value)
}

fun Context.updateAuthorizationState() {
    // Stores the Boolean itself, while updateAuthorizationStatus stores the toStringConst string,
    // so the key's type depends on which function wrote it last.
    CommonInit.dataManager.updateSystemData(
        "locationAuthorization",
        this.isAnyLocationGranted()
    )
    savePermissionState()
    saveAccuracyStatus()
}

fun Context.syncPermissionStatus() {
    val currentPermission = CommonInit.dataManager.systemData
        .getString("locationPermission", null)

    // Permission and accuracy are refreshed only after locationPermission has been stored at least
    // once.
    if (currentPermission != null) {
        savePermissionState()
        saveAccuracyStatus()
    }

    val foreground = CommonInit.dataManager.systemData
        .getString("locationForegroundPermissionGivenAlready", "false")!!
    val background = CommonInit.dataManager.systemData
        .getString("locationBackgroundPermissionGivenAlready", "false")!!

    // Each flag is rewritten with its current value, or "false" when absent, so both keys exist
    // after this call.
    CommonInit.dataManager.updateSystemData("locationForegroundPermissionGivenAlready", foreground)
    CommonInit.dataManager.updateSystemData("locationBackgroundPermissionGivenAlready", background)
}

fun Context.syncLocationSettings(): Boolean {
    val enabled = this.isLocationSettingsEnabled()

    val systemData = CommonInit.dataManager.systemData
    val wasEnabled = systemData.getBoolean("locationServices", false)
    // Only a change from false to true sets SHOULD_UPDATE_CURRENT_LOCATION, and nothing here
    // clears it; for example, stored false and live true sets the flag.
    if (!wasEnabled && enabled) {
        CommonInit.dataManager.updateSystemData("SHOULD_UPDATE_CURRENT_LOCATION", true)
    }

    // This must follow the read above, because it overwrites locationServices with the live value.
    updateLocationServices()
    return enabled
}
