/*
 * Loads named API action definitions from bundled asset JSON into a static map, resolves requests
 * against them, and hands loads off to DataLoader.Companion. init must run first, because it
 * stores the application context and fills the action map. Until then getApiAction returns empty
 * objects and every load method returns without loading. Requests are JsonData objects that the
 * methods change in place, setting actionName and LoadType before dispatch. Entries stored through
 * registerDataManager let loadDataManager and loadMoreDataManager rebuild a request from a saved
 * command.
 */
package app.action2;

import android.content.Context;

import app.api.ApiActionLoader;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.melvero.common.data.DataLoadHelperInterface;
import kotlin.text.StringsKt;
import app.ui2.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * All state lives in static fields, so every instance from getInstance reads and writes the same
 * action map, manager map and context.
 */
public final class DataLoader2 {

    /**
     * Set only by init. While it is null, the load methods do nothing and the file fallback in
     * getActionData throws from requireNonNull.
     */
    private static Context appContext;
    public static final Companion Companion = new Companion();

    public static DataLoader2 getInstance() {
        return Companion.getInstance();
    }

    // API action definitions keyed by action name
    private static final HashMap<String, JsonData> apiActions = new HashMap<>();
    // Action data registered per data manager key
    private static final HashMap<String, JsonData> dataManagers = new HashMap<>();

    public static final Context getAppContext() { return appContext; }

    /**
     * Each file is a JSON object whose top-level keys are action names. A key that appears again
     * in a later file replaces the earlier entry. A missing or empty file is only logged, and
     * loading goes on with the next file.
     */
    private final void loadApiActions(ArrayList<String> fileNames, Context context) {
        for (String fileName : fileNames) {
            JsonData fileData = new JsonData(ContentUtils.readAssetFile(fileName, context));
            if (!fileData.isEmpty()) {
                Iterator keys = fileData.keys();
                while (keys.hasNext()) {
                    String key = String.valueOf(keys.next());
                    JsonData action = fileData.getObject(key);
                    apiActions.put(key, action);
                }
                continue;
            }
            DebugLog.logDebug("DataLoader", fileName + " not found in assets");
        }
    }

    /**
     * The order of this list matters, because later files win on duplicate action names.
     */
    private final void loadApiActionFiles(Context context) {
        ArrayList<String> fileNames = new ArrayList<>();
        fileNames.add("ApiActions.json");
        fileNames.add("ZipLineApiActions.json");
        fileNames.add("ArityApiActions.json");
        fileNames.add("FoursquareApiActions.json");
        loadApiActions(fileNames, context);
    }

    public final void registerDataManager(String dataManagerKey, JsonData actionsData) {
        dataManagers.put(dataManagerKey, actionsData);
    }

    public final void cancelAction(String actionName) {
        DataLoader.Companion.cancelAction(actionName);
    }

    /**
     * The name is uppercased before lookup, so "getUser" looks for "GETUSER". Keys from the asset
     * files are stored unchanged, so only keys written in uppercase there can ever be found. An
     * unknown name or an unloaded map gives a new empty JsonData, never null.
     */
    public final JsonData getApiAction(String apiName) {
        if (apiActions.isEmpty()) {
            return new JsonData();
        }
        String upperName = apiName.toUpperCase();
        if (apiActions.containsKey(upperName)) {
            return Objects.requireNonNull(apiActions.get(upperName));
        }
        return new JsonData();
    }

    /**
     * actionName takes priority, and cmd is used only when actionName is empty. On a miss, a
     * request carrying apiActionsFileName loads the action through ApiActionLoader. The result is
     * cached under the uppercased name, so later lookups hit the map directly.
     */
    public final JsonData getActionData(JsonData loadData) {
        String actionName = loadData.getString("actionName");
        if (actionName.length() == 0) {
            actionName = loadData.getString("cmd");
        }
        JsonData action = getApiAction(Objects.requireNonNull(actionName));
        if (action.isEmpty() && loadData.hasKey("apiActionsFileName")) {
            // Not bundled: load the action from the file named in the request
            String fileName = loadData.getString("apiActionsFileName");
            action = ApiActionLoader.Companion.loadAction(actionName, Objects.requireNonNull(fileName), Objects.requireNonNull(appContext));
            apiActions.put(actionName.toUpperCase(), action);
        }
        return action;
    }

