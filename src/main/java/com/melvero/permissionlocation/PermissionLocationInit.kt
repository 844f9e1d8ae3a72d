package com.melvero.permissionlocation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import app.location.flow.LaunchDataStore
import app.location.flow.LocationFlow
import app.location.flow.LocationPermissionState
import app.location.flow.PageComponent
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IInitModule
import com.melvero.common.module.ILocationModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module
import com.melvero.permissionlocation.permission.LocationPermissionManager
import com.melvero.permissionlocation.permission.OnLocationPermissionResultHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Location module entry point. It supplies the action handler, startup init, permission result
 * routing and location queries by delegating to LocationPermissionManager, LocationPermissionState
 * and LocationFlow.
 */
class PermissionLocationInit : Module(), IPermissionModule, IActionHandlerModule,
    IInitModule, ILocationModule {

    private val TAG = "PermissionLocationInit"

    override fun getActionHandler(): IActionHandler = PermissionLocationActionHandler
    override fun hasActionHandler(): Boolean = true
    override fun hasInit(): Boolean = true

    /**
     * Runs on the IO dispatcher. Any exception is logged and swallowed. If the helper's
     * constructor throws, locationHelper stays unassigned and getCurrentLocation will throw
     * UninitializedPropertyAccessException.
     */
    override suspend fun init(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                // Constructing the helper already starts a one-time location request.
                locationHelper = UserLocationHelper()
                Log.e(TAG, "locationHelper initiated")
                EventManager.addEventTask("UpdateLocation", PageComponent())
                EventManager.addEventTask("WindowsFocusEvent", LaunchDataStore())
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Exception while initiating locationHelper $e")
            }
        }

    }

    override val isPermission = true
    override fun checkLocationPermissions(
        context: Context,
        requireBackground: Boolean,
        requirePrecise: Boolean
    ): Boolean =
        LocationPermissionManager.checkLocationPermissions(context, requireBackground, requirePrecise)

    override fun isThisPermissionResult(requestCode: Int): Boolean =
        LocationPermissionManager.isLocationPermissionResult(requestCode)

    /**
     * Declared as an Activity extension so the handler receives the activity as its first
     * argument.
     */
    override fun Activity.onThisPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) = OnLocationPermissionResultHandler.onLocationPermissionResult(
        this, requestCode, permissions, grantResults
    )

    override fun shouldShowRequestPermissionRationaleDefault(activity: Activity): Boolean =
        LocationFlow.shouldShowLocationRationale(activity)

    /**
     * Runs the default-location refresh before the settings sync.
     */
    override fun Context.onCcmdActivityStart() {
        LocationPermissionState.refreshIfDefaultLocation(this)
        LocationPermissionState.syncLocationSettings(this)
    }


    override fun Context.onSplashActivityResume() {
        LocationPermissionState.refreshLocationStatusWithDefaults(this)
    }

    override fun Context.onCcmdActivityResume() {
        LocationPermissionState.refreshLocationStatusWithDefaults(this)
        LocationPermissionState.updateAuthorizationState(this)
    }

    override fun Context.updateDataOnStart() {
        LocationPermissionState.syncPermissionStatus(this)
    }

    /**
     * Onboarding clears no location data here.
     */
    override fun clearDataOnOnboarding() {
    }

    /**
     * Logout clears no location data here, including mEnableLocationPromtShown.
     */
    override fun clearDataOnLogout() {
    }

    override fun checkAndRequestLocationPermission(
        activity: Activity,
        locationSettingsTurnedOffMessage: String,
        fallbackMessage: String?
    ) {
        LocationFlow.ensureLocation(
            activity, locationSettingsTurnedOffMessage, fallbackMessage
        )
    }

    /**
     * Unlike the Activity overload, the fallback message comes first and both messages are
     * nullable.
     */
    override fun checkAndRequestLocationPermission(
        fragment: Fragment,
        fallbackMessage: String?,
        locationSettingsTurnedOffMessage: String?
    ) =
        LocationFlow.ensureLocationForFragment(fragment, fallbackMessage, locationSettingsTurnedOffMessage)

    /**
     * Returns the string form of the manager's location result, not a Boolean.
     */
    override fun isLocation(context: Context): String =
        LocationPermissionManager.location(context).toString()

    override fun isLocationProviderEnabled(context: Context): Boolean =
        LocationPermissionManager.isLocationProviderEnabled(context)

    override fun isLocationSettingsEnabled(context: Context): Boolean =
        LocationPermissionManager.isLocationSettingsEnabled(context)

    override fun isLocationBackground(context: Context): Boolean =
        LocationPermissionManager.isLocationBackground(context)

    override fun isLocationPrecise(context: Context): Boolean =
        LocationPermissionManager.isLocationPrecise(context)

    override fun checkRequestedLocation(context: Context): Boolean =
        LocationPermissionState.isRequestedLocationGranted(context)


    override fun writeModuleVersion() {
        writeModuleVersion("CCMDLocation", "2.1.1")
    }

    /**
     * Requires init to have assigned locationHelper first.
     */
    override fun getCurrentLocation() {
        locationHelper.getCurrentLocation()
    }


    companion object {
        /**
         * Assigned only in init, on the IO dispatcher.
         */
        lateinit var locationHelper: UserLocationHelper
        /**
         * Process-wide flag that nothing in this class resets.
         */
        var mEnableLocationPromtShown: Boolean = false
    }
}
