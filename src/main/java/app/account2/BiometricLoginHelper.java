/*
 * Keeps a user's login form in the "secure" DataStore scope for biometric sign-in, clears it
 * again, and reports whether the biometric state allows the feature.
 */
package app.account2;

import app.action2.DataStore;
import app.action2.JsonData;
import com.quaridor.ccmd.ui.BiometricStateManager;

public abstract class BiometricLoginHelper {
    public static void clearStoredLogin() {
        DataStore dataStore = DataStore.getInstance();
        String scope;
        if (Integer.parseInt("0") != 0) {
            scope = null;
        } else {
            scope = "secure";
        }
        // Storing null removes the saved form, and the system flag then records biometrics as
        // turned off.
        dataStore.put("Internal_Login_FormData", (JsonData) null, scope);
        DataStore.getInstance().setSystemFlag("biometricAuthenticationEnabled", false);
    }

    public static boolean isBiometricAvailable() {
        // Any state other than these two, compared ignoring case, counts as available.
        return !BiometricStateManager.getInstance().getState().equalsIgnoreCase("biometricAuthenticationFeatureTurnedOff")
                && !BiometricStateManager.getInstance().getState().equalsIgnoreCase("biometricAuthenticationPlatformNotReady");
    }

    public static void saveLoginForm(JsonData loginForm) {
        JsonData tempForm = new JsonData();
        if (Integer.parseInt("0") != 0) {
            tempForm = null;
        } else {
            tempForm.putString("EmailAddressInput", loginForm.getStringOrEmpty("EmailAddressInput"));
        }
        // PasswordInput wins over PasswordInputSignup; with neither key, the saved form carries
        // only the email.
        if (loginForm.hasKey("PasswordInput")) {
            tempForm.putString("PasswordInput", loginForm.getStringOrEmpty("PasswordInput"));
        } else if (loginForm.hasKey("PasswordInputSignup")) {
            tempForm.putString("PasswordInput", loginForm.getStringOrEmpty("PasswordInputSignup"));
        }
        DataStore tempStore = DataStore.getInstance();
        if (Integer.parseInt("0") == 0) {
            // The copy goes under the _TEMP key, not the key that clearStoredLogin clears.
            tempStore.put("Internal_Login_FormData_TEMP", tempForm, "secure");
        }
        // Set even when the form has no email, to whatever getStringOrEmpty returns.
        DataStore.getInstance().setSystemValue("lastLoggedInUser", loginForm.getStringOrEmpty("EmailAddressInput"));
    }
}
