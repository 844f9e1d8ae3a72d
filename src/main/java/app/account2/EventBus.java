/*
 * Sends analytics through the AnalyticsTracker singleton, reached from this one shared instance.
 * init passes the context on to the tracker. post sends a named event tagged with where it came
 * from. track sends a screen or popup view with the screen's name and the activity's class.
 */
package app.account2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * App events and screen views for analytics, sent through AnalyticsTracker's Firebase Analytics
 * handle.
 */
public final class EventBus {
    public enum EventType { SCREEN_VIEW, CUSTOM_POPUP_VIEW }

    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    public void init(Context context) {
        AnalyticsTracker.companion.getInstance().init(context);
    }

    public void post(String event, Object source) {
        Bundle bundle = new Bundle();
        if (source != null) {
            // Only the simple class name is sent, so a source of class MainActivity gives
            // "MainActivity"; a null source sends an empty bundle.
            bundle.putString("source", source.getClass().getSimpleName());
        }
        AnalyticsTracker.companion.getInstance().trackEvent(event, bundle);
    }

    public void track(String analyticsTag, EventType type, String screenName, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", activity.getClass().getSimpleName());
        // A null or empty tag is left out of the bundle.
        if (!TextUtils.isEmpty(analyticsTag)) {
            bundle.putString("analyticsTag", analyticsTag);
        }
        // Every type other than SCREEN_VIEW is sent as "custom_popup_view".
        AnalyticsTracker.companion.getInstance().trackEvent(type == EventType.SCREEN_VIEW ? "screen_view" : "custom_popup_view", bundle);
    }
}
