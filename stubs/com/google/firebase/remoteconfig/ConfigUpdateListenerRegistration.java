// Stand-in for the Firebase Remote Config SDK (com.google.firebase:firebase-config), which is not
// served here. Values are kept in memory: defaults plus values set with setValuesForTest; fetches
// complete at once.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListenerRegistration {
    void remove();
}
