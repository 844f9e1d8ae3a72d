/*
 * Routes location work to the first onboarding module from ModuleLoader that implements
 * ILocationModule, searching again on every call. When no such module is found, requests do
 * nothing and queries return false or "0". It also handles WebView geolocation prompts: if the
 * stored permission status is "true" the prompt is granted at once, otherwise a callback task
 * waits on the "LocationPermissionAvailable" event while a permission request starts with messages
 * from the DataStore settings. The remaining helpers read location state from DataStore or queue
 * tasks under named EventManager events.
 */
package app.location

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.GeolocationPermissions
import androidx.fragment.app.Fragment
import app.action2.DataStore
import app.action2.JsonData
import app.bridge.ModuleLoader
import com.melvero.common.event.EventManager
import com.melvero.common.module.ILocationModule

object LocationManager2 {

    /**
     * Requests location permission from a Fragment without a rationale message.
     * @param locationSettingsTurnedOffMessage Message to show in Location Settings dialog
     */
    @JvmStatic
    fun Fragment.requestLocationPermission(
        locationSettingsTurnedOffMessage: String,
    ) {
        // Omits the rationale, so the null default of the overload below is used.
        requestLocationPermissionWithRationale(
            locationSettingsTurnedOffMessage = locationSettingsTurnedOffMessage,
        )
    }

    @JvmStatic
    fun Fragment.requestLocationPermissionWithRationale(
        locationSettingsTurnedOffMessage: String,
        rationale: String? = null,
    ) {
        // When no module implements ILocationModule, the safe call skips the request without any
        // result.
        getLocationModule()?.checkAndRequestLocationPermission(
            this,
            locationSettingsTurnedOffMessage,
            rationale
        )
    }

    @JvmStatic
    fun isLocationAvailable(context: Context): Boolean =
        getLocationModule()?.checkRequestedLocation(context) ?: false

    @JvmStatic
    fun fetchCurrentLocation() {
        getLocationModule()?.getCurrentLocation()
    }


    /**
     * Returns the first match in loader order. The search is not cached, and each miss logs an
     * error.
     */
    private fun getLocationModule(): ILocationModule? {
        ModuleLoader.getOnboardingModules().forEach { module ->
            if (module is ILocationModule) return module
        }
        Log.e("CoreLocationManager", "getCurrentLocation() requested but ILocationModule was not implemented by any library")
        return null
    }

    @JvmStatic
    fun getLocation(mContext: android.content.Context): String {
        // Yields the string "0" when no module is available.
        return getLocationModule()?.isLocation(mContext) ?: "0"
    }

    @JvmStatic
    fun isLocationPrecise(mContext: android.content.Context): Boolean {
        return getLocationModule()?.isLocationPrecise(mContext) ?: false
    }


    @JvmStatic
    fun isLocationSettingsEnabled(mContext: android.content.Context): Boolean {
        return getLocationModule()?.isLocationSettingsEnabled(mContext) ?: false
    }

    @JvmStatic
    fun Activity.onGeolocationPermissionRequest(origin: String, callback: GeolocationPermissions.Callback) {
        val systemData = DataStore.getInstance().getSystemData()
        val permissionStatus = systemData.getStringOrEmpty("locationPermissionStatus")

        // The comparison ignores case, so "TRUE" also grants; any other value, including an empty
        // one, takes the request path.
        if ("true".equals(permissionStatus, ignoreCase = true)) {
            // Permission already granted, invoke the callback immediately
            callback.invoke(origin, true, false)
        } else {
            // The task is queued before the request starts, so it is already waiting when the
            // permission event is posted.
            val task = GeolocationCallbackTask(origin, callback)
            EventManager.addEventTask("LocationPermissionAvailable", task)

            // May be null when SettingsData is absent; it is then passed on as a null rationale.
            val alreadyGrantedMessage = DataStore.getInstance().getData("SettingsData")
                ?.getStringOrEmpty("locationsAccessAlreadyGrantedMessage")
            // The fallback text is used only when this chain yields null, for example when
            // SettingsData is missing.
            val turnedOffMessage = DataStore.getInstance().getData("SettingsData")
                ?.getStringOrEmpty("locationSettingsTurnedOffMessage")
                ?: "Please turn on your locations"
            requestLocationPermissionFromActivity(
                turnedOffMessage,
                alreadyGrantedMessage
            )
        }
    }

    fun Activity.requestLocationPermissionFromActivity(
        locationSettingsTurnedOffMessage: String,
        permissionAllowedRationale: String?
    ) {
        getLocationModule()?.checkAndRequestLocationPermission(
            this,
            locationSettingsTurnedOffMessage,
            permissionAllowedRationale
        )
    }

    fun hasCurrentLocation(): Boolean {
        val loc = DataStore.getInstance().getData("CurrentLocation")
        // Only the presence of both keys is checked, not their values.
        return loc != null && loc.hasKey("latitude") && loc.hasKey("longitude")
    }

    fun hasLocationPermissionStatus(): Boolean {
        val status = DataStore.getInstance().getSystemData().getStringOrEmpty("locationPermissionStatus")
        // Any non-empty status counts, including "false".
        return !status.isEmpty()
    }

    /**
     * Returns false for a null activity or when no module is found.
     */
    fun shouldShowPermissionRationale(activity: Activity?): Boolean =
        activity?.let { getLocationModule()?.shouldShowRequestPermissionRationaleDefault(it) } ?: false

    fun shouldUpdateCurrentLocation(): Boolean {
        return DataStore.getInstance().getSystemData()
            .getBoolean("SHOULD_UPDATE_CURRENT_LOCATION", false)
    }

    fun postCurrentLocationEvent(actionData: JsonData) {
        // Each post method only queues a task under an event name; the task runs when EventManager
        // fires that event.
        EventManager.addEventTask(
            "CurrentLocationAvailable", LocationAvailableTask(actionData))
    }

    fun postLocationPermissionEvent(actionData: JsonData) {
        // Uses the same event name as the geolocation callback task, so both kinds of task wait on
        // one event.
        EventManager.addEventTask(
            "LocationPermissionAvailable", LocationAvailableTask(actionData))
    }

    fun postLocationRationaleEvent(actionData: JsonData) {
        EventManager.addEventTask(
            "LocationRationale", LocationRationaleTask(actionData))
    }

    fun postLocationWaitEvent(actionData: JsonData) {
        EventManager.addEventTask(
            "LocationWait", LocationWaitTask(actionData))
    }
}
