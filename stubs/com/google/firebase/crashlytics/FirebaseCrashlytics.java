// Stand-in for the Firebase Crashlytics SDK (com.google.firebase:firebase-crashlytics), which is not
// served here. Reports are written to the Android log instead of being sent.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Real Crashlytics queues a non-fatal report for upload to Firebase; this stub only writes it
     * to the Android log.
     */
    public void recordException(Throwable throwable) {
        if (throwable != null) {
            Log.e(TAG, "Non-fatal exception recorded", throwable);
        }
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
