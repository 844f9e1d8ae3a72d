// Stand-in for the Firebase Remote Config SDK (com.google.firebase:firebase-config), which is not
// served here. Values are kept in memory: defaults plus values set with setValuesForTest; fetches
// complete at once.
package com.google.firebase.remoteconfig;

import java.util.Collections;
import java.util.Set;

public class ConfigUpdate {
    private final Set<String> updatedKeys;

    ConfigUpdate(Set<String> updatedKeys) {
        this.updatedKeys = Collections.unmodifiableSet(updatedKeys);
    }

    public Set<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
