/*
 * A ZipLine response that is not valid JSON is passed on as an empty string.
 */
package app.ralrero

import app.action2.JsonData
import com.melvero.common.data.DataLoadHelperInterface
import com.melvero.common.network.AuthTokenHelperI

/**
 * Load helper for the ZipLine API: Basic auth through ZipLineAuthTokenHelper, HTTP error bodies
 * kept, and the response passed on as parsed JSON.
 */
class ZiplineResponseHandler : DataLoadHelperInterface {
    override val authTokenHelper: AuthTokenHelperI = ZipLineAuthTokenHelper()

    /**
     * True means that bodies of HTTP error responses reach the response handling instead of being
     * dropped.
     */
    override val isHTTPErrorNeeded: Boolean = true

    override fun standardizeResponse(loadData: MutableMap<String, Any?>, response: String): String {
        val jsonData = JsonData(response)
        // An empty parse, such as from a non-JSON body, gives ""; otherwise the parsed JSON is
        // serialized again.
        return if (jsonData.isEmpty()) "" else jsonData.toString()
    }

    /**
     * The response map is returned as it came in.
     */
    override fun manipulateResponse(actionName: String, data: MutableMap<String, Any?>): MutableMap<String, Any?> = data

    /**
     * The api-action url is already resolved, and its ZipLine host comes from the definition itself.
     */
    override fun buildUrl(path: String): String = path
}
