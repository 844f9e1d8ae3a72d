/*
 * Connects location and permission features to the app's module system, mostly by forwarding each
 * interface call to an extension function from the permission package. init runs on the IO
 * dispatcher, builds the shared UserLocationHelper kept in the companion, and registers the
 * "UpdateLocation" and "WindowsFocusEvent" event tasks with EventManager. The activity start and
 * resume hooks and updateDataOnStart refresh location and permission state. getCurrentLocation
 * reads the lateinit helper, so it needs init to have finished first.
 */
package com.melvero.permissionlocation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import app.location.flow.*
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IInitModule
import com.melvero.common.module.ILocationModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module
import com.melvero.permissionlocation.permission.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PermissionLocationInit : Module(), IPermissionModule, IActionHandlerModule,
    IInitModule, ILocationModule {

    private val TAG = "PermissionLocationInit"

    override fun getActionHandler(): IActionHandler = PermissionLocationActionHandler
    override fun hasActionHandler(): Boolean = true
    override fun hasInit(): Boolean = true

    /**
     * Any exception from building the helper is logged and swallowed, so init still returns
     * normally. In that case locationHelper stays unset and a later getCurrentLocation throws
     * UninitializedPropertyAccessException.
     */
    override suspend fun init(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                locationHelper = UserLocationHelper()
                Log.e(TAG, "locationHelper initiated")
                // These registrations come after the helper assignment, so if the constructor
                // throws, neither task is registered.
                EventManager.addEventTask("UpdateLocation", UpdateLocationTask())
                EventManager.addEventTask("WindowsFocusEvent", WindowFocusTask())
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Exception while initiating locationHelper $e")
            }
        }

    }

    override fun isPermission() = true
    override fun checkLocationPermissions(
        context: Context,
        requireBackground: Boolean,
        requirePrecise: Boolean
    ): Boolean =
        context.checkLocationPermissions(requireBackground, requirePrecise)

    override fun isThisPermissionResult(requestCode: Int): Boolean =
        isLocationPermissionResult(requestCode)

    /**
     * This is an Activity receiver extension, so callers need the module in scope. The call
     * forwards the result unchanged to onLocationPermissionResult.
     */
    override fun Activity.onThisPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) = this.onLocationPermissionResult(requestCode, permissions, grantResults
    )

    override fun shouldShowRequestPermissionRationaleDefault(activity: Activity): Boolean =
        shouldShowLocationRationale(activity)

    /**
     * On start, the default location is refreshed before the location settings are synced.
     */
    override fun onCcmdActivityStart(context: Context) {
        context.refreshIfDefaultLocation()
        context.syncLocationSettings()
    }


    override fun onSplashActivityResume(context: Context) {
        context.refreshLocationStatus()
    }

    /**
     * On resume, the location status is refreshed first and the authorization state is updated
     * after it.
     */
    override fun onCcmdActivityResume(context: Context) {
        context.refreshLocationStatus()
        context.updateAuthorizationState()
    }

    override fun updateDataOnStart(context: Context) {
        context.syncPermissionStatus()
    }

    /**
     * Nothing is cleared here or on logout, so both companion fields keep their values across
     * users.
     */
    override fun clearDataOnOnboarding() {
    }

    override fun clearDataOnLogout() {
    }

    override fun checkAndRequestLocationPermission(
        activity: Activity,
        locationSettingsTurnedOffMessage: String,
        fallbackMessage: String?
    ) {
        activity.ensureLocation(locationSettingsTurnedOffMessage, fallbackMessage
        )
    }

    /**
     * Unlike the Activity overload, the fallback message comes first.
     */
    override fun checkAndRequestLocationPermission(
        fragment: Fragment,
        fallbackMessage: String,
        locationSettingsTurnedOffMessage: String?
    ) =
        fragment.ensureLocationForFragment(fallbackMessage, locationSettingsTurnedOffMessage)

    /**
     * Returns the string form of whatever location() yields, not a Boolean, despite the "is"
     * prefix.
     */
    override fun isLocation(context: Context): String =
        context.location().toString()

    override fun isLocationProviderEnabled(context: Context): Boolean =
        context.isLocationProviderEnabled()

    override fun isLocationSettingsEnabled(context: Context): Boolean =
        context.isLocationSettingsEnabled()

    override fun isLocationBackground(context: Context): Boolean =
        context.isLocationBackground()

    override fun isLocationPrecise(context: Context): Boolean =
        context.isLocationPrecise()

    override fun checkRequestedLocation(context: Context): Boolean =
        context.isRequestedLocationGranted()


    override fun writeModuleVersion() {
        writeModuleVersion("CCMDLocation", "2.1.1")
    }

    /**
     * Throws UninitializedPropertyAccessException if init never assigned locationHelper.
     */
    override fun getCurrentLocation() {
        locationHelper.getCurrentLocation()
    }


    /**
     * These fields are shared process-wide and exist outside any one module instance.
     * mEnableLocationPromtShown starts false, and nothing here resets it.
     */
    companion object {
        lateinit var locationHelper: UserLocationHelper
        var mEnableLocationPromtShown: Boolean = false
    }
}
