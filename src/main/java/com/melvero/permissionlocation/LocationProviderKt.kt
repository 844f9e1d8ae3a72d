package com.melvero.permissionlocation

import android.location.Location
import java.util.concurrent.TimeUnit

private val TAG = LocationProvider::class.simpleName
internal const val NULL_LOCATION = "Received an invalid location."
/**
 * In metres; passed as minDistance to LocationManager updates.
 */
internal const val MIN_PROVIDER_DIST = 10f

/**
 * Expiration duration for one-time location requests, in milliseconds
 */
internal val ONE_TIME_REQUEST_EXPIRATION_DURATION_MS = TimeUnit.SECONDS.toMillis(30L)

/**
 * The ideal acceptable location age.
 * Mainly used by the "sendLatestLocation" feature to determine whether the fetched location is fresh or not.
 */
private val ACCEPTABLE_LOCATION_AGE_MS = TimeUnit.MINUTES.toMillis(30L)

/**
 * Used by the "sendLatestLocation" feature to determine whether the fetched location is fresh or not.
 */
val Location?.isFresh: Boolean
    get() {
        // A null location, or one 30 minutes old or older, is not fresh. A fix time ahead of the
        // device clock gives a negative age and counts as fresh.
        return this?.let { location ->
            (System.currentTimeMillis() - location.time) < ACCEPTABLE_LOCATION_AGE_MS
        } ?: false
    }

/**
 * The duration for one location timeout request, in milliseconds
 */
internal val LOCATION_TIMEOUT = TimeUnit.SECONDS.toMillis(15L)
