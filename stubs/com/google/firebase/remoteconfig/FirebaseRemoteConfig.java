// Stand-in for the Firebase Remote Config SDK (com.google.firebase:firebase-config), which is not
// served here. Values are kept in memory: defaults plus values set with setValuesForTest; fetches
// complete at once.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private final Set<ConfigUpdateListener> listeners = new LinkedHashSet<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch() {
        return fetch(settings.getMinimumFetchIntervalInSeconds());
    }

    /** There is no backend here: the fetch completes at once with the values already held. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // The interval argument is ignored and nothing is fetched, whereas the SDK fetches from
        // the backend unless the cached values are newer than the interval.
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        boolean changed = !active.equals(fetched);
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(changed);
    }

    public Task<Boolean> fetchAndActivate() {
        // No fetch happens here; activation alone takes the values set with setValuesForTest.
        return activate();
    }

    /**
     * Sets the values a fetch would bring (the stand-in's only source of remote values). Listeners
     * registered with addOnConfigUpdateListener are told the changed keys.
     */
    public void setValuesForTest(Map<String, String> values) {
        Set<String> keys = new LinkedHashSet<>();
        Set<ConfigUpdateListener> targets;
        synchronized (this) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (!entry.getValue().equals(fetched.get(entry.getKey()))) {
                    keys.add(entry.getKey());
                }
            }
            fetched.putAll(values);
            targets = new LinkedHashSet<>(listeners);
        }
        if (!keys.isEmpty()) {
            ConfigUpdate update = new ConfigUpdate(keys);
            for (ConfigUpdateListener listener : targets) {
                listener.onUpdate(update);
            }
        }
    }

    public synchronized ConfigUpdateListenerRegistration addOnConfigUpdateListener(ConfigUpdateListener listener) {
        listeners.add(listener);
        // Listeners are called only from setValuesForTest, on its thread, and onError is never
        // called, unlike the SDK, which listens for realtime updates from the backend.
        return () -> {
            synchronized (FirebaseRemoteConfig.this) {
                listeners.remove(listener);
            }
        };
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : defaults.keySet()) {
            all.put(key, getValue(key));
        }
        for (String key : active.keySet()) {
            all.put(key, getValue(key));
        }
        return all;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (active.containsKey(key)) {
            return new FirebaseRemoteConfigValue(active.get(key), FirebaseRemoteConfigValue.VALUE_SOURCE_REMOTE);
        }
        if (defaults.containsKey(key)) {
            return new FirebaseRemoteConfigValue(defaults.get(key), FirebaseRemoteConfigValue.VALUE_SOURCE_DEFAULT);
        }
        return new FirebaseRemoteConfigValue(DEFAULT_VALUE_FOR_STRING, FirebaseRemoteConfigValue.VALUE_SOURCE_STATIC);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }
}
