/*
 * Contract for location permission and settings checks; requests come in Activity and Fragment
 * forms, and the checks take a Context.
 */
package com.melvero.common.module

import android.app.Activity
import android.content.Context

import androidx.fragment.app.Fragment

interface ILocationModule {
    /**
     * Leaving out precisePermission passes null to the implementation.
     */
    fun checkAndRequestLocationPermission(
        activity: Activity,
        backgroundPermission: String,
        precisePermission: String? = null
    )

    fun checkAndRequestLocationPermission(
        fragment: Fragment,
        backgroundPermission: String,
        precisePermission: String? = null
    )

    fun isLocation(context: Context): String?
    fun checkRequestedLocation(context: Context): Boolean
    fun isLocationSettingsEnabled(context: Context): Boolean
    /**
     * With no flags, only the background permission is required and the precise one is not;
     * callers pass the flags to change this.
     */
    fun checkLocationPermissions(
        context: Context,
        requireBackground: Boolean = true,
        requirePrecise: Boolean = false
    ): Boolean

    fun isLocationProviderEnabled(context: Context): Boolean
    fun getCurrentLocation()
    fun shouldShowRequestPermissionRationaleDefault(activity: Activity): Boolean
    fun isLocationBackground(context: Context): Boolean
    fun isLocationPrecise(context: Context): Boolean
}
