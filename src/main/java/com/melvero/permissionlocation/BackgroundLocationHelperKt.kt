/*
 * Exposes background-location permission checks, rationale, requests and result parsing as
 * extension and top-level functions, all delegating to an IBackgroundLocationModule taken from
 * CommonInit.util. Every public function goes through getBackgroundLocationInterface, which
 * returns the module or null and logs an error when it is null. When the module is missing, checks
 * report false and the permission string is empty. Only requestBackgroundLocation asks for the
 * debug popup, which is limited to once per 5000 ms through the shared errorLastShownTimestamp.
 */
package com.melvero.permissionlocation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.module.IBackgroundLocationModule

/**
 * Resolved once on first access and cached by lazy, including a null result, so a module
 * registered later is not picked up.
 */
private val backgroundLocationI: IBackgroundLocationModule? by lazy {
    CommonInit.util.backgroundLocationI
}
/**
 * Zero until the first popup, so the first missing-module request always passes the 5000 ms gap
 * check.
 */
private var errorLastShownTimestamp: Long = 0

private const val TAG = "BackgroundLocationHelper"



fun Context.checkBackgroundLocationPermission(): Boolean {
    // Yields false when no module is present, so callers cannot tell "denied" from "module
    // missing".
    return getBackgroundLocationInterface()?.checkBackgroundLocationPermission(this) ?: false
}

fun Activity.shouldShowBackgroundLocationPermissionRationale(): Boolean {
    return getBackgroundLocationInterface()?.shouldShowBackgroundLocationPermissionRationale(this)
        ?: false
}

fun Activity.requestBackgroundLocation(requestCode: Int) {

    // The only caller that passes true, so a missing module surfaces as a popup here and only as a
    // log elsewhere.
    getBackgroundLocationInterface(true)?.requestBackgroundLocationPermission(
        this,
        requestCode
    )
}

fun backgroundPermissionGranted(permissions: Map<String, Int>): Boolean {
    return getBackgroundLocationInterface()?.backgroundLocationPermissionGranted(permissions)
        ?: false
}

fun backgroundLocationPermissionToString(): String {
    // Returns an empty string when the module is absent.
    return getBackgroundLocationInterface()?.backgroundLocationPermissionToString() ?: ""
}


/**
 * Always logs when the module is null; the popup additionally needs showError, a debugging build
 * and more than 5000 ms since the last popup, e.g. popup at 1000, call at 4000 skipped (3000),
 * call at 7000 shown.
 */
private fun getBackgroundLocationInterface(showError: Boolean = false): IBackgroundLocationModule? {

    if (backgroundLocationI == null) {
        Log.e(TAG, "IBackgroundLocationModule was not implemented by any library")
        val now = System.currentTimeMillis()
        if(showError) {
            if (CommonInit.util.isDebugging) {
                if (now - errorLastShownTimestamp > 5000) {
                    CommonInit.util.handleSystemPopup(
                        hashMapOf<String, Any?>(
                            "title" to "Error",
                            "message" to if (CommonInit.util.isDebugging) {
                                "BackgroundLocationModule is not included"
                            } else {
                                "System Error"
                            }
                        )
                    )
                    // Updated only when a popup is actually shown, so skipped calls do not extend
                    // the quiet window.
                    errorLastShownTimestamp = now

                }

            }
        }
    }
    return backgroundLocationI

}
