/*
 * Produces the page as one HTML string.
 */
package app.ralrero

import android.text.TextUtils
import com.quaridor.ccmd.data.tools.ContentUtils

/**
 * Builds the ACH enrollment page: a form that posts the member's email to the enrollment URL of
 * the active config and submits itself once loaded.
 */
object ZiplineFormBuilder {

    @JvmStatic
    fun buildHtml(): String {
        // htmlEncode escapes characters such as &, < and > and double quotes, so a value
        // containing a quote stays inside its attribute; a null resolve becomes an empty string.
        val url = TextUtils.htmlEncode(ContentUtils.resolve("|~ CurrentAppConfig.zipLineEnrollUserUrl ~|") ?: "")
        val email = TextUtils.htmlEncode(ContentUtils.resolve("|~ UserData.emailAddress ~|") ?: "")
        // The body's onload submits the first form as soon as the page loads, with no user action.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>" +
            "<body onload=\"document.forms[0].submit()\">" +
            "<form method=\"post\" action=\"" + url + "\">" +
            "<input type=\"hidden\" name=\"Email\" value=\"" + email + "\"/>" +
            "</form></body></html>"
    }
}
