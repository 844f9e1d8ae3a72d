/*
 * Contract for checking, requesting and explaining the background location permission; the request
 * takes a request code from the caller.
 */
package com.melvero.common.module

import android.app.Activity
import android.content.Context

interface IBackgroundLocationModule {
    fun checkBackgroundLocationPermission(context: Context): Boolean
    fun requestBackgroundLocationPermission(activity: Activity, requestCode: Int)
    fun shouldShowBackgroundLocationPermissionRationale(activity: Activity): Boolean
    fun backgroundLocationPermissionGranted(permissions: Map<String, Int>): Boolean
    fun backgroundLocationPermissionToString(): String
}
