/*
 * Holds one outgoing call as mutable state that callers or subclasses fill in and the sending code
 * reads back through the getters. Every static URL builder goes through join, which takes a base
 * URL from ConfigManager by key and attaches the path with exactly one slash between them. The
 * JSON body is created either lazily by prepare or eagerly by setEmptyBody, and it must exist
 * before fields are put into it.
 */
package requests;

import android.net.Uri;

import app.action2.ConfigManager;
import app.action2.JsonData;

import com.melvero.common.network.BaseHttpRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the content server, the member API or a URL from the content: method, URL, query
 * params, JSON body, headers and the auth type SessionManager picks the credentials by. The static
 * builders put a path on the base URL of the active config (config.xml, ccmd_<config>_<param>):
 * apiUrl for the member API, serviceUrl for the card and payment services, programUrl for the
 * program (programid/NA) services, baseUrl for the payment card set-up and contentUrl for the
 * project content. A path that is already a full URL is kept as it is.
 */
public class HttpRequest extends BaseHttpRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Thirty seconds, in the milliseconds unit that setTimeout also takes.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private final HttpMethod method;
    private String url;
    private String authType;
    /**
     * Insertion order keeps query parameters in the order they were added. Adding a key again
     * replaces its value but keeps its first position.
     */
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, String> postParams = new HashMap<>();
    private JsonData body;
    private boolean httpErrorNeeded;
    private String responseFormat = "json";
    private int timeout = DEFAULT_TIMEOUT_MS;

    public HttpRequest(HttpMethod method) {
        this.method = method;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** The auth type ("apiAuthType", "memberAuthType", ...); null sends no credentials. */
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    /**
     * Returns the value set by setAuthType.
     */
    public String getPath() {
        return authType;
    }

    public void addQueryParam(String key, String value) {
        queryParams.put(key, value);
    }

    /**
     * addParam and addParameter both write the same query map as addQueryParam.
     */
    public void addParam(String key, String value) {
        addQueryParam(key, value);
    }

    public void addParameter(String key, String value) {
        addQueryParam(key, value);
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    /** Form fields; the app's calls send JSON bodies, so this stays empty. */
    public Map<String, String> getPostParams() {
        return postParams;
    }

    /** The JSON body, created empty on first use, for callers that add fields to it. */
    public JsonData getParams() {
        prepare();
        return body;
    }

    public void setBody(JsonData body) {
        this.body = body;
    }

    public void setBody(String body) {
        // Wraps the text in a new JsonData and replaces any body set before.
        this.body = new JsonData(body);
    }

    public JsonData getBody() {
        return body;
    }

    /**
     * Replaces any existing body, unlike prepare, which keeps a body that is already set.
     */
    public void setEmptyBody() {
        this.body = new JsonData();
    }

    /** Makes sure the request has a body (an empty JSON object if none was set). */
    public void prepare() {
        // Only a missing body is created here, so fields already added survive repeated calls.
        if (body == null) {
            body = new JsonData();
        }
    }

    public void setHttpErrorNeeded() {
        this.httpErrorNeeded = true;
    }

    /** True when an HTTP error response is to be returned to the caller rather than null. */
    public boolean shouldHandleErrors() {
        return httpErrorNeeded;
    }

    public void setResponseFormat(String responseFormat) {
        this.responseFormat = responseFormat;
    }

    public String getResponseFormat() {
        return responseFormat;
    }

    public void setTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
    }

    public int getTimeout() {
        return timeout;
    }

    public Object getTag() {
        return null;
    }

    /**
     * Both TTL getters return zero here, and subclasses can override them.
     */
    public long getTtlSeconds() {
        return 0L;
    }

    public long getSoftTtlSeconds() {
        return 0L;
    }

    public String getSummary() {
        // Fuller than toString: the query map and body are added only when present, so a GET with
        // neither prints just the method and URL.
        return method + " " + url + (queryParams.isEmpty() ? "" : " " + queryParams) + (body == null ? "" : " " + body);
    }

    @Override
    public String toString() {
        return method + " " + url;
    }

    /**
     * Example with a configured base of "B/": path "members" and path "/members" both give
     * "B/members". The trailing slash is cut, and one is added only when the path lacks it.
     */
    private static String join(String baseParam, String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = ConfigManager.getConfigValue(baseParam);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return path.startsWith("/") ? base + path : base + "/" + path;
    }

    public static String buildUrl(String path) {
        return join("apiUrl", path);
    }

    public static String apiUrl(String path) {
        return join("apiUrl", path);
    }

    public static String buildApiUrl(String path) {
        return join("apiUrl", path);
    }

    /** The path's segments are URL-encoded, for paths that carry an email, a phone or a code. */
    public static String buildEncodedUrl(String path) {
        return join("apiUrl", Uri.encode(path, "/"));
    }

    public static String buildServiceUrl(String path) {
        return join("serviceUrl", path);
    }

    public static String serviceUrl(String path) {
        return join("serviceUrl", path);
    }

    public static String getEndpointUrl(String path) {
        return join("serviceUrl", path);
    }

    public static String buildPaymentUrl(String path) {
        return join("serviceUrl", path);
    }

    public static String buildAltUrl(String path) {
        return join("serviceUrl", path);
    }

    public static String buildRetailerUrl(String path) {
        return join("programUrl", path);
    }

    public static String promotionUrl(String path) {
        return join("programUrl", path);
    }

    public static String buildRootPath(String path) {
        return join("baseUrl", path);
    }

    /**
     * Returns the configured value itself, with no path joined.
     */
    public static String buildContentUrl() {
        return ConfigManager.getConfigValue("contentUrl");
    }
}
