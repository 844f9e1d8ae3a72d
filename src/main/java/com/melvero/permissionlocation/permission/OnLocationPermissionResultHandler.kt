/*
 * Routes Android permission results by request code to granted, denied and always-run callbacks.
 * Code 53 judges the background permission, 174 and 471 judge foreground access and go on to
 * requestLocationPermissions(true) when granted, and 119 and 911 judge foreground access alone.
 * onLocationPermissionResult supplies callbacks that refresh location status, update authorization
 * state, mark grants and fire events, ending with LocationRequestCallback; denials may offer a
 * settings dialog.
 */
@file:JvmName("OnLocationPermissionResultHandler")

package com.melvero.permissionlocation.permission

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.core.app.ActivityCompat
import app.location.flow.*
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString
import com.melvero.common.util.DialogUtil
import com.melvero.permissionlocation.PermissionLocationInit
import com.melvero.permissionlocation.backgroundLocationPermissionToString
import com.melvero.permissionlocation.backgroundPermissionGranted

private const val LOC_DISABLE_MSG = "locationsAccessDisabledMessage"
private const val TAG = "onLocationPermissionResult"

/**
 * Read once, on first use, from the SettingsData entry of the data manager; a missing value
 * becomes an empty string.
 */
private val locationsAccessDisabledMessage by lazy { CommonInit.dataManager["SettingsData"].getString(LOC_DISABLE_MSG) ?: "" }

/**
 * Assigning a string overrides the dialog text; assigning null falls back to the lazily read
 * settings message.
 */
var locationDisabledMessage: String? = null
    get() = field ?: locationsAccessDisabledMessage

var locationPermissionPromptShown = false

/**
 * Set when the settings dialog first shows and never cleared in this file, so the dialog appears
 * at most once per process.
 */
private var wasTriggeredInSession = false

@VisibleForTesting
@JvmOverloads
fun Activity.onLocationPermissionResultImpl(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    onGranted: (() -> Unit)? = null, onDenied: (() -> Unit)? = null, onBoth: (() -> Unit)? = null,
) {
    // Pairs names with results by index, so [FINE, COARSE] with [0, -1] gives {FINE=0, COARSE=-1};
    // an absent name, as with empty arrays, reads as null and counts as not granted.
    val perms = permissions.zip(grantResults.asList()).toMap()
    when (requestCode) {
        53 -> {
            if (backgroundPermissionGranted(perms)) {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: BG location granted.")
                onGranted?.invoke()
            } else {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: BG location NOT granted.")
                onDenied?.invoke()
            }
            onBoth?.invoke()
        }

        // Foreground result; once granted, background location is requested next
        174, 471 -> {
            // Code 174 checks fine and 471 checks coarse; only that one entry decides, whatever
            // else the arrays hold.
            val permission = if (requestCode == 174) ACCESS_FINE_LOCATION else ACCESS_COARSE_LOCATION
            if (perms[permission] != PERMISSION_GRANTED) {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ($permission) NOT granted, asking for background.")
                onDenied?.invoke()
                onBoth?.invoke()
                return
            }
            Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ($permission) granted, asking for background.")
            // A grant runs neither onGranted nor onBoth at this point; the flow continues with the
            // background request instead.
            requestLocationPermissions(true)
        }

        119, 911 -> {
            // Same mapping as above (119 fine, 911 coarse), but a grant ends here with onGranted
            // and onBoth.
            val permission = if (requestCode == 119) ACCESS_FINE_LOCATION else ACCESS_COARSE_LOCATION
            if (perms[permission] != PERMISSION_GRANTED) {
                Log.d(TAG, "FG ($permission) NOT granted!")
                onDenied?.invoke()
            } else {
                Log.d(TAG, "FG ($permission) granted.")
                onGranted?.invoke()
            }
            onBoth?.invoke()
        }

        else -> {
            Log.d(TAG, "Request code `$requestCode` ignored.")
            // Unrecognized codes still run onBoth, so LocationRequestCallback fires for them too.
            onBoth?.invoke()
        }
    }
}

/**
 * Both the granted and denied callbacks below branch on the first permission in the array only.
 */
