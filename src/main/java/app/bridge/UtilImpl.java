/*
 * Implements the utility interface by routing each call to the app's singletons:
 * CcmdActivity.instance for actions, popups, loading indicators, deep links and logout;
 * CcmdApplication for context and resources; DataStore, ViewHelper and ConfigManager for data;
 * IntentHelper for settings screens; and Crashlytics for logging. Map arguments are wrapped into
 * JsonData through MapConverter, and JsonData results come back as Maps. Several activity-bound
 * methods null-check the activity first and then do nothing, or return null or false. Module
 * lookups use ModuleLoader's permission and onboarding collections.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.IntentHelper;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.melvero.common.data.DataLoadHelperInterface;
import com.melvero.common.exception.InvalidActionException;
import com.melvero.common.module.IBackgroundLocationModule;
import com.melvero.common.module.IPermissionModule;
import com.melvero.common.module.Module;
import com.melvero.common.util.IUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.action.ViewHelper;
import app.action2.ConfigManager;
import app.action2.DataStore;
import app.api.ApiActionLoader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.TypeIntrinsics;

public final class UtilImpl implements IUtil {
    @Override // com.melvero.common.util.IUtil
    public void executeAction(Map actionData, Map moduleData) {
        Intrinsics.checkNotNullParameter(actionData, "actionData");
        // The action map is wrapped once, and the dispatcher is bound to whatever
        // CcmdActivity.instance holds at call time, null included.
        ActionDispatcher actionDispatcher = new ActionDispatcher(null, MapConverter.toDataObject(actionData), CcmdActivity.instance, null);
        // Module data is pushed only when it has at least one entry, and before execute, so the
        // action runs with it; null or empty module data leaves the dispatcher as constructed.
        if (moduleData != null && !moduleData.isEmpty()) {
            actionDispatcher.pushData(MapConverter.toDataObject(moduleData));
        }
        actionDispatcher.execute(null);
    }

    @Override // com.melvero.common.util.IUtil
    public Activity getActivity() {
        return CcmdActivity.instance;
    }

    @Override // com.melvero.common.util.IUtil
    public Map getAppPageItemsData(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // ViewHelper parses the page items; a null parse result becomes an empty map through
        // toMap.
        return TypeIntrinsics.asMutableMap(MapConverter.toMap(ViewHelper.parsePageItems(key)));
    }

    @Override // com.melvero.common.util.IUtil
    public Context getApplicationContext() {
        Context context;
        Context context2 = CcmdActivity.instance;
        // Prefers the activity's application context; with no activity, or a null result, it falls
        // back to the CcmdApplication instance, and returns null if that is missing too.
        if (context2 != null && (context = context2.getApplicationContext()) != null) {
            return context;
        }
        Context appContext = CcmdApplication.Companion.getInstance();
        return appContext != null ? appContext.getApplicationContext() : null;
    }

    @Override // com.melvero.common.util.IUtil
    public IBackgroundLocationModule getBackgroundLocationI() {
        // Returns the first permission module that also implements IBackgroundLocationModule, in
        // the collection's iteration order; later matches are ignored.
        Iterator permissionModules = ModuleLoader.Companion.getPermissions().iterator();
        while (permissionModules.hasNext()) {
            IPermissionModule module = (IPermissionModule) permissionModules.next();
            if (module instanceof IBackgroundLocationModule) {
                return (IBackgroundLocationModule) module;
            }
        }
        // With no match an error is logged and null returned, so callers must handle null.
        Log.e("UtilImpl", "getBackgroundLocationI() requested but IBackgroundLocationModule was not implemented by any library");
        return null;
    }

    @Override // com.melvero.common.util.IUtil
    public Map getCurrentConfigData() {
        // A null active config becomes an empty map through toMap.
        return MapConverter.toMap(ConfigManager.loader.getActiveConfig());
    }

    @Override // com.melvero.common.util.IUtil
    public Uri getDeeplinkUri() {
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        if (ccmdActivity != null) {
            return ccmdActivity.deepLinkUri;
        }
        return null;
    }

    @Override // com.melvero.common.util.IUtil
    public String getStateAbbreviation(String zipcode) {
        Intrinsics.checkNotNullParameter(zipcode, "zipcode");
        Context context = CcmdApplication.Companion.getInstance();
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                // The lookup goes to ApiActionLoader.postClient using the application context; no
                // application, no context or a null result each end in an empty string.
                String str = ApiActionLoader.postClient.getStateAbbreviation(applicationContext, zipcode);
                if (str != null) {
                    return str;
                }
            }
        }
        return "";
    }

    @Override // com.melvero.common.util.IUtil
    public String getString(String resourceName) {
        CcmdApplication.Companion companion = CcmdApplication.Companion;
        Context context = companion.getInstance();
        Resources resources;
        Number valueOf;
        if (context != null && (resources = context.getResources()) != null) {
            // getIdentifier looks the name up among string resources of the app's own package and
            // returns 0 when none matches, e.g. an unknown name gives 0.
            valueOf = Integer.valueOf(resources.getIdentifier(resourceName, "string", companion.getInstance().getPackageName()));
        } else {
            valueOf = null;
        }
        // No context, no resources or an unknown name gives "".
        if (valueOf == null || valueOf.intValue() == 0) {
            return "";
        }
        Context context1 = companion.getInstance();
        // The context is fetched again for the lookup, and a null there also yields an empty
        // string.
        String value = context1 != null ? context1.getString(valueOf.intValue()) : null;
        return value != null ? value : "";
    }

    @Override // com.melvero.common.util.IUtil
    public boolean handleSystemPopup(Map map) {
        Intrinsics.checkNotNullParameter(map, "actionData");
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        // Without an activity no popup is shown and false is returned; otherwise showSystemPopup's
        // result says whether the popup was handled.
        return (ccmdActivity != null ? ccmdActivity.showSystemPopup(MapConverter.toDataObject(map)) : false) || false;
    }

    @Override // com.melvero.common.util.IUtil
    public void hideProgressBar() {
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        if (ccmdActivity != null) {
            ccmdActivity.hideLoadingIndicator();
        }
    }

    @Override // com.melvero.common.util.IUtil
    public boolean isDebugging() {
        // A constant false; no runtime condition is checked.
        return false;
    }

    @Override // com.melvero.common.util.IUtil
    public boolean isUserLoggedIn() {
        // Login state is whether ViewHelper reports stored credentials.
        return ViewHelper.hasCredentials();
    }

    @Override // com.melvero.common.util.IUtil
    public void loadData(String apiName, Map loadData, DataLoadHelperInterface dataLoadHelper) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        Intrinsics.checkNotNullParameter(dataLoadHelper, "dataLoadHelper");
        // A new ApiLoader is made per call; the activity instance, possibly null, the converted
        // load data and dataLoadHelper all go to sendCommand, and nothing is returned here.
        new ApiLoader().sendCommand(CcmdActivity.instance, apiName, MapConverter.toDataObject(loadData), dataLoadHelper);
    }

    @Override // com.melvero.common.util.IUtil
    public void logFirebase(String log) {
        Intrinsics.checkNotNullParameter(log, "log");
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(log);
    }

    @Override // com.melvero.common.util.IUtil
    public void logout() {
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        if (ccmdActivity != null) {
            // Calls logout with a null argument; nothing happens when no activity exists.
            ccmdActivity.logout(null);
        }
    }

    @Override // com.melvero.common.util.IUtil
    public void onExternalOnboarding() {
        // Session data is cleared first, then clearDataOnOnboarding runs on each onboarding
        // module; each entry is cast to Module, so a non-Module entry throws ClassCastException.
        DataStore.getInstance().clearSessionData();
        for (Object module : ModuleLoader.Companion.getOnboardingModules()) {
            ((Module) module).clearDataOnOnboarding();
        }
    }

    @Override // com.melvero.common.util.IUtil
    public void onSuccessOfExternalOnboarding() {
        // Only increments the logged-in launch count; session data is left as is.
        DataStore.getInstance().incrementLoggedInLaunchCount();
    }

    @Override // com.melvero.common.util.IUtil
    public void openAppSettings() {
        IntentHelper.getInstance().openAppSettings();
    }

    @Override // com.melvero.common.util.IUtil
    public void openDeviceLocationSettings() {
        IntentHelper.getInstance().openLocationSettings();
    }

    @Override // com.melvero.common.util.IUtil
    public void openNotificationSettings() {
        IntentHelper.getInstance().openNotificationSettings();
    }

    @Override // com.melvero.common.util.IUtil
    public void reportFirebaseException(InvalidActionException exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
    }

    @Override // com.melvero.common.util.IUtil
    public void showProgressBar() {
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        if (ccmdActivity != null) {
            // Pairs with hideProgressBar, which calls hideLoadingIndicator on the same activity.
            ccmdActivity.scheduleLoadingIndicator();
        }
    }

    @Override // com.melvero.common.util.IUtil
    public Map triggerHttpRequest(String url, HashMap<String, String> queryParams, Map<String, ?> map, HashMap<String, String> hashMap, String responseFormat) {
        String str;
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(responseFormat, "responseFormat");
        // A new OkHttpClient per call means no connection pool or dispatcher is shared between
        // requests.
        OkHttpClient okHttpClient = new OkHttpClient();
        if (queryParams != null) {
            // Parameters are appended in HashMap iteration order, which is unspecified: the first
            // gets "?" and the rest "&", so base "/search" with q=abc becomes "/search?q=abc", and
            // a second pair adds "&key=value". Keys and values are concatenated as given.
            int i = 0;
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                int i2 = i + 1;
                if (i < 0) {
                    // Fires only if the counter wraps negative, which needs more than
                    // Integer.MAX_VALUE entries.
                    CollectionsKt.throwIndexOverflow();
                }
                if (i == 0) {
                    str = "?" + entry.getKey() + "=" + entry.getValue();
                } else {
                    str = "&" + entry.getKey() + "=" + entry.getValue();
                }
                url = url + str;
                i = i2;
            }
        }
        // The request is sent asynchronously and its response is not read; an empty map is returned at once.
        FirebasePerfOkHttpClient.enqueue(okHttpClient.newCall(new Request.Builder().url(url).build()), new LoggingCallback());
        return new HashMap();
    }

    /**
     * Handles the fire-and-forget request: failures print their stack trace, and responses are
     * closed unread.
     */
    public static final class LoggingCallback implements Callback {
        LoggingCallback() {
        }

        @Override // okhttp3.Callback
        public void onFailure(Call call, IOException e) {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(e, "e");
            // The failure reaches no caller; triggerHttpRequest has already returned.
            e.printStackTrace();
        }

        @Override // okhttp3.Callback
        public void onResponse(Call call, Response response) {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(response, "response");
            // Closing releases the response body and its connection even though the body is never
            // read.
            response.close();
        }
    }
}
