// Stands in for the WebView request-inspector library (not served by the registries here): only the
// members the web page element calls, with the requests taken from WebViewClient's own callback.
package request;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that hands every resource request to interceptRequest as a RequestInfo.
 */
public class RequestWebViewClient extends WebViewClient {

    public RequestWebViewClient(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        RequestType type = request.isForMainFrame() ? RequestType.HTML : RequestType.FETCH;
        // Body is always empty here and type only HTML or FETCH; the real library captures bodies
        // and XHR or form types through injected JavaScript.
        RequestInfo info = new RequestInfo(type, request.getUrl().toString(), request.getMethod(), "", request.getRequestHeaders());
        return interceptRequest(view, info);
    }

    /**
     * Returns the response to use, or null to let the WebView load the request itself.
     */
    public WebResourceResponse interceptRequest(WebView view, RequestInfo info) {
        return null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