    public final JsonData resolveApiActions(JsonData loadData) {
        // The request's fields are merged into the result of copy() rather than into the stored
        // action object.
        JsonData resolved = getActionData(loadData).copy();
        resolved.merge(loadData);
        return resolved;
    }

    /**
     * When actionName is blank, this copies actionsData.cmd into the request's actionName, so the
     * caller's loadData changes. A dataContainer starting with "custom_" in any case replaces the
     * action's dataManagerKey with its original spelling. For example, "Custom_List" becomes the
     * key "Custom_List".
     */
    public final String getDataManagerKey(JsonData loadData) {
        if (loadData.isEmpty()) {
            return "";
        }
        String actionName = loadData.getString("actionName");
        if (actionName.length() == 0 || StringsKt.isBlank(actionName)) {
            JsonData actionsData = loadData.getObject("actionsData");
            if (actionsData == null || !actionsData.hasKey("cmd")) {
                return "";
            }
            loadData.putString("actionName", actionsData.getString("cmd"));
        }
        JsonData action = getActionData(loadData);
        String dataManagerKey = action.getString("dataManagerKey");
        JsonData nestedData = loadData.getObject("actionsData");
        String dataContainer = nestedData != null ? nestedData.getString("dataContainer") : "";
        if (dataContainer.length() > 0) {
            // Custom data containers serve as their own data manager key
            if (StringsKt.startsWith(dataContainer.toUpperCase(), "CUSTOM_", false)) {
                dataManagerKey = dataContainer;
            }
        }
        return Objects.requireNonNull(dataManagerKey);
    }

    /**
     * Returns null rather than an empty list when the action has no postApiAction key.
     */
    public final List getPostApiActions(JsonData loadData) {
        JsonData action = getActionData(loadData);
        return action.hasKey("postApiAction") ? action.getList("postApiAction") : null;
    }

    /**
     * The cache is cleared only when clearCacheOnLoad is true and LoadType equals "Load", ignoring
     * case. Requests from loadMoreDataManager carry a different LoadType and never match. The key
     * is worked out first in every case, so getDataManagerKey may still write actionName into the
     * request.
     */
    public final void clearCacheOnLoad(JsonData loadData) {
        String dataManagerKey = Companion.getInstance().getDataManagerKey(loadData);
        String cacheType = loadData.getString("cacheType");
        if (loadData.getBoolean("clearCacheOnLoad") && StringsKt.equals("Load", loadData.getString("LoadType"), true)) {
            DataStore.getInstance().put(dataManagerKey, null, cacheType);
            VariableStore.getInstance().removeMatching(dataManagerKey);
        }
    }

    /**
     * The context is stored before the action files are read, and PageNumberStore is initialised
     * last with the same context.
     */
    public final void init(Context context) {
        appContext = context;
        loadApiActionFiles(context);
        PageNumberStore.Companion.getInstance().init(context);
    }

    /**
     * Gives true both when the container path yields null or an empty string and when the value
     * starts with "CUSTOM_", ignoring case.
     */
    public final boolean isCustomDataContainer(JsonData loadData) {
        String dataContainer = loadData.getPathString("actionsData.dataContainer");
        if (dataContainer == null || dataContainer.length() == 0) {
            return true;
        }
        return StringsKt.startsWith(dataContainer.toUpperCase(), "CUSTOM_", false);
    }

    /**
     * removeEntry drops any stored page state for this request, so the load starts fresh.
     * actionName and LoadType are written even when appContext is null and nothing is dispatched.
     */
    public final void load(CcmdActivity activity, String apiName, JsonData loadData) {
        loadData.putString("actionName", apiName);
        loadData.putString("LoadType", "Load");
        PageNumberStore.Companion.getInstance().removeEntry(loadData);
        if (appContext != null) {
            Context context = appContext;
            DataLoader.Companion.load(context, activity, loadData, null);
        }
    }

