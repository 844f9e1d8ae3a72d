/*
 * Keeps app data as named JSON containers in a process-wide singleton, with a static in-memory
 * cache in front of the default shared preferences and an encrypted store. Each key keeps the
 * storage mode it was first written with ("persist", "secure", "page", "session" or "no"), and
 * that mode decides what remove and the clear methods wipe. Reads go through getData, which checks
 * the cache, then plain preferences, then the encrypted store, and caches whatever it finds.
 * Writes of non-null values announce the key through a local broadcast, or queue it until
 * enableBroadcast runs. init must be called first with a Context; it resets the cache and rebuilds
 * the SystemData container.
 */
package app.action2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.action.ViewHelper;
import app.auth.EncryptedDataLoader;
import app.bridge.ModuleLoader;
import app.location.LocationManager2;
import app.tracking.TrackingHelper;
import app.ui2.DebugLog;
import app.version.Version;

import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.ui.IntentHelper;
import com.quaridor.rocketrewards.R;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import com.melvero.common.module.IPermissionModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public class DataStore {
    private static final String TAG = "v";

    private Context context;
    /**
     * Once-per-init guards, reset in init, so the logged-in counters rise at most once per init
     * however often their methods run.
     */
    private boolean loggedInLaunchCounted = false;
    private boolean launchCounted = false;
    /**
     * Starts false, so every change before enableBroadcast is pushed onto pendingChanges instead
     * of sent.
     */
    private boolean broadcastEnabled = false;
    private Stack<String> pendingChanges = new Stack<>();

    /**
     * Created lazily by getPrefs with whatever Context is passed on the first call.
     */
    private EncryptedDataLoader prefs;

    private static HashSet<String> pageKeys = new HashSet<>();
    /**
     * A key may map to null here (see put and registerKey); getData then returns null from the
     * cache without falling back to storage.
     */
    private static Map<String, JsonData> cache = new HashMap<>();
    private static Map<String, JsonData> sessionCache = new HashMap<>();
    /**
     * First write wins: the recorded mode is never replaced, and only remove and putWithStoredMode
     * consult it.
     */
    private static Map<String, String> storageModes = new HashMap<>();

    /**
     * Holder idiom: the instance is built on the first getInstance call, under the JVM's
     * thread-safe class initialization.
     */
    private abstract static class InstanceHolder {
        public static final DataStore instance = new DataStore();
    }

    /**
     * Null values are still cached, but only non-null values trigger a change notice.
     */
    private void cacheAndNotify(String key, JsonData value) {
        cache.put(key, value);

        if (value != null) {
            broadcastChange(context, key);
        }
    }

    /**
     * Both "persist" and "secure" land in the encrypted store, while getData looks in default
     * shared preferences first; a null clears the stored entry.
     */
    private void persistToPrefs(String key, JsonData data) {
        getPrefs(context).putString(key, data != null ? data.toString() : null);
    }


    private void broadcastChange(Context context, String key) {
        // Any key containing "Internal_" is neither broadcast nor queued.
        if (key.contains("Internal_")) {
            return;
        }

        if (key.equalsIgnoreCase("Internal_LocalMessageState")) {
            return;
        }

        if (broadcastEnabled) {
            Intent intent = new Intent("com.quaridor.ccmd.data.action.DATA_CHANGED");
            intent.putExtra("dataContainer", key);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            // Queued keys are later sent newest first; duplicates are kept.
            pendingChanges.push(key);
        }
    }

    /**
     * Sets isCoreVersion to true when versionInfo.coreVersion differs from the bootstrap version,
     * e.g. "2.1" against "2.1" gives false, then writes SettingsData back with persistence.
     */
    private void updateCoreVersion() {
        if (getInstance().getData("SettingsData") != null && getInstance().getData("SettingsData").getObject("versionInfo") != null) {
            String coreVersion = getInstance().getData("SettingsData").getObject("versionInfo").getStringOrEmpty("coreVersion");
            JsonData settingsData = getInstance().getData("SettingsData");
            settingsData.putBoolean("isCoreVersion", !coreVersion.equals(AppBootstrap.BootstrapUtils.getVersion()));
            getInstance().put("SettingsData", settingsData, "persist");
        }
    }


    /**
     * With no stored appVersion "1.0.0" is assumed; if that is lower than the current version
     * name, e.g. "1.0.0" against "2.3.0", both per-version counters restart at 1, otherwise the
     * launch count rises and the logged-in count rises at most once per init.
     */
    private void updateLaunchCounts(JsonData systemData) {
        int launchCount = systemData.getInt("appLaunchCountPerVersion", 0);
        int loggedInCount = systemData.getInt("loggedInAppLaunchCountPerVersion", 0);
        Version storedVersion = new Version(systemData.getString("appVersion", "1.0.0"));

        boolean isLower = storedVersion.isLowerThan(context.getString(R.string.version_name_string));
        if (isLower) {
            launchCount = 1;
            loggedInCount = 1;
        } else {
            launchCount++;
            if (ViewHelper.hasCredentials() && !launchCounted) {
                launchCounted = true;
                loggedInCount++;
            }
        }
        systemData.putInt("appLaunchCountPerVersion", launchCount);
        systemData.putInt("loggedInAppLaunchCountPerVersion", loggedInCount);
        // Recording the current version makes the next launch take the increment branch.
        systemData.putString("appVersion", context.getString(R.string.version_name_string));
    }

    private void clearExcept(Set<String> keptKeys) {
        // Keys are copied into a set first so remove does not change the cache's key set
        // mid-stream. Keys held only in storage and not yet cached are left alone.
        cache.keySet().stream().filter(s -> notInSet(keptKeys, s)).collect(Collectors.toSet()).forEach(this::remove);
    }

    public static DataStore getInstance() {
        return DataStore.InstanceHolder.instance;
    }

    /**
     * Seeds AppLaunchActionsData from the bundled asset only when the asset exists and the stored
     * container is missing or empty; an empty asset writes nothing.
     */
    private void loadDefaultLaunchActions(Context context) {
        if (!AppBootstrap.BootstrapUtils.assetExists(context, "Default_App_Launch_Actions.json")) {
            return;
        }

        JsonData launchData = loadFromPrefs("AppLaunchActionsData");
        if (launchData == null || launchData.isEmpty()) {
            JsonData defaultActions = new JsonData(ContentUtils.readAssetFile("Default_App_Launch_Actions.json", this.context));
            if (defaultActions.isEmpty()) {
                return;
            }

            put("AppLaunchActionsData", defaultActions, "persist");
        }
    }

    /**
     * Device fields are set only when SystemData is new, while osVersion is refreshed on every
     * init. Module data refresh is deferred to the "OnModulesInit" event.
     */
    private void initSystemData() {
        JsonData sysData = getData("SystemData");
        if (sysData == null) {
            sysData = new JsonData("{}");
            sysData.putString("os", "android");
            sysData.putString("deviceModel", Build.MODEL);
            sysData.putString("appName", IntentHelper.getAppLabel(context));
        }

        sysData.putString("osVersion", Build.VERSION.RELEASE);

        updateLaunchCounts(sysData);
        put("SystemData", sysData, "persist");

        EventManager.addEventTask("OnModulesInit", new ModuleInitTask(context));
    }

    private static boolean notInSet(Set<String> s, String value) {
        return !s.contains(value);
    }

    /**
     * The value is cached and announced before the type chooses extra storage; "no" or any unknown
     * type stays in the cache only. The switch uses the passed type, not the recorded one, so
     * put("A", v, "page") then put("A", w, "persist") writes storage while remove still treats "A"
     * as a page key.
     */
    public void put(String key, JsonData value, String type) {
        if (!storageModes.containsKey(key)) {
            storageModes.put(key, type);
        }

        cacheAndNotify(key, value);

        switch (type) {
            case "persist":
            case "secure":
                persistToPrefs(key, value);
                break;
            case "page":
                pageKeys.add(key);
                break;
            case "session":
                sessionCache.put(key, value);
                break;
        }
    }

    /**
     * Unlike put, sends no change notice and writes nothing to storage.
     */
    public void putCacheOnly(String key, JsonData value) {
        if (!storageModes.containsKey(key)) {
            storageModes.put(key, "no");
        }

        cache.put(key, value);
    }

    // ==========================================================
    // Remove / Clear
    // ==========================================================

    public void remove(String key) {
        // Page and "no" keys need only the cache removal; stored modes clear both the default
        // preferences entry and the encrypted entry.
        cache.remove(key);

        if (storageModes.containsKey(key)) {
            switch (storageModes.get(key)) {
                case "session":
                    sessionCache.remove(key);
                    break;
                case "persist":
                case "secure":
                    removePrefsKey(key);
                    persistToPrefs(key, null);
                    break;
            }
        }
    }

    // ==========================================================
    // Registry / Misc Store Operations
    // ==========================================================

    public void registerKey(String key, String type) {
        // A dotted path is cut to its container key, e.g. "Offers.items.0" becomes "Offers".
        // Putting null records the mode if new, caches null and, for stored modes, erases the
        // stored value.
        if (key == null || key.isEmpty()) {
            return;
        }

        if (key.contains(".")) {
            key = key.substring(0, key.indexOf("."));
        }

        put(key, null, type);
        // put sends nothing for a null value, so the notice is sent here.
        broadcastChange(context, key);
    }

    public void removePrefsKey(String key) {
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.remove(key);
        // commit writes synchronously before returning.
        pref.commit();
    }

    /**
     * Does nothing when no SystemData exists.
     */
    public void removeSystemValue(String key) {
        JsonData systemData = getData("SystemData");
        if (systemData != null) {
            systemData.remove(key);
            put("SystemData", systemData, "persist");
        }
    }

    public void disableBroadcast() {
        broadcastEnabled = false;
    }

    public void enableBroadcast() {
        broadcastEnabled = true;

        // broadcastChange now sees the flag set, so each popped key is sent rather than queued
        // again.
        while (!pendingChanges.isEmpty()) {
            broadcastChange(context, pendingChanges.pop());
        }
    }

    /**
     * The stored total is read back as a string and parsed; a missing value counts from "0", so
     * the first launch stores 1.
     */
    public void updateLaunchStats() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }

        String appLaunchCount = systemData.getStringOrEmpty("totalAppLaunchCount");
        if (TextUtils.isEmpty(appLaunchCount)) {
            appLaunchCount = "0";
        }

        int appInstCount = Integer.parseInt(appLaunchCount);
        appInstCount++;
        systemData.putInt("totalAppLaunchCount", appInstCount);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long value = packageInfo.firstInstallTime;
            // firstInstallTime is in milliseconds, formatted in the device's default time zone; if
            // the package lookup fails the error is only logged and any earlier date is kept.
            systemData.putString("appInstallDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value));
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError(TAG, "Package Not Fond Exception : " + e.getMessage());
        }

        put("SystemData", systemData, "persist");
    }

    /**
     * Maps two device checks to one label: ignoring optimizations gives "unrestricted" or
     * "backgroundRestricted", otherwise "batteryOptimized" or "restricted".
     */
    public void updateOptimizationLevel() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isIgnoringBatteryOpt = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());

        boolean isRestricted = false;
        // Below Android S isRestricted stays false, so only "unrestricted" or "batteryOptimized"
        // can result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            isRestricted = am.isBackgroundRestricted();
        }

        String level;
        if (isIgnoringBatteryOpt) {
            level = isRestricted ? "backgroundRestricted" : "unrestricted";
        } else {
            level = isRestricted ? "restricted" : "batteryOptimized";
        }
        systemData.putString("optimizationLevel", level);

        put("SystemData", systemData, "persist");
    }

    /**
     * Like setSystemObject and setSystemFlag, a read-modify-write of SystemData that starts from
     * an empty object when none exists, then persists and announces it.
     */
    public void setSystemValue(String key, String value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }

        systemData.putString(key, value);
        put("SystemData", systemData, "persist");
    }

    public void setSystemObject(String key, JsonData jsonData) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }

        systemData.putObject(key, jsonData);
        put("SystemData", systemData, "persist");
    }

    public void setSystemFlag(String key, boolean value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }

        systemData.putBoolean(key, value);
        put("SystemData", systemData, "persist");
    }

    /**
     * Keeps configuration, tokens, location, install, settings and content containers; every other
     * cached key goes through remove.
     */
    public void clearPersistedData() {
        clearExcept(new HashSet<>(Arrays.asList("ConfigData", "ApiAccessTokenContainer", "CurrentLocation",
                "InstallData", "Internal_InstallData", "NotificationData", "RetailerRulesData",
                "SettingsData", "SystemData", "AppLaunchActionsData", "OneTimeContentData",
                "ContentRepoData", "FirebaseConfigData", "AppApiErrorSuppressionData")));
    }

    /**
     * Keeps everything clearPersistedData keeps plus session and deep-link containers.
     */
    public void clearSessionData() {
        clearExcept(new HashSet<>(Arrays.asList("ConfigData", "ApiAccessTokenContainer", "CurrentLocation",
                "InstallData", "Internal_InstallData", "Internal_SessionData", "NotificationData", "RetailerRulesData",
                "SettingsData", "SystemData", "AppLaunchActionsData", "OneTimeContentData",
                "ContentRepoData", "Internal_BranchReferringParamData", "AppApiErrorSuppressionData",
                "FirebaseConfigData", "Internal_DeferredDeepLinkData", "DeepLinkData", "BranchParamData")));
    }

    public void clearPageData() {
        // Page keys are never taken out of pageKeys, so later calls run remove again on keys
        // already gone.
        for (String pageKey : pageKeys) {
            remove(pageKey);
        }
    }

    // ==========================================================
    // Data Retrieval / Access
    // ==========================================================

    public boolean updateListItems(String listKey, String path, String idName, ArrayList<String> activeList) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        String[] pathElements = path.split("\\.");
        String containerKey = pathElements[0];
        JsonData container = getData(containerKey);

        // Returns false for an empty listKey, idName or activeList, or a missing container.
        if (container == null || TextUtils.isEmpty(listKey) || TextUtils.isEmpty(idName)
                || activeList.size() == 0) {
            return false;
        }

        List<JsonData> listToUpdate = new ArrayList<>();

        List<JsonData> existingList = container.getListData(path);
        Map<String, JsonData> existingMapList = new HashMap<>();

        for (JsonData ele : existingList) {
            // Keys are upper-cased; with duplicate ids the later item wins.
            existingMapList.put(ele.getPathString(idName).toUpperCase(), ele);
        }

        // An empty existing list leaves listToUpdate empty, so the stored copy holds an empty
        // list.
        if (activeList.size() > 0 && existingList.size() > 0) {
            for (String activeId : activeList) {
                if (existingMapList.containsKey(activeId.toUpperCase())) {
                    listToUpdate.add(existingMapList.get(activeId.toUpperCase()));
                } else {
                    if (activeId.equalsIgnoreCase("")) {
                        JsonData ele = new JsonData();
                        ele.putString("id", "");
                        ele.putString("image", "");
                        ele.putString("name", "");
                        listToUpdate.add(ele);
                    } else {
                        JsonData ele = new JsonData();
                        ele.putString("id", activeId);
                        ele.putString("image", "");
                        ele.putString("name", activeId);
                        listToUpdate.add(ele);
                    }
                }
            }
        }

        // Round-tripping through a string gives a separate object, so the source container is not
        // changed.
        JsonData updatedContainer = new JsonData(container.toString());
        updatedContainer.putListAtPath(path, listToUpdate);
        put(listKey + containerKey, updatedContainer, "no");
        return true;

    }

    public JsonData getData(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        // The inferred mode is recorded only if none is known yet.
        JsonData data = loadFromPrefs(key);
        if (!storageModes.containsKey(key) && data != null) {
            storageModes.put(key, "persist");
        }

        if (data == null) {
            data = loadSecureData(key);
            if (!storageModes.containsKey(key) && data != null) {
                storageModes.put(key, "secure");
            }
        }

        if (data != null) {
            cache.put(key, data);
            return data;
        }

        return null;
    }

    /**
     * Returns the live static map, so callers' changes affect every reader.
     */
    public Map<String, JsonData> getCache() {
        return cache;
    }

    public String getString(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }

        // "${selected}" markers are resolved by VariableStore before the path is split.
        if (key.contains("${selected}")) {
            key = VariableStore.getInstance().resolveSelected(key);
        }

        String[] pathElements = key.split("\\.");
        String containerKey = pathElements[0];

        // Any key starting with "SessionData", e.g. "SessionData.promo", reads entry "promo" from
        // Internal_SessionData; without a dot the whole key is used as the entry name.
        if (containerKey.startsWith("SessionData")) {
            return getSessionValue(key.substring(key.indexOf(".") + 1));
        }

        JsonData container = getData(containerKey);
        if (container != null) {
            // The full dotted key, container name included, goes to getPathString.
            return container.getPathString(key);
        }

        return "";
    }

    /**
     * Returns a new empty list when path is empty or the container is missing.
     */
    public List<JsonData> getList(String path) {
        List<JsonData> listData = new ArrayList<>();
        if (TextUtils.isEmpty(path)) {
            return listData;
        }

        if (path.contains("${selected}")) {
            path = VariableStore.getInstance().resolveSelected(path);
        }

        String[] pathElements = path.split("\\.");
        String containerKey = pathElements[0];
        JsonData container = getData(containerKey);
        if (container != null) {
            // Strips "Container." so only the inner path remains, e.g. "Offers.items" becomes
            // "items".
            listData = container.getListData(path.replace(containerKey + ".", ""));
        }

        return listData;
    }

    /**
     * Booleans come back as "1" or "0"; an unknown key gives "".
     */
    public String getPermissionState(String key) {
        String value = "";
        switch (key) {
            case "location":
                value += LocationManager2.getLocation(context);
                break;
            case "isPrecise":
                value += LocationManager2.isLocationPrecise(context) ? "1" : "0";
                break;
            case "isAppTrackingAllowed":
                value += TrackingHelper.isTrackingAllowed(context) ? "1" : "0";
                break;
        }

        return value;
    }

    /**
     * Reads default shared preferences only, and caches what it reads.
     */
    public JsonData loadFromPrefs(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JsonData data = new JsonData(prefs.getString(key, null));
        if (data.toString() != null) {
            cache.put(key, data);
            return data;
        }

        return null;
    }

    public JsonData getProjectData(JsonData jsonData) {
        JsonData projData = new JsonData();

        // A null argument falls back to the ContentRepoData container; without a projectData entry
        // an empty JsonData is returned.
        if (jsonData == null) {
            jsonData = getData("ContentRepoData");
        }

        if (jsonData != null) {
            if (jsonData.hasKey("projectData")) {
                projData = jsonData.getObject("projectData");
            }
        }

        return projData;
    }

    /**
     * Same cache-first pattern as loadFromPrefs, but against the encrypted store with "" as the
     * default.
     */
    public JsonData loadSecureData(String key) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        EncryptedDataLoader prefs = getPrefs(context);
        JsonData data = new JsonData(prefs.getString(key, ""));
        if (data.toString() != null) {
            cache.put(key, data);
            return data;
        }

        return null;
    }

    public EncryptedDataLoader getPrefs(Context context) {
        if (prefs == null) {
            prefs = new EncryptedDataLoader(context);
        }

        return prefs;
    }

    /**
     * Entries are objects with "value" and an optional "expiry"; an expired entry is removed and
     * the container written back cache-only, so it reads as "".
     */
    public String getSessionValue(String key) {
        JsonData sessionData = DataStore.getInstance().getData("Internal_SessionData");
        if (sessionData == null) {
            return "";
        }

        JsonData keyData = sessionData.getObject(key);
        if (keyData == null) {
            return "";
        }

        if (DataStore.getInstance().isExpired(keyData)) {
            sessionData.remove(key);
            DataStore.getInstance().put("Internal_SessionData", sessionData, "no");
            return "";
        }

        return keyData.getStringOrEmpty("value");
    }

    public JsonData getSystemData() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }

        // "now" is written into the cached SystemData object itself, so it stays in memory and is
        // saved by the next persisted put.
        systemData.putString("now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return systemData;
    }

    // ==========================================================
    // Lifecycle / Maintenance
    // ==========================================================

    public void incrementLoggedInLaunchCount() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }

        String appLaunchCount = systemData.getStringOrEmpty("loggedInAppLaunchCount");
        if (TextUtils.isEmpty(appLaunchCount)) {
            appLaunchCount = "0";
        }

        int appInstCount = Integer.parseInt(appLaunchCount);

        if (ViewHelper.hasCredentials() && !loggedInLaunchCounted) {
            appInstCount++;
            loggedInLaunchCounted = true;
        }
        systemData.putInt("loggedInAppLaunchCount", appInstCount);
        put("SystemData", systemData, "persist");
    }

    public void init(Context context) {
        // Context is set first because every step below reads it.
        this.context = context;

        // Only the cache is reset; recorded modes, page keys and session values survive.
        cache.clear();
        loggedInLaunchCounted = false;
        launchCounted = false;

        initSystemData();
        updateLaunchStats();
        incrementLoggedInLaunchCount();
        loadDefaultLaunchActions(context);
        updateOptimizationLevel();
        updateCoreVersion();
        // Clearing last discards any keys queued during init while broadcasts were off.
        pendingChanges.clear();
    }

    public boolean isExpired(JsonData cacheData) {
        // expiry is compared with Date.getTime, so it is epoch milliseconds; missing or empty
        // means never expired, and a non-numeric value throws NumberFormatException.
        String cacheUnixTimeStampString = (cacheData != null) ? cacheData.getStringOrEmpty("expiry") : "";

        if (TextUtils.isEmpty(cacheUnixTimeStampString)) {
            return false;
        } else {
            cacheUnixTimeStampString = cacheData.getStringOrEmpty("expiry");

            long expirationTime = Long.parseLong(cacheUnixTimeStampString);
            Date nowDate = new Date();

            // Expiry equal to the current time already counts as expired.
            return nowDate.getTime() >= expirationTime;
        }
    }

    public void putWithStoredMode(String key, JsonData value) {
        // Reuses the key's recorded mode, or "no" for an unknown key.
        put(key, value, storageModes.containsKey(key) ? storageModes.get(key) : "no");
    }

    /**
     * Re-reads the device state that can change while the app is away: the battery optimisation
     * level and each permission module's data.
     */
    public void refresh() {
        updateOptimizationLevel();
        // Runs the same task init registers for "OnModulesInit", here synchronously.
        new ModuleInitTask(context).onEvent();
    }

    /**
     * Calls updateDataOnStart with the captured Context on each permission module ModuleLoader
     * returns.
     */
    private static class ModuleInitTask implements EventTask {
        private Context context;

        public ModuleInitTask(Context context) {
            this.context = context;
        }

        private void updateModule(IPermissionModule module) {
            module.updateDataOnStart(context);
        }

        @Override
        public void onEvent() {
            ModuleLoader.Companion.getPermissions().forEach(module -> updateModule(module));
        }
    }
}
