/*
 * isTrackingAllowed ignores its context and always returns true, so every caller goes ahead with
 * tracking.
 */
package app.tracking;

import android.content.Context;

/**
 * Reports whether the app may track the user. Android has no app-tracking prompt, so tracking is
 * allowed.
 */
public final class TrackingHelper {
    private TrackingHelper() {
    }

    public static boolean isTrackingAllowed(Context context) {
        return true;
    }
}
