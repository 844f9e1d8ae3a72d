/*
 * Shows a configurable web page inside a WebView and links it to the app's data store and action
 * system. The constructor reads the third-party cookie flag, and buildView creates and configures
 * the WebView, attaching a web client, a chrome client and a JavaScript bridge exposed as
 * "Android". render chooses what to load: a URL from the binding, a data-store value or the
 * component's value. Plain http targets open outside the app, and text that is not a URL is loaded
 * as base64 HTML. Intercepted .php requests are held in pendingHtml until the current page
 * finishes. Pages post messages back, which become either Custom Tab launches or CALLBACK actions.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.quaridor.rocketrewards.R;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.account2.DeepLinkHandler;
import app.action.ActionDispatcher;
import app.action.ViewHelper;
import app.action2.ConfigManager;
import app.action2.DataStore;
import app.action2.JsonData;
import app.location.LocationManager2;
import proxy.PhpProxy;
import request.RequestInfo;
import request.RequestWebViewClient;

public class WebPageComponent extends PageComponent {

    /**
     * Set only in buildView, so render and the web client's onPageFinished depend on buildView
     * having run first.
     */
    private WebView webView;
    /**
     * Actions fired when a web page posts a message through JsBridge; getActionList returns them
     * for the event name CALLBACK.
     */
    public List callBackActions;
    private boolean thirdPartyCookiesEnabled = false;
    /**
     * Written by interceptRequest with the proxied .php response and read and cleared by
     * onPageFinished, which loads it as base64 HTML.
     */
    public String pendingHtml = null;

    public WebPageComponent(JsonData data, PageComponent parent) {
        super(data, parent);
        readSettings(data);
    }

    private void readSettings(JsonData data) {
        thirdPartyCookiesEnabled = data.getBoolean("enableThirdPartyCookies", false);
    }

    /**
     * Opens the URL in a Custom Tab with the page title shown and a URL bar that hides on scroll,
     * outside this WebView.
     */
    private void openInCustomTab(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(true);
        builder.setUrlBarHidingEnabled(true);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setPackage("com.android.chrome");
        // NO_HISTORY keeps the tab out of the back stack once the user leaves it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // NEW_TASK is needed because launchUrl is given the application context rather than an
        // Activity.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customTabsIntent.launchUrl(this.getActivity().getApplicationContext(), Uri.parse(url));
    }

    @Override
    public View buildView(final CcmdActivity activity, JsonData data) {
        this.setActivity(activity);


            this.webView = new WebView(activity);
            // The swipe handler wraps the WebView, and its getView is what buildView returns as
            // this component's view.
            this.viewHolder = new SwipeTouchHandler(this.webView, this);

            this.webView.getSettings().setJavaScriptEnabled(true);
            // LOAD_NO_CACHE makes every load go to the network, so bound pages always show current
            // content.
            this.webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
            this.webView.getSettings().setDatabaseEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.getSettings().setGeolocationEnabled(true);
            this.webView.setWebViewClient(new CcmdWebViewClient(activity, this.webView));
            this.webView.setWebChromeClient(new CcmdChromeClient(activity));

        // Third-party cookies are accepted only when the page data sets enableThirdPartyCookies;
        // otherwise the CookieManager setting is left alone.
        if (thirdPartyCookiesEnabled) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

            this.webView.getSettings().setGeolocationDatabasePath(activity.getFilesDir().getPath());
            this.webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width');");
            final JsBridge jsBridge = new JsBridge(activity, this);
            // The name "Android" must match the injected script in onPageStarted, which calls
            // Android.receiveMessage.
            this.webView.addJavascriptInterface(jsBridge, "Android");


            this.webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The back key navigates back through the web history while possible
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        WebView webView = (WebView) v;

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                    return true;
                                }
                                // Back with no web history, or any other key, returns false so the
                                // activity handles the event.
                                break;
                        }
                    }
                    return false;
                }
            });
            this.dispatchUpdate(data);
        return this.viewHolder.getView();
    }

    @Override
    public void render() {
        // Stays empty unless the binding or value supplies text; an empty target loads nothing.
        String target = "";

        if (TextUtils.isEmpty(this.getBinding()) == false) {
            try {
                URL url = new URL(this.getBinding());
                target = this.getBinding();
            } catch (MalformedURLException e) {
                String pathString = ViewHelper.replaceIndexedPaths(this.getPathPrefix(), this.getBinding());
                // If the resolved path holds an empty string, target stays empty and the WebView
                // is left unchanged.
                if (TextUtils.isEmpty(DataStore.getInstance().getString(pathString)) == false) {
                    target = DataStore.getInstance().getString(pathString);
                }
            }
        } else {
            if (TextUtils.isEmpty(this.value) == false) {
                target = this.value;
            }
        }

        if (TextUtils.isEmpty(target) == false) {
            try {

                // Plain http targets leave this page: handleBack runs first, then ACTION_VIEW
                // hands the URL to another app, so only https and other schemes load in place.
                if (target.startsWith("http://")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                    this.getActivity().handleBack(null);
                    this.getActivity().startActivity(i);
                    return;
                }

                URL url = new URL(target);
                this.webView.loadUrl(url.toString());
            } catch (MalformedURLException e) {
                // Any target with no scheme known to java.net.URL is treated as base64-encoded
                // HTML and loaded directly.
                this.webView.loadData(target, "text/html", "base64");
            }
        }
    }

    @Override
    protected void readActions(JsonData data) {
        super.readActions(data);
        this.callBackActions = new ArrayList();

        if (data.hasKey("callBackActions")) {
            if (data.isArray("callBackActions")) {
                this.callBackActions = data.getList("callBackActions");
            }
        }
    }

    @Override
    public List getActionList(String name) {
        // The match ignores case, so "callback" and "CALLBACK" both return callBackActions.
        switch(name.toUpperCase()) {
            case "CALLBACK":
                return this.callBackActions;
            default:
                return super.getActionList(name);
        }
    }

    public class CcmdChromeClient extends WebChromeClient
    {
        private CcmdActivity activity;

        public CcmdChromeClient(CcmdActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The page's location permission is decided by LocationManager2, which receives the
            // origin and the callback that answers the WebView.
            LocationManager2.onGeolocationPermissionRequest(this.activity, origin, callback);
        }
    }

    public class CcmdWebViewClient extends RequestWebViewClient {
        private Context context;
        private ProgressDialog loadingDialog;
        private String schemeName;

        public CcmdWebViewClient(Activity activity, WebView webView) {
            super(webView);
            this.context = activity;
            // The deep-link prefix comes from configuration; when it is empty, handleCustomScheme
            // never overrides a load.
            this.schemeName = ConfigManager.getConfigValue("ccmdScheme");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Both shouldOverrideUrlLoading overloads go through handleCustomScheme, so old and
            // new WebView callbacks act the same; returning false lets the WebView load the URL
            // itself.
            return this.handleCustomScheme(Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleCustomScheme(request.getUrl());
        }

        private boolean handleCustomScheme(Uri uri) {
            if (      uri != null &&
                    TextUtils.isEmpty(this.schemeName) == false &&
                      uri.toString().length() >= this.schemeName.length()) {
                if (TextUtils.substring(uri.toString(), 0 , this.schemeName.length()).equals(this.schemeName)) {
                    DeepLinkHandler.getInstance().handleDeepLink(WebPageComponent.this.getActivity(), "", uri, null);
                    return true;
                }
                // This check sits inside the same guard, so Play Store links are diverted to an
                // external app only when a scheme name is configured.
                if ((uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) && uri.getHost().equalsIgnoreCase("play.google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    WebPageComponent.this.getActivity().startActivity(intent);
                    return true;
                }
            }
            return false;
        }

        @Override
        public WebResourceResponse interceptRequest(WebView view, RequestInfo info)  {
            // Only .php URLs that RequestInfo marks for interception are proxied. The WebView gets
            // an empty HTML response at once, and the proxy result waits in pendingHtml. All other
            // requests go to the parent client.
            if (info.getUrl().endsWith(".php")) {
                if (info.shouldIntercept()) {
                    PhpProxy phpProxy = new PhpProxy();

                    WebPageComponent.this.pendingHtml = phpProxy.execute(info.getUrl(), info.getMethod(), info.getBody().toString(), info.getHeaders(), info.getParams());
                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("".getBytes()));
                }
            }


            return super.interceptRequest(view, info);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clearing the field as well as dismissing lets onPageStarted create a new dialog on
            // the next load.
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
                this.loadingDialog = null;
            }
            if (WebPageComponent.this.pendingHtml != null) {
                WebPageComponent.this.webView.loadData(WebPageComponent.this.pendingHtml , "text/html", "base64");
                // Clearing pendingHtml after loadData stops the finish of that load from loading
                // the same HTML again.
                WebPageComponent.this.pendingHtml = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Forwards postMessage events reaching the parent window, only from the page's own
            // origin, to JsBridge.receiveMessage as JSON strings.
            String javascriptCall = "javascript:(function() {window.parent.addEventListener ('message', function(event) { if (event.origin === window.location.origin) Android.receiveMessage(JSON.stringify(event.data));});})()";
            super.onPageStarted(view, url, favicon);

            // Nothing is injected and no dialog is shown while the activity is finishing, since
            // its window is going away.
            if (((Activity) this.context).isFinishing() == false) {
                view.loadUrl(javascriptCall);
                // A new dialog is created only when none is showing, so redirects that start
                // several pages in a row stack no dialogs.
                if (this.loadingDialog == null || this.loadingDialog.isShowing() == false) {
                    this.loadingDialog = ProgressDialog.show(this.context, "", this.context.getResources().getString(R.string.web_element_loading));
                }
            }
        }
    }

    public class JsBridge {
        private Context context;
        private PageComponent owner;

        public JsBridge(Context context, PageComponent owner) {
            this.context = context;
            this.owner = owner;
        }

        @JavascriptInterface
        public void receiveMessage(final String message) {
            try {
                JSONObject jsonObj = new JSONObject(message);
                if (jsonObj.get("EventName").toString().equalsIgnoreCase("onBrowserLaunch") && TextUtils.isEmpty(jsonObj.get("url").toString()) == false) {
                    WebPageComponent.this.openInCustomTab(jsonObj.get("url").toString());
                } else {
                    // All double quotes are removed, so {"a":1} is stored as {a:1} under "message"
                    // in WebCallBackData before the CALLBACK actions run.
                    String sendMessage = message.replace("\"", "");
                    JsonData callbackData = new JsonData();
                    callbackData.putString("message", sendMessage);
                    DataStore.getInstance().putWithStoredMode("WebCallBackData", callbackData);
                    ActionDispatcher.handleEvent(this.owner, "CALLBACK", WebPageComponent.this.getActivity(), WebPageComponent.this.viewHolder.getView());
                }
            } catch (JSONException e) {
                // Text that is not valid JSON, or lacks the expected keys, is stored and
                // dispatched exactly like an ordinary callback message.
                String sendMessage = message.replace("\"", "");
                JsonData callbackData = new JsonData();
                callbackData.putString("message", sendMessage);
                DataStore.getInstance().putWithStoredMode("WebCallBackData", callbackData);
                ActionDispatcher.handleEvent(this.owner, "CALLBACK", WebPageComponent.this.getActivity(), WebPageComponent.this.viewHolder.getView());
            }
        }
    }
}
