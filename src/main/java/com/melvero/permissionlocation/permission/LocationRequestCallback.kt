/*
 * Asks the location helper for the current location, then fires the LocationPermissionAvailable
 * and LocationRationale events in that order.
 */
package com.melvero.permissionlocation.permission

import com.melvero.common.event.EventManager
import com.melvero.permissionlocation.PermissionLocationInit

// Runs after every handled location permission result
internal object LocationRequestCallback : () -> Unit {
    override fun invoke() {
        PermissionLocationInit.locationHelper.getCurrentLocation()
        EventManager.executeEvent("LocationPermissionAvailable")
        EventManager.executeEvent("LocationRationale")
    }
}
