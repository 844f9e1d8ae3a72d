/*
 * Holds the notification permission checks and the flow that turns a permission state into events.
 * checkNotificationPermission reads the current state. requestNotificationPermission asks for
 * POST_NOTIFICATIONS under request code 999. onNotificationPermissionResult maps the answer to
 * "true" or "false". triggerNotificationPermissionChange fires the AVAILABLE or DENIED trigger
 * event. setNotificationPermissionStatus then stores the flag in system data and fires
 * notificationPermissionAllowed or notificationPermissionDenied.
 */
package com.melvero.notifications

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.toStringConst

const val NOTIFICATION_PERMISSION_CODE = 999

private const val NOTIFICATION_PERMISSION_TRIGGER = "NOTIFICATION_PERMISSION_TRIGGER"

/**
 * Evaluates to NOTIFICATION_PERMISSION_TRIGGERAVAILABLE with no separator. The DENIED key follows
 * the same pattern.
 */
const val NOTIFICATION_PERMISSION_TRIGGER_AVAILABLE = "${NOTIFICATION_PERMISSION_TRIGGER}AVAILABLE"

const val NOTIFICATION_PERMISSION_TRIGGER_DENIED = "${NOTIFICATION_PERMISSION_TRIGGER}DENIED"

private const val TAG = "Notification Manager"

private const val AVAILABLE = "AVAILABLE"

private const val DENIED = "DENIED"

fun Context.checkNotificationPermission(): Boolean {
    // From Android 13, the runtime grant and the app-level switch must both be on. Earlier
    // versions have no runtime permission, so only the switch counts.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED &&
            NotificationManagerCompat.from(this).areNotificationsEnabled()
    } else {
        NotificationManagerCompat.from(this).areNotificationsEnabled()
    }
}

internal fun isNotificationPermissionResult(requestCode: Int): Boolean {
    return requestCode == NOTIFICATION_PERMISSION_CODE
}

fun Activity.onNotificationPermissionResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
) {
    when (requestCode) {
        NOTIFICATION_PERMISSION_CODE -> {
            // Only the first permission is checked, which matches the single-item array sent by
            // requestNotificationPermission.
            val permission = permissions.firstOrNull()
            when (permission) {
                android.Manifest.permission.POST_NOTIFICATIONS -> {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Granted ${permissions.joinToString(separator = ",")}")
                        triggerNotificationPermissionChange("true")
                    } else {
                        Log.d(TAG, "Denied ${permissions.joinToString(separator = ",")}")
                        triggerNotificationPermissionChange("false")
                    }
                }
                else -> {
                    Log.w(TAG, "Unknown permission `$permission`!")
                }
            }
        }
        else -> {
            Log.w(TAG, "Unknown request code `$requestCode`!")
        }
    }
}

fun Activity.requestNotificationPermission() {
    requestPermissions(
        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
        NOTIFICATION_PERMISSION_CODE
    )
}

fun setNotificationPermissionStatus(status: String) {
    Log.d("Arity", "setNotificationPermissionStatus setNotificationPermissionStatus = $status :")
    // Any status other than exactly "true" is stored as false and fires the denied event.
    CommonInit.dataManager.updateSystemData("notificationPermissionStatus", status == "true")
    EventManager.executeEvent(
        if (status == "true") {
            "notificationPermissionAllowed"
        } else {
            "notificationPermissionDenied"
        },
    )
}

fun Context.triggerNotificationPermissionChange(status: String? = null) {
    // When no status is given, the live state is read. A result from
    // onNotificationPermissionResult is passed in instead.
    val permissionEnabled = status ?: checkNotificationPermission().toStringConst()
    // The trigger event fires before the status is stored, so its tasks run before the system data
    // and the allowed or denied events are updated.
    if (permissionEnabled == "true") {
        EventManager.executeEvent(NOTIFICATION_PERMISSION_TRIGGER_AVAILABLE)
    } else {
        EventManager.executeEvent(NOTIFICATION_PERMISSION_TRIGGER_DENIED)
    }

    setNotificationPermissionStatus(permissionEnabled)
}
