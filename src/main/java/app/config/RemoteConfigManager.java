/*
 * Sets up Firebase Remote Config once per process and mirrors its values into a persisted JSON
 * record in the DataStore under "FirebaseConfigData". initialize seeds that record on first run,
 * then builds one Task chain: apply fetch-interval settings, set defaults, fetch, activate,
 * register a real-time update listener, and finally copy every value plus a computed
 * needForceUpdate flag into the record. The static initTask both marks that the chain exists and
 * lets callers wait on it through getInitTask.
 */
package app.config;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.res.Resources;

import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.rocketrewards.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.action2.DataStore;
import app.action2.JsonData;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import app.ui2.DebugLog;

public abstract class RemoteConfigManager {
    /**
     * Null until initialize runs; afterwards it holds the tail of the chain, which completes after
     * the mirroring step.
     */
    private static Task initTask;

    public static final FirebaseRemoteConfig getRemoteConfig() {
        return getRemoteConfigInstance();
    }

    private static final DataStore getConfigStorage() {
        DataStore dataStore = DataStore.getInstance();

        return dataStore;
    }

    /**
     * Throws Kotlin's UninitializedPropertyAccessException if called before initialize.
     */
    public static final Task getInitTask() {
        Task task = initTask;
        if (task != null) {
            return task;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sInitTask");
        return null;
    }

    /**
     * The interval is configured in minutes as an integer resource and converted, e.g. 15 minutes
     * gives 900 seconds; it feeds both the settings and the explicit fetch call.
     */
    private static final long getMinimumFetchIntervalSeconds() {
        CcmdApplication.Companion companion = CcmdApplication.Companion;
        Context context = companion.getInstance();
        Intrinsics.checkNotNull(context);
        Resources resources = context.getResources();
        int minutes = resources.getInteger(R.integer.firebase_remote_minimum_fetch_interval_in_minutes);
        return TimeUnit.MINUTES.toSeconds(minutes);
    }

    private static final FirebaseRemoteConfig getRemoteConfigInstance() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        Intrinsics.checkNotNullExpressionValue(remoteConfig, "getInstance(...)");
        return remoteConfig;
    }

    private static final JsonData getConfigData() {
        return getConfigStorage().getData("FirebaseConfigData");
    }

    /**
     * Returns at once if the chain was already built, so repeated calls neither refetch nor
     * register a second update listener.
     */
    public static final void initialize() {
        if (initTask != null) {
            return;
        }
        if (getConfigData() == null) {
            getConfigStorage().put("FirebaseConfigData", new JsonData("{}"), "persist");
        }
        AppVersion currentVersion = AppVersionParser.getCurrentAppVersion();
        CharSequence storedMinVersion = getConfigData().getStringOrEmpty("minAppVersion");
        Intrinsics.checkNotNullExpressionValue(storedMinVersion, "getString(...)");
        // When no minimum is stored yet, the installed version is written as the minimum (0.0.0 if
        // it can't be read), and needForceUpdate starts false until the final step computes it.
        if (storedMinVersion.length() == 0) {
            JsonData configData = getConfigData();
            configData.putString("minAppVersion",
                    (currentVersion == null
                    ? new AppVersion(CollectionsKt.listOf(new Integer[]{0, 0, 0})) : currentVersion)
                    .toString());
            configData.putBoolean("needForceUpdate", false);
        }

        FirebaseRemoteConfig remoteConfig = getRemoteConfigInstance();
        // None of the continuation steps checks its argument, and continueWith and
        // continueWithTask run whether or not the previous task succeeded. The failure listeners
        // only record fetch and activation errors, so a failed fetch still leads to activation and
        // to mirroring whatever values are active.
        Task task = remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(getMinimumFetchIntervalSeconds()).build())
                .continueWithTask(it -> setDefaults(currentVersion, it))
                .continueWithTask(it -> fetchWithInterval(it))
                .addOnFailureListener(ex -> logFetchError(ex))
                .continueWithTask(it -> activateConfig(it))
                .addOnFailureListener(ex -> logActivateError(ex))
                .continueWith(it -> addConfigUpdateListener(it))
                .continueWith(it -> syncConfigValues(it));
        Intrinsics.checkNotNullExpressionValue(task, "continueWith(...)");
        initTask = task;
    }

    private static final Task setDefaults(AppVersion currentVersion, Task it) {
        Intrinsics.checkNotNullParameter(it, "it");
        FirebaseRemoteConfig remoteConfigInstance = getRemoteConfigInstance();

        return remoteConfigInstance.setDefaultsAsync(MapsKt.mapOf(TuplesKt.to("minAppVersion", currentVersion)));
    }

    private static final Task fetchWithInterval(Task it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return getRemoteConfigInstance().fetch(getMinimumFetchIntervalSeconds());
    }

    private static final void logFetchError(Exception ex) {
        Intrinsics.checkNotNullParameter(ex, "ex");
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    private static final Task activateConfig(Task it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return getRemoteConfigInstance().activate();
    }

    private static final void logActivateError(Exception ex) {
        Intrinsics.checkNotNullParameter(ex, "ex");
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    private static final ConfigUpdateListenerRegistration addConfigUpdateListener(Task it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return getRemoteConfigInstance().addOnConfigUpdateListener(new ConfigUpdateListener());
    }

    /**
     * Runs last in the chain: every key from getAll, defaults included, is written into the record
     * as a string, the flag is recomputed, and the record is put back into the store. Returns Unit
     * because it serves as a continuation.
     */
    private static final Unit syncConfigValues(Task it) {
        Intrinsics.checkNotNullParameter(it, "it");
        Map all = getRemoteConfigInstance().getAll();
        Intrinsics.checkNotNullExpressionValue(all, "getAll(...)");
        // Mirror every remote value into the locally stored config data.
        for (Object item : all.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            FirebaseRemoteConfigValue value = (FirebaseRemoteConfigValue) entry.getValue();
            getConfigData().putString(key, value.asString());
        }
        getConfigData().putBoolean("needForceUpdate", isForceUpdateRequired());
        DataStore configStorage = getConfigStorage();
        configStorage.put("FirebaseConfigData", getConfigData(), "persist");
        return Unit.INSTANCE;
    }

    /**
     * True only when both versions parse and the remote minimum is greater: minimum "2.1.0"
     * against installed 2.0.5 gives differences [0, 1, -5], so 1 and true. Equal versions, or
     * either one null, give false.
     */
    public static final boolean isForceUpdateRequired() {
        FirebaseRemoteConfig remoteConfigInstance = getRemoteConfigInstance();
        String minVersion = remoteConfigInstance.getString("minAppVersion");

        Intrinsics.checkNotNullExpressionValue(minVersion, "getString(...)");
        AppVersion parseVersion = AppVersionParser.parseVersion(minVersion);
        DebugLog.logDebug("RemoteConfig", "RemoteConfig minVer = " + parseVersion + "  ");
        AppVersion currentAppVersion = AppVersionParser.getCurrentAppVersion();
        return parseVersion != null && currentAppVersion != null && parseVersion.compareVersion(currentAppVersion) > 0;
    }
}
