/*
 * Finds the device's coordinates and stores them as strings under "CurrentLocation" in
 * CommonInit.dataManager, then fires "CurrentLocationAvailable" and "LocationWait". Construction
 * creates a LocationProvider with this helper as its receiver and asks for one update. A
 * successful fix is saved, while a timeout or failure falls back to geocoding the zip code of the
 * first "UserData" address. If that data has no zip yet, a GetZipCodeBasedLatLong task is queued
 * on USER_DATA_AVAILABLE so the lookup runs again later.
 */
package com.melvero.permissionlocation

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import com.melvero.common.extensions.getList
import com.melvero.common.extensions.getString
import com.melvero.permissionlocation.permission.*
import java.io.IOException

/**
 * The constructor is private, but the companion invoke still lets callers write
 * UserLocationHelper(). Each such call builds a new instance and requests a fresh one-time update.
 */
class UserLocationHelper private constructor() : LocationUpdateReceiver {


    private val locationProvider: LocationProvider
    /**
     * Geocoding asks for up to 10 matches and keeps only the first. If the list is empty or null,
     * or an IOException occurs, nothing is saved and no event fires.
     */
    private fun checkLocationDataAvailability(zipCode: String) {
        if (zipCode.isEmpty() || zipCode.isBlank()) {
            return
        }
        val dataExists = CommonInit.dataManager["CurrentLocation"]
        if (dataExists == null || !dataExists.containsKey("latitude") || !dataExists.containsKey("longitude") || zipCode.length > 0) {
            val geocoder = Geocoder(CommonInit.util.applicationContext!!)
            try {
                val addresses = geocoder.getFromLocationName(zipCode, 10)
                if (!addresses.isNullOrEmpty()) {
                    val address = addresses[0]
                    saveAddress(address)
                }
            } catch (ex: IOException) {
                log("Can't covert zip `$zipCode` to lat-long", ex)
            }
        }
    }

    /**
     * This getter queries Play Services on every read, so the logged result code is current rather
     * than cached.
     */
    private val playServicesAvailability: Int
        get() = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(CommonInit.util.applicationContext!!)

    /**
     * Only the first entry of the "address" list is considered, and a first entry that is not a
     * Map counts as no zip. When there is no zip, each call registers a new GetZipCodeBasedLatLong
     * task under USER_DATA_AVAILABLE.
     */
    private fun getZipCodeBasedLatLong() {
        val userData = CommonInit.dataManager["UserData"]
        val addressList = userData.getList("address")
        if (!addressList.isNullOrEmpty()) {
            val addressDetails: Map<*, *>? =
                if (addressList[0] is Map<*, *>) addressList[0] as Map<*, *>? else null
            // The cast lets a null map pass through. getString then returns the null default,
            // which sends control to the queuing branch below.
            val zipCode: String? = (addressDetails as Map<String, Any?>?).getString("zipCode", null)
            if (zipCode != null) {
                checkLocationDataAvailability(zipCode)
                return
            }
        }
        EventManager.addEventTask(
            USER_DATA_AVAILABLE, GetZipCodeBasedLatLong()
        )
    }

    private val isGooglePlayServicesAvailable: Boolean
        get() = playServicesAvailability == ConnectionResult.SUCCESS

    /**
     * Logging only happens while debugging. A message alone is logged as a warning, and a message
     * with a throwable is logged as an error with its stack trace.
     */
    private fun log(msg: String, t: Throwable? = null) {
        if (CommonInit.util.isDebugging) {
            if (t == null) {
                Log.w(TAG, msg)
            } else {
                Log.e(TAG, msg, t)
            }
        }
    }

    /**
     * This method only confirms that a zip exists, then hands off to getZipCodeBasedLatLong, which
     * reads the user data again. Without a zip it queues the same retry task.
     */
    private fun requestLocationByZipCode() {
        val userData = CommonInit.dataManager["UserData"]
        val addressList = userData.getList("address")
        if (!addressList.isNullOrEmpty()) {
            val addressDetails : Map<*, *>? =
                if (addressList[0] is Map<*, *>) addressList[0] as Map<*, *>? else null
            val zipCode = (addressDetails as Map<String, Any?>?).getString("zipCode", null)
            if (zipCode != null) {
                getZipCodeBasedLatLong()
                return
            }
        }
        EventManager.addEventTask(
            USER_DATA_AVAILABLE, GetZipCodeBasedLatLong()
        )
    }

