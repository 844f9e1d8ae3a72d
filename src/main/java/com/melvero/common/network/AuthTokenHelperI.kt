/*
 * Contract for attaching, renewing and validating auth tokens, each keyed by an auth type.
 */
package com.melvero.common.network

interface AuthTokenHelperI {
    fun addAuthToken(request: BaseHttpRequest, authToken: String, authType: String): BaseHttpRequest
    fun getNewAuthToken(authType: String): String
    fun isTokenValid(authType: String, token: String): Boolean
}
