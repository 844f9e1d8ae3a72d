/*
 * Checks and requests Android location permissions, branching on API level: below 29 only fine
 * location counts, API 29 adds background location, and API 30 and up chooses fine or coarse
 * before asking for background through an explanatory dialog. Each request function first runs the
 * matching check and asks the system only when that check fails, tagging the request with one of
 * the five codes that isLocationPermissionResult recognises. Two file-level variables, shared by
 * every caller, record whether the always-on dialog is open and which activity owns it. Status
 * queries report a 0/1/2 level, precision, and whether location settings or providers are on.
 */
@file:JvmName("LocationPermissionManager")

package com.melvero.permissionlocation.permission

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import java.lang.ref.WeakReference
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString
import com.quaridor.rocketrewards.R
import com.melvero.permissionlocation.PermissionLocationInit
import com.melvero.permissionlocation.checkBackgroundLocationPermission
import com.melvero.permissionlocation.requestBackgroundLocation
import com.melvero.permissionlocation.shouldShowBackgroundLocationPermissionRationale
import app.location.flow.*

private const val TAG = "LocationPermissionManager"

/**
 * Codes for foreground-only requests, chosen when background is not required.
 */
const val LOCATION_REQUEST_PRECISE_CODE = 119
const val LOCATION_REQUEST_APPROXIMATE_CODE = 911

/**
 * Used when foreground is already granted and only background is being asked for.
 */
const val LOCATION_REQUEST_BG_CODE = 53

/**
 * Tag a foreground request made while background location is also required.
 */
const val LOCATION_REQUEST_PRECISE_BG_CODE = 174
const val LOCATION_REQUEST_APPROXIMATE_BG_CODE = 471

/**
 * Fallback shown when the "SettingsData" store has no value under the key below.
 */
private const val DEFAULT_LOCATION_BG_MESSAGE = "Please, allow always-on location"
private const val LOCATION_BG_MESSAGE = "locationAlwaysOnSettingsTurnedOffMessage"

// Variable to track dialog state and prevent duplicates
private var isAlwaysOnDialogShown = false

// Activity that owns the open dialog; the flag only counts while that activity is alive
private var alwaysOnDialogOwner: WeakReference<Activity>? = null

/**
 * Dispatches on SDK level: API 29 ignores requirePrecise, and below 29 both flags are ignored. On
 * 29 the precise flag changes nothing anyway, because checkRequirePrecise is true up to API 30.
 */
@JvmOverloads
fun Context.checkLocationPermissions(
    requireBackground: Boolean = true,
    requirePrecise: Boolean = false,
): Boolean {
    return when {
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> checkLocationPermissionsAPI29(requireBackground)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> checkLocationPermissionsAPI30(requireBackground, requirePrecise)
        else -> {
            checkLocationPermissionsAPI28()
        }
    }
}

@JvmOverloads
fun Activity.requestLocationPermissions(
    requireBackground: Boolean = true,
    requirePrecise: Boolean = false,
) {
    when {
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> requestLocationPermissionsAPI29(requireBackground)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> requestLocationPermissionsAPI30(requireBackground, requirePrecise)
        else -> requestLocationPermissionsAPI28()
    }
}

/**
 * Up to API 30 this always tests fine; from 31 it tests coarse unless requirePrecise is set, so on
 * 31 with only coarse granted, checkAccuracy(false) is true and checkAccuracy(true) is false.
 */
private fun Context.checkAccuracy(requirePrecise: Boolean): Boolean =
    // If an Android 12 phone user sets to "Approximate", then app has ONLY coarse granted.
    // If an Android 12 phone user sets to "Precise", then app has BOTH fine and coarse granted.
    if (checkRequirePrecise(requirePrecise)) {
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

/**
 * Foreground only without precision, so on API 31 and up a coarse grant is enough.
 */
fun Context.checkDefaultLocation(): Boolean = checkLocationPermissions(false, false)

@TargetApi(28)
private fun Context.checkLocationPermissionsAPI28(): Boolean = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)

@TargetApi(29)
private fun Context.checkLocationPermissionsAPI29(requireBackground: Boolean): Boolean = checkWithBackground(requireBackground)