    private fun saveAddress(address: Address) {
        Log.d(TAG, "saveAddress: $address")
        val latitude: String = address.latitude.toString()
        val longitude: String = address.longitude.toString()
        saveCurrentLocation(latitude, longitude)
    }

    /**
     * Both flat keys and a nested "latlong" map hold the same strings; for example, latitude 40.5
     * is stored as "40.5" in both places. The events fire after the put, so any listener reads the
     * new value.
     */
    private fun saveCurrentLocation(latitude: String, longitude: String) {
        val latLongMap = HashMap<String, String>()
        latLongMap["latitude"] = latitude
        latLongMap["longitude"] = longitude
        val locationMap = HashMap<String, Any>()
        locationMap["latitude"] = latitude
        locationMap["longitude"] = longitude
        locationMap["latlong"] = latLongMap
        Log.d(TAG, "Current location: $locationMap")
        CommonInit.dataManager.put("CurrentLocation", locationMap, "no")
        EventManager.executeEvent("CurrentLocationAvailable")
        EventManager.executeEvent("LocationWait")
    }

    private fun saveLocation(loc: Location) {
        Log.d(TAG, "saveLocation: $loc")
        val latitude: String = loc.latitude.toString()
        val longitude: String = loc.longitude.toString()
        saveCurrentLocation(latitude, longitude)
    }

    /**
     * When Play Services does not report SUCCESS, this only logs and returns, with no zip
     * fallback. If the provider is off or no location permission is granted, the zip fallback
     * runs; otherwise the provider sends its latest fix.
     */
    fun getCurrentLocation() {
        if (!isGooglePlayServicesAvailable) {
            log("Location services are unavailable, result code: ${playServicesAvailability}")
            return
        }
        val provider =
            (CommonInit.util.applicationContext!!).isLocationProviderEnabled()
        val basic =
            (CommonInit.util.applicationContext!!).isAnyLocationGranted()
        if (!provider || !basic) { // fire fallback if disabled
            requestLocationByZipCode()
        } else {
            locationProvider.sendLatestLocation()
        }
    }

    /**
     * A timeout and a failure both take the same zip-code fallback path.
     */
    override fun onLocationTimeout() {
        log("Location timeout, requesting zip code location!")
        requestLocationByZipCode()
    }

    override fun onLocationUpdateFailure(reason: String) {
        log(reason)
        requestLocationByZipCode()
    }

    override fun onLocationUpdateSuccess(location: Location) {
        log("Location success: $location")
        saveLocation(location)
    }

    fun requestOneTimeLocationUpdate() {
        locationProvider.requestOneTimeLocationUpdate()
    }

    /**
     * This is an inner class so onEvent can call the outer instance's private
     * getZipCodeBasedLatLong, which means it keeps a reference to that helper.
     */
    inner class GetZipCodeBasedLatLong : EventTask {
        override fun onEvent() {
            log("getZipCodeBasedLatLong")
            getZipCodeBasedLatLong()
        }
    }

    companion object {
        @JvmStatic
        operator fun invoke(): UserLocationHelper {
            return UserLocationHelper()
        }
    }

    /**
     * locationProvider must be assigned before requestOneTimeLocationUpdate runs, because that
     * call uses it. The provider receives this helper before construction has finished.
     */
    init {
        locationProvider = LocationProvider(CommonInit.util.applicationContext!!, this)
        requestOneTimeLocationUpdate()
    }

}

/**
 * This is a file-level tag used by the helper's Log calls. simpleName is nullable, so the tag is
 * typed String?.
 */
private val TAG = UserLocationHelper::class.simpleName
/**
 * This event name is where the zip lookup is queued to retry once user data can supply a zip.
 */
const val USER_DATA_AVAILABLE = "UserDataAvailable"
