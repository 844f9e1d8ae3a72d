/*
 * Replays one page request through OkHttp and returns the response body as unwrapped base64. Query
 * params from the map are set on the URL and headers on the request, and any method other than GET
 * gets a body. The call is synchronous, and every failure becomes a null result.
 */
package proxy;

import android.util.Base64;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs a request a web page made to a .php script natively and returns the page it answers, base64
 * encoded for WebView.loadData.
 */
public class PhpProxy {
    /**
     * One client serves all instances, so connections and thread pools are shared between calls.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns null when the request fails.
     */
    public String execute(String url, String method, String body, Map<String, String> headers, Map<String, String> params) {
        try {
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // setQueryParameter replaces a same-named parameter already in the URL rather than
                // adding a second one.
                urlBuilder.setQueryParameter(param.getKey(), param.getValue());
            }
            Request.Builder builder = new Request.Builder().url(urlBuilder.build());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            if ("GET".equalsIgnoreCase(method)) {
                builder.get();
            } else {
                // The map lookup is exact, so a header stored as "content-type" falls back to the
                // form default.
                String contentType = headers.get("Content-Type");
                MediaType mediaType = MediaType.parse(contentType != null ? contentType : "application/x-www-form-urlencoded");
                builder.method(method.toUpperCase(), RequestBody.create(body == null ? "" : body, mediaType));
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                // The body is read whatever the status code, so an error page is encoded and
                // returned like any other page.
                byte[] page = response.body() != null ? response.body().bytes() : new byte[0];
                return Base64.encodeToString(page, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            // Covers an unparsable URL, a failed call and null maps alike.
            return null;
        }
    }
}