@TargetApi(30)
private fun Context.checkLocationPermissionsAPI30(
    requireBackground: Boolean,
    requirePrecise: Boolean,
): Boolean = checkWithBackground(requireBackground, requirePrecise)

/**
 * Compares against PERMISSION_GRANTED, so any other result counts as not granted.
 */
private fun Context.checkPermission(permission: String): Boolean = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

// Fine location is required when precise location is asked for, or on API 30 and below.
private fun checkRequirePrecise(requirePrecise: Boolean): Boolean = requirePrecise || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R

/**
 * Background is checked only after accuracy passes. For example, on API 31 with coarse granted,
 * background denied and requireBackground true, the result is false.
 */
private fun Context.checkWithBackground(
    requireBackground: Boolean,
    requirePrecise: Boolean = false,
): Boolean {
    var result = checkAccuracy(requirePrecise)
    if (requireBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        result = result && checkBackgroundLocationPermission()
    }
    return result
}

// location() returns 0 when no location permission is granted
fun Context.isAnyLocationGranted(): Boolean = location() != 0

/**
 * Nothing gates on SDK level at runtime; below 31, holding coarse without fine also returns true.
 */
@TargetApi(31)
fun Context.isJustLocationApproximate(): Boolean =
    // App has coarse but lacks fine means "Approximate".
    checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
        !checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * API 28 and below have no separate background permission, so a fine grant counts as background; a
 * coarse-only grant there gives false.
 */
fun Context.isLocationBackground(): Boolean =
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        checkBackgroundLocationPermission()
    }

/**
 * Covers all five request codes defined above.
 */
fun isLocationPermissionResult(requestCode: Int): Boolean =
    requestCode in arrayOf(
        LOCATION_REQUEST_PRECISE_CODE,
        LOCATION_REQUEST_APPROXIMATE_CODE,
        LOCATION_REQUEST_BG_CODE,
        LOCATION_REQUEST_APPROXIMATE_BG_CODE,
        LOCATION_REQUEST_PRECISE_BG_CODE,
    )

fun Context.isLocationPrecise(): Boolean = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * True if either the GPS or the network provider is on; false when the location service is
 * unavailable.
 */
fun Context.isLocationProviderEnabled(): Boolean {
    (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.let { lm ->
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
    return false
}

/**
 * Reads the device-wide location switch through LocationManagerCompat rather than individual
 * providers; a missing service yields false.
 */
fun Context.isLocationSettingsEnabled(): Boolean {
    val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    val result = if (lm != null) LocationManagerCompat.isLocationEnabled(lm) else false
    Log.d(TAG, "isLocationSettingsEnabled $result")
    return result
}

// 2 = background (always), 1 = foreground only, 0 = none
fun Context.location(): Int {
    // Checked first so level 2 takes precedence; on API 28 and below a fine grant already returns
    // 2 here.
    if (isLocationBackground()) {
        return 2
    }
    // Reaching 1 means a foreground grant without background, for example coarse only on API 29
    // and up.
    if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
        checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    ) {
        return 1
    } else {
        return 0
    }
}

@TargetApi(28)
private fun Activity.requestLocationPermissionsAPI28() {
    if (!checkLocationPermissionsAPI28()) {
        Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location NOT permitted.")
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_PRECISE_CODE)
    } else {
        Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location permitted.")
    }
}

/**
 * Order matters: full success logs and stops, and background is requested only once fine is held;
 * otherwise fine is requested first with the code marking that background is still wanted.
 */
@TargetApi(29)
private fun Activity.requestLocationPermissionsAPI29(requireBackground: Boolean) {
    when {

        checkLocationPermissionsAPI29(requireBackground) -> {
            Log.d(TAG, "${Build.VERSION.SDK_INT}: fine and background location permissions permitted.")
        }

        requireBackground -> {

            if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location permitted. Asking for background.")
                requestBackgroundLocation(LOCATION_REQUEST_BG_CODE)
            } else {
                Log.d(
                    TAG,
                    "${Build.VERSION.SDK_INT}: Fine location NOT permitted," + " has to be permitted before asking for background.",
                )
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_PRECISE_BG_CODE)
            }
        }

        else -> {
            Log.d(TAG, "${Build.VERSION.SDK_INT}: Fine location NOT permitted.")
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_PRECISE_CODE)
        }
    }
}

