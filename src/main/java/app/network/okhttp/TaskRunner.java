/*
 * Keeps at most one pending check, in the static pending field, posted on a main-looper Handler.
 * run cancels any earlier check, then arms one that fires after 60 s and reposts itself while the
 * token is valid; execute is the same call. reset, onRequestFailed and stop only cancel.
 */
package app.network.okhttp;

import android.os.Handler;
import android.os.Looper;

import auth.AccessTokenStore;

import kotlin.jvm.functions.Function0;

/**
 * Session-expiry timer. Armed right after a login or sign-up is sent, with the logout to run. Once
 * a minute it checks the member access token; when the token is gone or expired the logout runs.
 * A failed login, a failed token renewal and the logout itself cancel the timer.
 */
public final class TaskRunner {
    private static final long CHECK_INTERVAL_MS = 60 * 1000L;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable pending;

    private TaskRunner() {
    }

    public static synchronized void run(final Function0<?> onExpired) {
        cancelAll();
        pending = new Runnable() {
            @Override
            public void run() {
                if (AccessTokenStore.getInstance().hasValidMemberAccessToken()) {
                    // Reposts the same Runnable object, so removeCallbacks(pending) in cancelAll
                    // still finds it.
                    handler.postDelayed(this, CHECK_INTERVAL_MS);
                } else {
                    // Cleared before the callback, so a logout that calls cancelAll finds nothing
                    // to remove, and one that calls run arms a fresh timer.
                    pending = null;
                    onExpired.invoke();
                }
            }
        };
        // The first check comes a full interval after arming, not at once.
        handler.postDelayed(pending, CHECK_INTERVAL_MS);
    }

    public static void execute(Function0<?> onExpired) {
        run(onExpired);
    }

    public static synchronized void cancelAll() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public static void reset() {
        cancelAll();
    }

    public static void onRequestFailed() {
        cancelAll();
    }

    public static void stop() {
        cancelAll();
    }
}
