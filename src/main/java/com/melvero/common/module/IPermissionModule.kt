/*
 * Contract for permission handling tied to activity lifecycle points; isThisPermissionResult lets
 * a caller tell whether a request code belongs to this module.
 */
package com.melvero.common.module

import android.app.Activity
import android.content.Context

interface IPermissionModule {
    fun onSplashActivityResume(context: Context)
    fun isThisPermissionResult(requestCode: Int): Boolean
    /**
     * As an Activity extension, this is callable only inside the scope of an implementing
     * instance.
     */
    fun Activity.onThisPermissionResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    )

    fun updateDataOnStart(context: Context)
    fun onCcmdActivityResume(context: Context)
    fun onCcmdActivityStart(context: Context)
}
