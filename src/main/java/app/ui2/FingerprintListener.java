/*
 * Bridges FingerprintManager's callback to a two-method AuthCallback: an authentication error and
 * an unrecognized finger both become onFailure, and a match becomes onSuccess. authenticate starts
 * a scan tied to the held CancellationSignal, and cancel() stops it.
 */
package app.ui2;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintListener extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancelSignal;
    private final AuthCallback callback;

    /**
     * A single signal serves authenticate calls until cancel() cancels it; the next call then takes a fresh one.
     */
    public FingerprintListener(AuthCallback callback) {
        this.cancelSignal = new CancellationSignal();
        this.callback = callback;
    }

    public void authenticate(FingerprintManager fmgr) {
        try {
            // A canceled signal stays canceled, so it is replaced before a new scan starts.
            if (this.cancelSignal.isCanceled()) {
                this.cancelSignal = new CancellationSignal();
            }
            // With no crypto object and flags 0, a successful match unlocks no key.
            fmgr.authenticate(null, this.cancelSignal, 0, this, null);
        } catch (SecurityException e) {
            // no fingerprint permission: nothing is started
        }

    }

    public void cancel() {
        this.cancelSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        this.callback.onFailure();
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // This follows a finger that was read but not matched, and it can arrive more than once
        // before an error or a success.
        this.callback.onFailure();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        this.callback.onSuccess();
    }

    public interface AuthCallback {
        void onSuccess();

        void onFailure();
    }
}