/**
 * Requests nothing when the combined check already passes; otherwise it either shows the always-on
 * dialog or requests the foreground permission.
 */
@TargetApi(30)
private fun Activity.requestLocationPermissionsAPI30(
    requireBackground: Boolean = true,
    requirePrecise: Boolean = false,
) {
    when {

        checkLocationPermissionsAPI30(requireBackground, requirePrecise) -> {
            Log.d(TAG, "${Build.VERSION.SDK_INT}: foreground and background location permissions permitted.")
        }

        else -> {

            // Picks the permission and code together: on API 31 with requirePrecise false and
            // requireBackground true this is coarse with 471, while on API 30 it is always fine,
            // with 174 in that case.
            val (permission, code) =
                if (checkRequirePrecise(requirePrecise)) {
                    Manifest.permission.ACCESS_FINE_LOCATION to if (requireBackground) LOCATION_REQUEST_PRECISE_BG_CODE else LOCATION_REQUEST_PRECISE_CODE
                } else {
                    Manifest.permission.ACCESS_COARSE_LOCATION to if (requireBackground) LOCATION_REQUEST_APPROXIMATE_BG_CODE else LOCATION_REQUEST_APPROXIMATE_CODE
                }

            Log.d(TAG, "${Build.VERSION.SDK_INT}: FG $permission (precise=$requirePrecise)")

            when {

                // Foreground is held but background is not, so a dialog explains before the system
                // prompt. The guard below skips it only while the owner activity is alive; if it
                // was destroyed or collected, the null-safe comparison fails and a new dialog is
                // shown.
                checkPermission(permission) && requireBackground -> {

                    // Prevent showing the dialog twice
                    if (isAlwaysOnDialogShown && alwaysOnDialogOwner?.get()?.isDestroyed == false) {
                        Log.d(TAG, "${Build.VERSION.SDK_INT}: BG location dialog shown")
                        return
                    }

                    Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ($permission) permitted, asking for background.")

                    Log.d(
                        TAG,
                        "${Build.VERSION.SDK_INT}: " +
                            "Should show label {${
                                shouldShowBackgroundLocationPermissionRationale()
                            }}",
                    )

                    // The title is the system's own label for the always-allow option.
                    val title = packageManager.backgroundPermissionOptionLabel.toString()
                    // The message text comes from the shared settings store, falling back to the
                    // default constant.
                    val message = CommonInit.dataManager.get("SettingsData").getString(LOCATION_BG_MESSAGE, DEFAULT_LOCATION_BG_MESSAGE)

                    // Not cancelable, so the flag is cleared only through one of the two buttons.
                    AlertDialog
                        .Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(
                            getString(R.string.yes),
                        ) { _, _ ->
                            isAlwaysOnDialogShown = false
                            // The flag is cleared before asking the system for background with the
                            // background code.
                            requestBackgroundLocation(LOCATION_REQUEST_BG_CODE)
                        }.setNegativeButton(
                            getString(R.string.no),
                        ) { dialog, _ ->
                            isAlwaysOnDialogShown = false
                            // On refusal, the location status and authorization state are updated
                            // before the dialog is dismissed and the denied and update events fire
                            // around a one-time location request.
                            this.refreshLocationStatus("true")
                            this.updateAuthorizationState()

                            dialog.dismiss()
                            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
                            PermissionLocationInit.locationHelper.requestOneTimeLocationUpdate()
                            EventManager.executeEvent("LocationUpdateEvent")
                        }.setCancelable(false)
                        .create()
                        .show()

                    // Set only after show(); the WeakReference lets the dialog state outlive the
                    // activity without holding it in memory.
                    isAlwaysOnDialogShown = true
                    alwaysOnDialogOwner = WeakReference(this)
                }

                else -> {
                    Log.d(TAG, "${Build.VERSION.SDK_INT}: FG ($permission) location NOT permitted.")
                    // Requests the foreground permission chosen above, using its matching code.
                    requestPermissions(arrayOf(permission), code)
                }
            }
        }
    }
}