    /**
     * Same steps as the three-argument load, but passes the helper through to DataLoader.
     */
    public final void load(CcmdActivity activity, String apiName, JsonData loadData, DataLoadHelperInterface dataLoadHelper) {
        loadData.putString("actionName", apiName);
        loadData.putString("LoadType", "Load");
        PageNumberStore.Companion.getInstance().removeEntry(loadData);
        if (appContext != null) {
            Context context = appContext;
            DataLoader.Companion.load(context, activity, loadData, dataLoadHelper);
        }
    }

    /**
     * The stored manager first becomes the request's actionsData. If its own cmd is blank, the
     * nested actionsData.cmd is used instead. In that case the whole manager is merged into the
     * request, and actionsData is replaced by the nested object. The top-level cmd is uppercased,
     * but the nested fallback is kept as written. An empty key, an unknown key or an empty manager
     * does nothing.
     */
    public final void loadDataManager(CcmdActivity activity, String dataManagerKey, JsonData loadData) {
        if (dataManagerKey.length() == 0) {
            return;
        }
        JsonData manager = dataManagers.get(dataManagerKey);
        if (manager != null && !manager.isEmpty()) {
            String cmd = manager.getString("cmd").toUpperCase();
            loadData.putObject("actionsData", manager);
            // Fall back to the command of the nested actions data
            if ((cmd.length() == 0 || StringsKt.isBlank(cmd)) && manager.getObject("actionsData").hasKey("cmd")) {
                cmd = manager.getObject("actionsData").getString("cmd");
                loadData.merge(manager);
                loadData.putObject("actionsData", manager.getObject("actionsData"));
            }
            if (cmd.length() == 0) {
                return;
            }
            loadData.putString("actionName", cmd);
            loadData.putString("LoadType", "Load");
            PageNumberStore.Companion.getInstance().removeEntry(loadData);
            if (appContext != null) {
                Context context = appContext;
                DataLoader.Companion.load(context, activity, loadData, null);
            }
        }
    }

    /**
     * Unlike loadDataManager, this does not remove the page entry, so paging state carries over.
     * It also sets LoadType to a value other than "Load", which clearCacheOnLoad ignores.
     */
    public final void loadMoreDataManager(CcmdActivity activity, String dataManagerKey, JsonData loadData) {
        if (dataManagerKey.length() == 0) {
            return;
        }
        JsonData manager = dataManagers.get(dataManagerKey);
        if (manager != null && !manager.isEmpty()) {
            String cmd = manager.getString("cmd").toUpperCase();
            loadData.putObject("actionsData", manager);
            // Fall back to the command of the nested actions data
            if ((cmd.length() == 0 || StringsKt.isBlank(cmd)) && manager.getObject("actionsData").hasKey("cmd")) {
                cmd = manager.getObject("actionsData").getString("cmd");
                loadData.merge(manager);
                loadData.putObject("actionsData", manager.getObject("actionsData"));
            }
            if (cmd.length() == 0) {
                return;
            }
            loadData.putString("actionName", cmd);
            loadData.putString("LoadType", "LoaMore");
            if (appContext != null) {
                Context context = appContext;
                DataLoader.Companion.load(context, activity, loadData, null);
            }
        }
    }

    /**
     * Exposes the shared instance and the stored context.
     */
    public static final class Companion {
        private Companion() {
        }

        public final DataLoader2 getInstance() {
            return SingletonHolder.INSTANCE.getLoader();
        }

        public final Context getAppContext() {
            return DataLoader2.getAppContext();
        }
    }

    /**
     * The loader is created when SingletonHolder is first initialised, on the first getInstance
     * call. JVM class initialisation runs that only once.
     */
    private static final class SingletonHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
        private static final DataLoader2 loader = new DataLoader2();

        public final DataLoader2 getLoader() {
            return loader;
        }
    }
}
