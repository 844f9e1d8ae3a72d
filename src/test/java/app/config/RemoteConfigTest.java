/*
 * Checks RemoteConfigManager's force-update decision by pushing minAppVersion values into
 * FirebaseRemoteConfig and comparing them with the installed versionName. Each push reaches the
 * app's update listener, which activates it before isForceUpdateRequired is read. A minimum that
 * cannot be parsed is logged to the FirebaseCrashlytics tag and does not force an update.
 */
package app.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private static boolean forcedBy(String minAppVersion) {
        // A remote change reaches the app's update listener, which activates it at once.
        FirebaseRemoteConfig.getInstance().setValuesForTest(Collections.singletonMap("minAppVersion", minAppVersion));
        return RemoteConfigManager.isForceUpdateRequired();
    }

    @Test
    public void onlyAHigherRemoteMinimumForcesAnUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the installed version to 2.4 through the package manager shadow, then idles the
        // main looper so pending startup work runs before the first remote change.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.4";
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The suffix is dropped and 2.4 reads as 2.4.0.
            assertTrue(forcedBy("2.4.1-rc1"));
            // A minimum of 2 is lower than 2.4, so no update is forced.
            assertFalse(forcedBy("2"));
            // A minimum that does not parse never forces an update; the parse failure is reported.
            assertFalse(forcedBy("3.x"));
            // Takes the most recent entry logged under the FirebaseCrashlytics tag, which should
            // be the report of the failed parse.
            ShadowLog.LogItem report = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(ShadowLog.getLogsForTag("FirebaseCrashlytics").size() - 1);
            assertTrue(report.throwable instanceof NumberFormatException);
        } finally {
            // Resets the minimum to 0.0.0 even if an assertion fails, so a forcing value does not
            // carry over to other tests.
            FirebaseRemoteConfig.getInstance().setValuesForTest(Collections.singletonMap("minAppVersion", "0.0.0"));
        }
    }
}
