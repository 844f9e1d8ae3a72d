/*
 * Reports one of four state strings for biometric login, checked in order: no context, no enrolled
 * biometrics, the platform otherwise unable, and then whether the feature is enabled and a login
 * form is saved. register must run before getState, or every call reports the platform as not
 * ready. The single shared instance keeps only the application context.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;

import androidx.biometric.BiometricManager;

import app.action2.DataStore;
import app.action2.JsonData;

/**
 * The state of biometric login on this device: whether the platform can authenticate, and whether
 * a login form has been persisted for it.
 */
public final class BiometricStateManager {
    private static final BiometricStateManager instance = new BiometricStateManager();
    private Context context;

    public static BiometricStateManager getInstance() {
        return instance;
    }

    public void register(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public String getState() {
        if (context == null) {
            return "biometricAuthenticationPlatformNotReady";
        }
        int status = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        // No enrolled biometrics is reported as the feature turned off, apart from any other
        // hardware error.
        if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            return "biometricAuthenticationFeatureTurnedOff";
        }
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            return "biometricAuthenticationPlatformNotReady";
        }
        JsonData system_data = DataStore.getInstance().getData("SystemData");
        // Both the flag and the saved form are needed; either one missing reports the login as not
        // persisted.
        boolean enabled = system_data != null && system_data.getBoolean("biometricAuthenticationEnabled");
        if (enabled && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
            return "allInfoAvailable";
        }
        return "loginInfoNotPersisted";
    }
}
