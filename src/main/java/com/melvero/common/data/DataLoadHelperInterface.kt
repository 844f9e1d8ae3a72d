/*
 * Contract for network data loading: supplies an auth-token helper, an HTTP-error flag, URL
 * building, and hooks that rewrite responses.
 */
package com.melvero.common.data

import com.melvero.common.network.AuthTokenHelperI

interface DataLoadHelperInterface {
    val authTokenHelper: AuthTokenHelperI
    val isHTTPErrorNeeded: Boolean
    fun standardizeResponse(loadData: MutableMap<String, Any?>, response: String): String
    fun manipulateResponse(actionName: String, data: MutableMap<String, Any?>): MutableMap<String, Any?>
    fun buildUrl(path: String): String
}
