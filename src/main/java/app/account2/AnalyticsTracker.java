/*
 * Sends analytics events to Firebase Analytics through one shared tracker obtained with
 * companion.getInstance(). init must run first: until then firebaseAnalytics is null and
 * trackEvent drops every event without error. trackElementEvent turns a page component into a Tap
 * or View event, with a bundle naming its root page, tag and name, and forwards it to trackEvent.
 * Each View tag is logged at most once until clearTrackedViews empties the set.
 */
package app.account2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;
import android.os.Bundle;

import com.quaridor.ccmd.ui.PageComponent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;

public final class AnalyticsTracker {
    /**
     * Static entry point; getInstance hands back the same tracker on every call.
     */
    public static final Companion companion = new Companion(null);
    private FirebaseAnalytics firebaseAnalytics;
    // Tags of "View" events already sent; each is logged once until cleared
    private HashSet<String> trackedViewTags = new HashSet<>();

    /**
     * The tracker is built when this holder class is first loaded, which the JVM does once, on the
     * first getInstance call.
     */
    private static final class SingletonHolder {
        public static final SingletonHolder instance = new SingletonHolder();
        private static final AnalyticsTracker tracker = new AnalyticsTracker();

        public final AnalyticsTracker getTracker() {
            return tracker;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final AnalyticsTracker getInstance() {
            return SingletonHolder.instance.getTracker();
        }
    }

    /**
     * This is the only reset for the View dedupe; otherwise tags pile up for as long as the shared
     * tracker lives.
     */
    public final void clearTrackedViews() {
        this.trackedViewTags.clear();
    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public final void trackEvent(String eventName, Bundle bundle) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(bundle, "bundle");
        }
        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * eventType selects which tag the element supplies. Only "Tap" and "View" lead to an event;
     * any other type builds the bundle and then returns without logging.
     */
    public final void trackElementEvent(String eventType, PageComponent element) {
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        Bundle bundle = null;
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(element, "element");
        }
        String analyticsTag = element.getAnalyticsTag(eventType);
        Intrinsics.checkNotNullExpressionValue(analyticsTag, Integer.parseInt("0") == 0 ? "getAnalyticsTag(...)" : null);
        // An empty tag means the element is not tracked for this event type, so nothing is sent.
        boolean isEmpty = analyticsTag.isEmpty();
        int hasTrackedViews = 1;
        if (!isEmpty) {
            String analyticsTag2 = element.getAnalyticsTag(eventType);
            Intrinsics.checkNotNull(analyticsTag2);
            if (!(!analyticsTag2.isEmpty())) {
                return;
            }
            Bundle bundle2 = new Bundle();
            if (Integer.parseInt("0") != 0) {
                bundle2 = null;
            } else {
                // For a root named Home and the tag banner, the bundle holds analyticsTag
                // "Home-banner", plus the element name as item_name.
                bundle2.putString("analyticsTag", element.getRoot().getName() + "-" + analyticsTag2);
                bundle = bundle2;
            }
            bundle.putString("item_name", element.getName());
            if (Intrinsics.areEqual(eventType, "Tap")) {
                trackEvent("Tap", bundle);
            } else if (Intrinsics.areEqual(eventType, "View")) {
                // The empty-set shortcut gives the same outcome as the contains test: a tag not
                // yet in the set is logged and then recorded.
                if (this.trackedViewTags.isEmpty()) {
                    hasTrackedViews = 0;
                }
                if (hasTrackedViews == 0 || !this.trackedViewTags.contains(analyticsTag2)) {
                    if (Integer.parseInt("0") == 0) {
                        trackEvent("View", bundle);
                    }
                    // The set keys on the bare tag, not the root-prefixed one, so the same tag
                    // under two root pages is logged as a View only once.
                    this.trackedViewTags.add(analyticsTag2);
                }
            }
        }
    }
}
