/*
 * Obtains a single location fix for a LocationUpdateReceiver by combining the fused provider
 * client with the platform LocationManager. requestOneTimeLocationUpdate registers both sources at
 * once; whichever callback fires first forwards the fix and unregisters both, which is why
 * locationListener and locationCallback each remove the other. sendLatestLocation instead asks the
 * fused client for its cached location and arms a main-thread timeout. If no fresh fix cancels
 * that timeout, it falls back to LocationManager's last known location or reports
 * onLocationTimeout. Every request first checks locationAllowed and returns silently when location
 * is off or no permission is granted.
 */
package com.melvero.permissionlocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.melvero.permissionlocation.permission.*

private val TAG = LocationProvider::class.simpleName

class LocationProvider(
    private val context: Context,
    private val receiver: LocationUpdateReceiver
) {

    /**
     * Chosen once on first use: GPS only when the GPS provider is enabled and the app holds
     * precise location, otherwise the network provider; later setting changes are not
     * re-evaluated.
     */
    private val systemProvider: String by lazy {
        if (locationManager.isProviderEnabled(GPS_PROVIDER) && context.isLocationPrecise()) {
            GPS_PROVIDER
        } else {
            NETWORK_PROVIDER
        }
    }

    /**
     * Provides access to the Fused Location Provider API.
     */
    private val fusedLocationProviderClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private val locationManager: LocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Platform listener for the race in requestOneTimeLocationUpdate; the first fix is forwarded,
     * then both this listener and the fused callback are removed so the receiver gets one success
     * per request.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.d(TAG, "Location received: $location")
            receiver.onLocationUpdateSuccess(location)
            locationManager.removeUpdates(this)
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            Log.d(TAG, "onStatusChanged: $provider, $status")
        }
        override fun onProviderEnabled(provider: String) {
            Log.d(TAG, "onProviderEnabled: $provider")
        }
        override fun onProviderDisabled(provider: String) {
            Log.d(TAG, "onProviderDisabled: $provider")
        }
    }

    /**
     * A location Callback that is notified when there is a new location
     * and forwards it to the receiver.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        // Uses only the newest location in the batch; a null result becomes a failure carrying
        // NULL_LOCATION, and both sources are unregistered either way.
        override fun onLocationResult(locationResult: LocationResult) {
            // Unregister location updates after we get one location.
            val location = locationResult.lastLocation
            if (location != null) {
                Log.d(TAG, "Location received: $location")
                receiver.onLocationUpdateSuccess(location)
            } else {
                Log.w(TAG, "No locations!")
                receiver.onLocationUpdateFailure(NULL_LOCATION)
            }
            fusedLocationProviderClient.removeLocationUpdates(this)
            locationManager.removeUpdates(locationListener)
        }
    }

    /**
     * A Runnable that runs location timeout method.
     */
    @SuppressLint("MissingPermission")
    private val locationTimeout = Runnable {
        Log.w(TAG, "Location timeout!")
        // Fallback is attempted only while locationAllowed still holds; otherwise fallbackLocation
        // is null and the receiver gets onLocationTimeout.
        val fallbackLocation = if (locationAllowed) {
            Log.i(TAG, "Requesting LocationManager updates")
            locationManager.getLastKnownLocation(systemProvider)
        } else null
        if (fallbackLocation != null) {
            Log.d(TAG, "Fallback successful: $fallbackLocation")
            receiver.onLocationUpdateSuccess(fallbackLocation)
        } else {
            Log.w(TAG, "Fallback failed!")
            receiver.onLocationTimeout()
        }

    }

    private fun cancelTimeoutHandler() {
        handler.removeCallbacks(locationTimeout)
    }

    /**
     * Recomputed on every read, so it reflects the current provider setting and permission state
     * rather than the state at construction.
     */
    private val locationAllowed: Boolean
        get() {
            return context.isLocationProviderEnabled() &&
                    context.isAnyLocationGranted()
        }

    private fun scheduleTimeoutHandler() {
        // Removing the pending runnable first keeps at most one timeout queued; calling again
        // restarts the full LOCATION_TIMEOUT (15 s) window.
        cancelTimeoutHandler()
        handler.postDelayed(locationTimeout, LOCATION_TIMEOUT)
    }

    /**
     * Send one-time location requests
     *
     */
    @SuppressLint("MissingPermission")
    fun requestOneTimeLocationUpdate() {
        Log.d(TAG, "One-time location update")
        // Returns without notifying the receiver, so callers must check permission themselves if
        // they need a response.
        if (!locationAllowed) {
            Log.w(TAG, "No location permission granted!")
            return
        }
        LocationRequest.create().apply {
            priority = if (context.isLocationPrecise()) {
                LocationRequest.PRIORITY_HIGH_ACCURACY
            } else {
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }
            // Up to two fused updates may be delivered, but the callback removes its registration
            // after the first, so normally only one reaches the receiver.
            this.numUpdates = 2
            expirationTime = ONE_TIME_REQUEST_EXPIRATION_DURATION_MS
            isWaitForAccurateLocation = context.isLocationPrecise()
        }.let { request ->
            fusedLocationProviderClient.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper()
            )
        }
        // Runs in parallel with the fused request, using LOCATION_TIMEOUT (15000 ms) as minimum
        // time and MIN_PROVIDER_DIST (10 m) as minimum distance; whichever source answers first
        // stops the other.
        locationManager.requestLocationUpdates(systemProvider, LOCATION_TIMEOUT, MIN_PROVIDER_DIST, locationListener, Looper.getMainLooper())
    }

    /**
     * Send a latest well-known location
     */
    @SuppressLint("MissingPermission")
    fun sendLatestLocation() {
        Log.d(TAG, "sendLatestLocation")
        if (!locationAllowed) {
            Log.w(TAG, "No location permission granted!")
            return
        }
        fusedLocationProviderClient
            .lastLocation
            .addOnSuccessListener { location ->
                if (location != null && location.isFresh) {
                    Log.d(TAG, "Last location: $location")
                    receiver.onLocationUpdateSuccess(location)
                    cancelTimeoutHandler()
                } else {
                    Log.w(TAG, "Last location is NULL!")
                }
            }
        // A second lastLocation task carries the failure listener; its failure runs the timeout
        // logic immediately instead of waiting 15 s.
        fusedLocationProviderClient
            .lastLocation
            .addOnFailureListener { exception ->
                Log.w(TAG, "No location: ${exception.stackTrace}")
                /* In case of a failure, immediately call the timeout handler to
                 * trigger the system last location fallback.
                 */
                locationTimeout.run()
            }
        // Armed after the listeners are attached; only the fresh-success path cancels it,
        // otherwise it fires after 15 s and tries the LocationManager fallback.
        scheduleTimeoutHandler()
    }
}
