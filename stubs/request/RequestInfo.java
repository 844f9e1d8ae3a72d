// Stands in for the WebView request-inspector library (not served by the registries here): only the
// members the web page element calls, with the requests taken from WebViewClient's own callback.
package request;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * One request seen by RequestWebViewClient: its URL, method, headers, body and the URL's query
 * parameters.
 */
public class RequestInfo {
    private final RequestType type;
    private final String url;
    private final String method;
    private final String body;
    private final Map<String, String> headers;

    public RequestInfo(RequestType type, String url, String method, String body, Map<String, String> headers) {
        this.type = type;
        this.url = url;
        this.method = method;
        this.body = body == null ? "" : body;
        this.headers = headers == null ? new HashMap<String, String>() : headers;
    }

    public RequestType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The query parameters of the URL.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    /**
     * Posted requests are the ones to run natively; plain page loads go on in the WebView.
     */
    public boolean shouldIntercept() {
        return "POST".equalsIgnoreCase(method);
    }
}
