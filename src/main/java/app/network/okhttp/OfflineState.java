/*
 * Both methods return constants. getOfflineValue returns the shared boxed Boolean.FALSE, never
 * null.
 */
package app.network.okhttp;

/**
 * Offline switch read before a member token renewal: while offline no renewal is sent and the
 * offline value stands for its result. The app has no offline mode, so it is never on.
 */
public final class OfflineState {
    private OfflineState() {
    }

    public static boolean isOffline() {
        return false;
    }

    public static Boolean getOfflineValue() {
        return Boolean.FALSE;
    }
}
