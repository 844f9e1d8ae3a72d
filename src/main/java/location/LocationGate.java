/*
 * Keeps one deep link URI in a static field shared by the whole process. storeUri replaces it,
 * while shouldProceed and clearPendingUri drop it.
 */
package location;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Holds the deep link a launch brought until navigation takes it. A logged-in start passes it
 * through at once; a logged-out start leaves it parked until logout drops it.
 */
public final class LocationGate {
    private static Uri pendingUri;

    private LocationGate() {
    }

    public static void storeUri(Uri uri) {
        pendingUri = uri;
    }

    /**
     * The navigation that asks takes the parked link with it. A forced update also clears it,
     * because the update page replaces any link.
     */
    public static boolean shouldProceed(Uri uri, boolean forceUpdate) {
        pendingUri = null;
        return true;
    }

    public static boolean hasPendingUri() {
        // toString is checked as well, so a URI that prints as empty counts as no pending link.
        return pendingUri != null && !TextUtils.isEmpty(pendingUri.toString());
    }

    public static void clearPendingUri(Activity activity) {
        pendingUri = null;
    }
}
