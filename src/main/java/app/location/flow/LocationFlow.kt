/*
 * Leads the user toward working location access. Each entry point checks the device location
 * setting first and the permission second, then shows a settings dialog, requests permissions, or
 * shows an optional message and fetches the current location. The settings dialog is guarded by a
 * file-level flag that its buttons and dismiss listener clear. Choosing Settings or Cancel fires
 * the Denied event, so any task registered for it runs. shouldShowLocationRationale keeps a flag
 * in the data manager that toggles between calls.
 */
package app.location.flow

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.fragment.app.Fragment
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getBoolean
import com.melvero.common.extensions.getString
import com.melvero.common.util.DialogUtil
import com.melvero.permissionlocation.PermissionLocationInit
import com.melvero.permissionlocation.permission.*

/**
 * Shared by every activity, so a second settings dialog cannot stack on one that is already open.
 * It is cleared when the dialog closes.
 */
private var settingsDialogShown = false

/**
 * Settings are checked before permission, so no permission request is made while location is
 * switched off. The stored current location is set to "no" before any dialog or request, and only
 * the granted branch fetches a location.
 */
fun Activity.ensureLocation(locationSettingsTurnedOffMessage: String, msgAlreadyGranted: String?) {
    when {
        !this.isLocationSettingsEnabled() -> {
            markCurrentLocationDenied()
            showSettingsDialog(locationSettingsTurnedOffMessage)
        }

        // The permission request uses the target and accuracy from the saved request map, so it
        // asks for the same level that isRequestedLocationGranted checked.
        !isRequestedLocationGranted() -> {
            markCurrentLocationDenied()
            this.requestLocationPermissions(
                isAlwaysRequested(),
                isPreciseRequested()
            )
        }

        else -> {
            showMessageDialog(msgAlreadyGranted)
            PermissionLocationInit.locationHelper.getCurrentLocation()
        }
    }
}

fun Fragment.ensureLocationForFragment(
    msgLocationTurnedOff: String?,
    msgAlreadyGranted: String?
) {
    // A fragment without a context does nothing.
    val ctx = context ?: return
    when {
        !ctx.isLocationSettingsEnabled() -> {
            ctx.markCurrentLocationDenied()
            activity?.showSettingsDialog(msgLocationTurnedOff ?: "Please turn on your locations")
        }

        // Only checkDefaultLocation is consulted, and the request is always foreground and
        // approximate (false, false), not the saved target; a null activity counts as not granted,
        // and the request is then skipped.
        activity?.let { it.checkDefaultLocation() } != true -> {
            ctx.markCurrentLocationDenied()
            activity?.let { it.requestLocationPermissions(false, false) }
        }

        else -> {
            activity?.showMessageDialog(msgAlreadyGranted)
            PermissionLocationInit.locationHelper.getCurrentLocation()
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun shouldShowLocationRationale(activity: Activity?): Boolean {
    // The cast throws if the key is absent or holds anything other than a map.
    val dialogData = CommonInit.dataManager.get("LOCATION_REQUIRED_FLOW_DIALOG") as MutableMap<String, Any>
    val isDialogShown = dialogData.getBoolean("LOCATION_REQUIRED_FLOW_DIALOG_SHOWN", false)

    // The stored flag flips on every call, so the rationale is reported at most every other call
    dialogData["LOCATION_REQUIRED_FLOW_DIALOG_SHOWN"] = !isDialogShown
    CommonInit.dataManager.put("LOCATION_REQUIRED_FLOW_DIALOG", dialogData)

    val coarseLocation = android.Manifest.permission.ACCESS_COARSE_LOCATION
    // Example: the stored flag is false and the system says to show a rationale, so this call
    // returns true and stores true; the next call returns false and stores false.
    return activity?.shouldShowRequestPermissionRationale(coarseLocation) == true && !isDialogShown
}

private fun Activity.showMessageDialog(message: String?) {
    if (!message.isNullOrEmpty()) {
        DialogUtil.showDialogOKCancel(this, "OK", null, message, null)
    }
}

private fun Activity.showSettingsDialog(message: String) {
    // Repeat calls do nothing until the dialog closes and resets the flag.
    if (settingsDialogShown) return

    // An empty message still shows the dialog, with no text.
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton("OK") { dialog, _ -> onSettingsClicked(dialog) }
        .setNegativeButton("Cancel") { dialog, _ -> onCancelClicked(dialog) }
        .setOnDismissListener { settingsDialogShown = false }
        .create()
        .show()

    // Set after show(); both button handlers and the dismiss listener reset it.
    settingsDialogShown = true
}

/**
 * Fires Denied even though the user chose Settings, then registers LocationWaitTask under
 * "LocationWait".
 */
private fun onSettingsClicked(dialog: DialogInterface) {
    settingsDialogShown = false
    CommonInit.util.openDeviceLocationSettings()
    EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
    EventManager.addEventTask("LocationWait", LocationWaitTask())
    dialog.dismiss()
}

private fun onCancelClicked(dialog: DialogInterface) {
    settingsDialogShown = false
    EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
    // Cancel still requests the current location after reporting Denied.
    PermissionLocationInit.locationHelper.getCurrentLocation()
}

fun checkLocationOnStart() {
    val context = CommonInit.util.applicationContext
    if (context != null && !context.isLocationProviderEnabled()) {
        // The flag is set before the activity check, so with no current activity the prompt is
        // skipped and not retried.
        if (!PermissionLocationInit.mEnableLocationPromtShown) {
            PermissionLocationInit.mEnableLocationPromtShown = true
            CommonInit.util.activity?.let { activity ->
                val systemData = CommonInit.dataManager.systemData
                val message = systemData.getString("locationSettingsTurnedOffMessage", "Please turn on your locations")!!
                activity.showSettingsDialog(message)
            }

        }
    }
    // Runs whether or not the provider is enabled or the prompt was shown.
    PermissionLocationInit.locationHelper.getCurrentLocation()
}
