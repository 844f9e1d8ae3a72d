/*
 * Contract for an external sign-in: enabled check, logout, token refresh, setup from a Uri, and
 * handling of the first screen's deep link.
 */
package com.melvero.common.module

import android.content.Context
import android.net.Uri

interface IExternalAuthModule {
    fun logoutExternalAuth(context: Context)
    fun isExternalAuthEnabled() : Boolean
    fun initAuth0PPP(initUri: Uri)
    fun onRenderFirstScreen(deepLinkUri: Uri,forceUpdate : Boolean): Boolean
    fun refreshExternalAuthToken(): Boolean
}