fun Activity.onLocationPermissionResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
) = onLocationPermissionResultImpl(
    requestCode,
    permissions,
    grantResults,
    onGranted = {
        Log.d(TAG, "Granted ${permissions.joinToString(",")}")
        val permission = permissions.firstOrNull()
        PermissionLocationInit.locationHelper.requestOneTimeLocationUpdate()
        this.refreshLocationStatus("true")
        this.updateAuthorizationState()
        EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERAvailable")

        if (permission == ACCESS_COARSE_LOCATION) {
            this.markForegroundGranted()
        } else if (permission == ACCESS_FINE_LOCATION) {
            this.markForegroundGranted()
            EventManager.executeEvent("PRECISE_LOCATION_PERMISSION_TRIGGERAvailable")
        } else if (permission == backgroundLocationPermissionToString()) {
            this.markBackgroundGranted()
        } else {
            // The status refresh, authorization update and events above have already run for an
            // unrecognized permission.
            Log.w(TAG, "Unknown permission `$permission`!")
        }
        EventManager.executeEvent("LocationUpdateEvent")
    },
    onDenied = {
        Log.d(TAG, "Denied ${permissions.joinToString(",")}")
        EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")

        val denied = if (permissions.isNotEmpty()) permissions.first() else null
        if (denied != null) {
            // With an empty array nothing below runs, not even updateAuthorizationState.
            when (denied) {
                backgroundLocationPermissionToString() -> {
                    // A background denial leaves foreground access in place, so a one-time update
                    // still runs and status stays true.
                    PermissionLocationInit.locationHelper.requestOneTimeLocationUpdate()
                    Log.d(TAG, "Denying background permission, will be triggered next time.")
                    this.refreshLocationStatus("true")
                    this.markForegroundGranted()
                    EventManager.executeEvent("LocationUpdateEvent")
                }

                ACCESS_FINE_LOCATION -> {
                    Log.d(TAG, "Denied approximate location!")
                    var isLocationEnabled = "false"
                    // If isJustLocationApproximate() is true, the fine denial is handled as a
                    // foreground grant with status true; otherwise the popup may show and status
                    // is false.
                    if (isJustLocationApproximate()) {
                        PermissionLocationInit.locationHelper.requestOneTimeLocationUpdate()
                        Log.d(TAG, "Just approximate location is allowed.")
                        EventManager.executeEvent("LocationUpdateEvent")
                        this.markForegroundGranted()
                        isLocationEnabled = "true"
                    } else {
                        showLocationDeniedPopup(denied)
                    }

                    this.refreshLocationStatus(isLocationEnabled)
                    EventManager.executeEvent("PRECISE_LOCATION_PERMISSION_TRIGGERDenied")
                }

                // A coarse denial shows the popup, reports status false and fires no
                // precise-location event.
                ACCESS_COARSE_LOCATION -> {
                    Log.d(TAG, "Denied approximate location!")
                    showLocationDeniedPopup(denied)
                    this.refreshLocationStatus("false")
                }

                else -> {
                    Log.w(TAG, "Invalid location permission `$denied`")
                }
            }

            this.updateAuthorizationState()
        }
    },
    onBoth = LocationRequestCallback
)

private fun Activity.showLocationDeniedPopup(denied: String) {
    val isLocationEnabled = isLocationSettingsEnabled()
    // The dialog needs location settings on, plus either exactly API 30 or a rationale flag for
    // this permission.
    if (isLocationEnabled && (Build.VERSION.SDK_INT == Build.VERSION_CODES.R || ActivityCompat.shouldShowRequestPermissionRationale(this, denied))) {
        if (!wasTriggeredInSession) {
            wasTriggeredInSession = true
            DialogUtil.showDialogOKCancel(this, "OK", "Cancel",
                locationDisabledMessage) { _, _ ->
                val joyStickIntent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The package scheme with this app's name points the app details screen at
                    // this app.
                    data = Uri.fromParts("package", this@showLocationDeniedPopup.packageName, null)
                }
                startActivity(joyStickIntent)
            }
        }
    }
}
