/*
 * Turns a deep link URI into a single "Sync" command whose syncActions run in the order they are
 * added, then executes it through ActionDispatcher. The URI's query parameters go to DataStore
 * under "DeepLinkData", and its path names a page fetched from ContentCache. When that page is
 * visible, a Goto and the page's DEEPLINK actions are queued. When it is not visible and the
 * member tokens are missing, the URI is saved under "Internal_DeferredDeepLinkData" so
 * resumeDeferredDeepLink can later read, clear and replay it. One shared instance comes from
 * getInstance.
 */
package app.account2;

import android.net.Uri;
import android.text.TextUtils;

import app.action2.ContentCache;
import app.action2.DataStore;
import app.action2.JsonData;
import app.ui2.DebugLog;
import app.ui2.TransitionTable;
import auth.AccessTokenStore;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PageComponent;

import org.json.JSONObject;

import java.util.List;
import java.util.Set;

public class DeepLinkHandler {

    private static abstract class InstanceHolder {
        public static final DeepLinkHandler instance = new DeepLinkHandler();
    }

    private DeepLinkHandler() {
    }

    public static DeepLinkHandler getInstance() {
        return InstanceHolder.instance;
    }

    private void storeQueryParameters(Uri uri) {
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        DataStore dataStore = null;
        JsonData deepLinkData = null;
        if (Integer.parseInt("0") != 0) {
            queryParameterNames = null;
        } else {
            deepLinkData = new JsonData("{}");
        }
        for (String name : queryParameterNames) {
            deepLinkData.putString(name, uri.getQueryParameter(name));
        }
        // A URI without query parameters clears any earlier DeepLinkData rather than leaving old
        // values in place.
        if (queryParameterNames.isEmpty()) {
            DataStore.getInstance().put("DeepLinkData", (JsonData) null, "no");
            return;
        }
        String key = "DeepLinkData";
        deepLinkData.putString("DeepLink", uri.toString());
        if (Integer.parseInt("0") != 0) {
            key = null;
        } else {
            dataStore = DataStore.getInstance();
        }
        dataStore.put(key, deepLinkData, "no");
    }

    public boolean isSfmcConfigured() {
        // True only when both the member access token and the refresh token are non-empty.
        return (TextUtils.isEmpty(AccessTokenStore.getInstance().getMemberAccessToken()) || TextUtils.isEmpty(AccessTokenStore.getInstance().getMemberRefreshToken())) ? false : true;
    }

    public void resumeDeferredDeepLink(CcmdActivity ccmdActivity, String targetPage, String extraData, String extraInfo) {
        DataStore dataStore = DataStore.getInstance();
        JsonData deferredData;
        if (Integer.parseInt("0") != 0) {
            deferredData = null;
        } else {
            deferredData = dataStore.getData("Internal_DeferredDeepLinkData");
        }
        Uri uri = Uri.parse(deferredData.getStringOrEmpty("deepLinkUri"));
        // The stored link is consumed once it has been read
        DataStore.getInstance().put("Internal_DeferredDeepLinkData", (JsonData) null, "persist");
        handleDeepLink(ccmdActivity, targetPage, uri, null);
    }

    public void handleDeepLink(CcmdActivity ccmdActivity, String targetPage, Uri uri, JsonData extraAction) {
        JsonData syncData;
        if (Integer.parseInt("0") != 0) {
            syncData = null;
        } else {
            // Actions are appended in this order: the targetPage Goto, the deep-link page Goto,
            // the page's DEEPLINK actions, then extraAction.
            syncData = new JsonData("{\"cmd\":\"Sync\",\"syncActions\":[]}");
        }
        if (!TextUtils.isEmpty(targetPage)) {
            // JSONObject.quote escapes the name and adds the quotes, so any page name yields valid
            // JSON.
            syncData.addToList("syncActions", new JsonData("{\"cmd\":\"Goto\",\"target\":" + JSONObject.quote(targetPage) + "}"));
        }
        PageComponent uiComponent;
        // With no URI or an empty path, query parameters are not stored and only targetPage and
        // extraAction are queued.
        if (uri == null || TextUtils.isEmpty(uri.getPath())) {
            uiComponent = null;
        } else {
            storeQueryParameters(uri);
            String pageName;
            JsonData openDeepLinkData;
            if (Integer.parseInt("0") != 0) {
                pageName = null;
                openDeepLinkData = null;
            } else {
                // Every slash is removed, so /Offers becomes Offers and /a/b becomes ab.
                pageName = uri.getPath().replace("/", "");
                openDeepLinkData = new JsonData("{\"cmd\":\"OpenDeepLink\",\"target\":" + JSONObject.quote(uri.toString()) + "}");
            }
            uiComponent = ContentCache.getInstance().getPage(pageName, openDeepLinkData, ccmdActivity);
            if (uiComponent != null) {
                if (ccmdActivity.isPageVisible(uiComponent, false)) {
                    // Skips a second Goto when the link names the page already targeted, ignoring
                    // case.
                    if (!pageName.equalsIgnoreCase(targetPage)) {
                        syncData.addToList("syncActions", new JsonData("{\"cmd\":\"Goto\",\"target\":" + JSONObject.quote(pageName) + "}"));
                    }
                } else if (!isSfmcConfigured()) {
                    // Saved so the link can be resumed later
                    JsonData deferredData = new JsonData();
                    if (Integer.parseInt("0") != 0) {
                        deferredData = null;
                    } else {
                        deferredData.putString("deepLinkUri", uri.toString());
                    }
                    // Saved under the persist scope. When the page is not visible but both tokens
                    // exist, nothing is saved and the link's page is not visited.
                    DataStore.getInstance().put("Internal_DeferredDeepLinkData", deferredData, "persist");
                }
            }
        }
        // DEEPLINK actions are taken only from a page that is visible at this point.
        List createActions = uiComponent != null && ccmdActivity.isPageVisible(uiComponent, false) ? app.action.ActionDispatcher.createActions(uiComponent, "DEEPLINK", ccmdActivity, null) : null;
        if (createActions != null && !createActions.isEmpty()) {
            for (ActionDispatcher action : (List<ActionDispatcher>) createActions) {
                syncData.addToList("syncActions", action.getActionData());
            }
        }
        if (extraAction != null) {
            syncData.addToList("syncActions", extraAction);
        }
        StringBuilder sb;
        if (Integer.parseInt("0") != 0) {
            sb = null;
        } else {
            sb = new StringBuilder();
        }
        sb.append("DeepLinkActionsData = ");
        sb.append(syncData.toString());
        DebugLog.logVerbose("SFMC", sb.toString());
        ActionDispatcher syncAction = new ActionDispatcher(null, syncData, ccmdActivity, null);
        TransitionTable transitionTable = TransitionTable.companion.getTable();
        // Registered before execute, so the transition is already in the table when the sync runs.
        transitionTable.addTransition("GOTOINPROGRESS", "success");
        syncAction.execute(null);
    }
}
