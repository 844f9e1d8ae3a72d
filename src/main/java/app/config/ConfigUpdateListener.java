/*
 * Handles real-time Remote Config pushes: onUpdate activates the newly fetched values so later
 * reads see them, and onError reports the failure to Crashlytics and prints its stack trace.
 */
package app.config;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.ui2.DebugLog;

public final class ConfigUpdateListener implements com.google.firebase.remoteconfig.ConfigUpdateListener {
    ConfigUpdateListener() {
    }

    @Override
    public void onUpdate(ConfigUpdate configUpdate) {
        Intrinsics.checkNotNullParameter(configUpdate, "configUpdate");
        DebugLog.logDebug("RemoteConfig", "RemoteConfig onUpdate called ");
        FirebaseRemoteConfig remoteConfig = RemoteConfigManager.getRemoteConfig();

        // Only activates; it does not rewrite the values RemoteConfigManager mirrors into its data
        // store.
        remoteConfig.activate();
    }

    @Override
    public void onError(FirebaseRemoteConfigException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        FirebaseCrashlytics.getInstance().recordException(error);
        error.printStackTrace();
    }
}
