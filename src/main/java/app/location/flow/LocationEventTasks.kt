/*
 * Event tasks that EventManager runs when their events fire. The two permission tasks clear their
 * own event name before calling back, so a callback that queues a new task for the same event is
 * not cleared along with it. LocationWaitTask turns off the fresh-location flag,
 * UpdateLocationTask asks the location helper for the current location, and WindowFocusTask runs
 * the start-up location check.
 */
package app.location.flow

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import com.melvero.permissionlocation.PermissionLocationInit

/**
 * Runs the callback when the location permission is granted ("LOCATION_PERMISSION_TRIGGERAvailable").
 */
class LocationEventTask(private val onGranted: () -> Unit) : EventTask {
    override fun onEvent() {
        EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERAvailable")
        onGranted()
    }
}

/**
 * Runs the callback when the location permission is denied ("LOCATION_PERMISSION_TRIGGERDenied").
 */
class LocationDeniedTask(private val onDenied: () -> Unit) : EventTask {
    override fun onEvent() {
        EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERDenied")
        onDenied()
    }
}

/**
 * Queued on "LocationWait" after the user is sent to the device location settings; when the new
 * location is stored, the request for a fresh location is done.
 */
class LocationWaitTask : EventTask {
    override fun onEvent() {
        // False is written as the SHOULD_UPDATE_CURRENT_LOCATION system value, so the pending
        // refresh counts as done.
        CommonInit.dataManager.updateSystemData("SHOULD_UPDATE_CURRENT_LOCATION", false)
    }
}

/**
 * "UpdateLocation": fetches the current location again.
 */
class UpdateLocationTask : EventTask {
    override fun onEvent() {
        PermissionLocationInit.locationHelper.getCurrentLocation()
    }
}

/**
 * "WindowsFocusEvent": the start-up check of the device location setting.
 */
class WindowFocusTask : EventTask {
    override fun onEvent() {
        checkLocationOnStart()
    }
}
