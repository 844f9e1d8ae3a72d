/*
 * Drives the fingerprint sign-in flow end to end under Robolectric. Content actions go through
 * ActionDispatcher, the platform biometric and fingerprint services are faked through their
 * shadows, and the harness is settled before each assertion. The test enrols a saved login and
 * checks that it is stored encrypted and its temporary copy cleared, then signs in with it. It
 * then removes the fingerprints and checks that the next sign-in forgets the login. Each test
 * starts from a reset process, so singletons such as DataStore and the biometric state carry
 * nothing over.
 */
package app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.BiometricStateManager;
import com.quaridor.ccmd.ui.CcmdActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.action2.DataStore;
import app.action2.JsonData;
import app.auth.EncryptedDataLoader;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class BiometricsTest {
    @Before
    public void newProcess() throws Exception {
        start.FreshProcess.reset();
    }

    private AppHarness h;

    /**
     * Runs one action as content would, then settles the harness so the dialogs, fragments and
     * posted work it started exist before the caller asserts.
     */
    private void run(String action) throws Exception {
        new ActionDispatcher(null, new JsonData(action), h.activity(), null).execute(null);
        h.settle();
    }

    /**
     * Sets both the BiometricManager and the FingerprintManager shadows, so whichever service the
     * app consults sees the same enrolment.
     */
    private void fingerprintEnrolled(boolean enrolled) {
        CcmdActivity a = h.activity();
        ShadowBiometricManager bm = Shadow.extract(a.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(true);
        // the shadow answers a non-zero "authenticator type" as the platform's status code
        bm.setAuthenticatorType(enrolled ? 0 : BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        ShadowFingerprintManager fm = Shadow.extract(a.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(enrolled ? 1 : 0);
    }

    private void touchSensor() throws Exception {
        ((ShadowFingerprintManager) Shadow.extract(h.activity().getSystemService(Context.FINGERPRINT_SERVICE))).authenticationSucceeds();
        h.settle();
    }

    @Test
    public void enrolThenSignInOrForgetWhenFingerprintsRemoved() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/device.json"));
        fingerprintEnrolled(true);
        BiometricLoginHelper.saveLoginForm(new JsonData("{\"EmailAddressInput\":\"a@b.co\",\"PasswordInput\":\"pw123\"}"));
        // Saving the form reaches only the first state; the login is not kept until a fingerprint
        // confirms it.
        assertEquals("loginInfoNotPersisted", BiometricStateManager.getInstance().getState());

        run("{\"cmd\":\"ACQUIREBIOMETRICAUTHENTICATION\"}");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fingerprint Login", shadowOf(ask).getTitle());
        // Accepting the prompt opens the acquire popup as a fragment under its tag.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        assertNotNull(h.activity().getSupportFragmentManager().findFragmentByTag("showFingerprintPopupForAcquire"));
        touchSensor();
        assertEquals("allInfoAvailable", BiometricStateManager.getInstance().getState());
        // After the touch the temporary copy of the form is gone and the login sits under its
        // permanent key.
        assertNull(DataStore.getInstance().getData("Internal_Login_FormData_TEMP"));
        // the key vault: stored encrypted, read back by a new loader
        String raw = h.activity().getSharedPreferences("ccmdQuaridor", Context.MODE_PRIVATE).getString("Internal_Login_FormData", "");
        // The stored preference must be non-empty and must not hold the password in clear text; on
        // failure the message shows the raw value.
        assertFalse(raw, raw.isEmpty() || raw.contains("pw123"));
        assertTrue(new EncryptedDataLoader(h.activity()).getString("Internal_Login_FormData", "").contains("pw123"));

        run("{\"cmd\":\"BIOMETRICAUTHENTICATION\",\"target\":\"Offers\"}");
        assertNotNull(h.activity().getSupportFragmentManager().findFragmentByTag("showFingerprintPopupForVerify"));
        touchSensor();
        // A successful touch closes the verify popup.
        assertNull(h.activity().getSupportFragmentManager().findFragmentByTag("showFingerprintPopupForVerify"));

        // fingerprints removed from the device: the next sign-in forgets the stored login
        fingerprintEnrolled(false);
        run("{\"cmd\":\"BIOMETRICAUTHENTICATION\",\"target\":\"Offers\"}");
        // After the sign-in with no fingerprints enrolled, both the stored login and the enabled
        // flag have been removed.
        assertNull(DataStore.getInstance().getData("Internal_Login_FormData"));
        assertFalse(DataStore.getInstance().getSystemData().getBoolean("biometricAuthenticationEnabled"));
    }
}
