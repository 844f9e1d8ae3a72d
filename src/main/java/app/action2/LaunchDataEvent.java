/*
 * Carries fetched launch data and an optional refresh flag as an event task whose onEvent passes
 * both to ContentCache's broadcastFetchFinished.
 */
package app.action2;

import kotlin.jvm.internal.Intrinsics;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.melvero.common.event.EventTask;

public final class LaunchDataEvent implements EventTask {
    private final Boolean refreshFlag;
    private final JsonData launchData;
    private final CcmdActivity activity;

    public LaunchDataEvent(Boolean refreshFlag, JsonData launchData) {
        this(refreshFlag, launchData, null);
    }

    public LaunchDataEvent(Boolean refreshFlag, JsonData launchData, CcmdActivity activity) {
        // Only launchData is checked for null; refreshFlag and activity may be null, and the
        // two-argument constructor passes no activity.
        Intrinsics.checkNotNullParameter(launchData, "launchData");
        this.refreshFlag = refreshFlag;
        this.launchData = launchData;
        this.activity = activity;
    }

    @Override
    public void onEvent() {
        ContentCache.getInstance().broadcastFetchFinished(refreshFlag, launchData);
    }
}
