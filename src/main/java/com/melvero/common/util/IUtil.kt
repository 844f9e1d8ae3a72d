/*
 * Contract through which shared code reaches app-level services: debug and config state, the
 * progress bar, HTTP requests, data loading, actions and popups, onboarding and logout, string
 * resources, context and activity, and system settings screens.
 */
package com.melvero.common.util

import android.app.Activity
import android.content.Context
import android.net.Uri

import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.exception.InvalidActionException
import com.melvero.common.module.IBackgroundLocationModule

interface IUtil {
    val isDebugging: Boolean
    fun logFirebase(info: String)
    val currentConfigData: Map<String, Any?>
    fun hideProgressBar()
    fun showProgressBar()
    fun triggerHttpRequest(
        url: String,
        queryParams: HashMap<String, String>,
        postParams: Map<String, Any?>,
        headers: HashMap<String, String>,
        responseFormat: String
    ): Map<String, Any?>

    /**
     * Takes an InvalidActionException, the wrapper CommonUtility builds around errors it catches.
     */
    fun reportFirebaseException(e: InvalidActionException)
    fun getAppPageItemsData(key: String): Map<String, Any?>
    fun getStateAbbreviation(zipcode: String): String?
    val isUserLoggedIn: Boolean
    /**
     * Returns Unit, so any loaded result has to reach the caller through dataLoadHelper.
     */
    fun loadData(
        id: String,
        params: Map<String, Any?>,
        dataLoadHelper: DataLoadHelperInterface
    )

    fun handleSystemPopup(actionData: Map<String, Any?>): Boolean
    /**
     * inputData defaults to null when a caller passes only the action map.
     */
    fun executeAction(action: Map<String, Any?>, inputData: Map<String, Any?>? = null)
    fun onExternalOnboarding()
    fun onSuccessOfExternalOnboarding()
    fun logout()
    fun getString(resourceName: String): String?
    val backgroundLocationI: IBackgroundLocationModule
    val applicationContext: Context
    val activity: Activity
    val deeplinkUri: Uri
    fun openAppSettings()
    fun openNotificationSettings()
    fun openDeviceLocationSettings()
}
