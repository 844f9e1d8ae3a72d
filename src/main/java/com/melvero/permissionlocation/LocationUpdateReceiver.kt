/*
 * Three outcomes of one request: a location, a failure with a reason text, or a timeout with
 * neither.
 */
package com.melvero.permissionlocation

import android.location.Location

/**
 * Receives the outcome of a LocationProvider request.
 */
interface LocationUpdateReceiver {
    fun onLocationUpdateSuccess(location: Location)
    fun onLocationUpdateFailure(reason: String)
    fun onLocationTimeout()
}
