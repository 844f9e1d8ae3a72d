/*
 * Walks the page stack of navigation.json with GOTO, BACK and CLEARPAGESTACK commands and checks
 * which page is current and which texts show. run dispatches one command and settles. tap clicks a
 * named button and advances the looper 500 ms so its delayed CLICK actions run. Tests that change
 * process-wide state, either member tokens or remote config values, restore it in finally blocks,
 * so later tests start logged out with a minimum version of 0.0.0.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.action2.JsonData;
import auth.AccessTokenStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class NavigationTest {
    private static final File CONTENT = new File("src/test/resources/content/navigation.json");

    static void run(AppHarness h, String json) throws Exception {
        new ActionDispatcher(null, new JsonData(json), h.activity(), null).execute(null);
        h.settle();
    }

    /** Taps the button named name; its CLICK actions run 500 ms later. */
    static void tap(AppHarness h, String name) throws Exception {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(h.activity().getWindow().getDecorView().findViewWithTag(name).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        h.settle();
    }

    @Test
    public void gotoAndBackWalkThePageStack() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        assertTrue(AppHarness.texts(h.activity()).contains("Login page"));
        tap(h, "OffersButton");
        TextView search = h.activity().getWindow().getDecorView().findViewWithTag("SearchInput");
        // The field is focused before the text is set so that it holds the typed value when the
        // page is left.
        search.requestFocus();
        search.setText("coffee");
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Detail\"}");
        List<String> texts = AppHarness.texts(h.activity());
        assertTrue(String.valueOf(texts), texts.contains("Detail page"));
        assertFalse(texts.contains("Offers page"));
        run(h, "{\"cmd\":\"BACK\"}");
        texts = AppHarness.texts(h.activity());
        assertTrue(String.valueOf(texts), texts.contains("Offers page"));
        assertEquals("Offers", h.activity().getCurrentPageName());
        // The typed search text reappears after BACK, so the page is restored and not rebuilt
        // empty.
        assertTrue("the page comes back as it was left", texts.contains("coffee"));
        run(h, "{\"cmd\":\"BACK\"}");
        assertTrue(AppHarness.texts(h.activity()).contains("Login page"));
        run(h, "{\"cmd\":\"BACK\"}");
        // BACK with only the first page left finishes the activity.
        assertTrue(h.activity().isFinishing());
    }

    @Test
    public void clearPageStackLeavesNothingToGoBackTo() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Offers\"}");
        // After the stack is cleared, BACK has no page to return to, so the activity finishes.
        run(h, "{\"cmd\":\"CLEARPAGESTACK\"}");
        run(h, "{\"cmd\":\"BACK\"}");
        assertTrue(h.activity().isFinishing());
    }

    @Test
    public void gotoIsRefusedWhileAnotherIsRunning() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        // This GOTO is not settled, so it is still running when the next GOTO arrives, and that
        // one is refused.
        new ActionDispatcher(null, new JsonData("{\"cmd\":\"GOTO\",\"target\":\"Offers\"}"), h.activity(), null).execute(null);
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Detail\"}");
        assertEquals("Offers", h.activity().getCurrentPageName());
        // Once the first GOTO has finished, the same command goes through.
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Detail\"}");
        assertEquals("Detail", h.activity().getCurrentPageName());
        // a GOTO to the page on screen does not stack it again
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"detail\"}");
        run(h, "{\"cmd\":\"BACK\"}");
        assertEquals("Offers", h.activity().getCurrentPageName());
    }

    @Test
    public void pagesFollowTheMembersLoginState() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        try {
            run(h, "{\"cmd\":\"GOTO\",\"target\":\"Home\"}");
            // While logged out, a GOTO to Home lands on Login instead.
            assertEquals("Login", h.activity().getCurrentPageName());
            // the refused GOTO must not hold back the next one
            AccessTokenStore.getInstance().saveMemberTokens("{\"responseCode\":\"SUCCESS\",\"token\":{\"memberAccessToken\":\"a\",\"memberRefreshToken\":\"r\",\"ttl\":600}}");
            run(h, "{\"cmd\":\"GOTO\",\"target\":\"Home\"}");
            assertTrue(AppHarness.texts(h.activity()).contains("Home page"));
            // A GOTO to Login while logged in is not stacked: after Offers, BACK returns to Home.
            run(h, "{\"cmd\":\"GOTO\",\"target\":\"Login\"}");
            run(h, "{\"cmd\":\"GOTO\",\"target\":\"Offers\"}");
            assertEquals("Offers", h.activity().getCurrentPageName());
            run(h, "{\"cmd\":\"BACK\"}");
            assertEquals("Home", h.activity().getCurrentPageName());
        } finally {
            // Clearing in finally logs the member out even when an assertion fails.
            AccessTokenStore.getInstance().clear();
        }
    }

    @Test
    public void oneTimeContentShowsOnlyOnce() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        run(h, "{\"cmd\":\"SHOWCUSTOMPOPUP\",\"target\":\"Promo\"}");
        assertTrue(AppHarness.texts(h.activity()).contains("Promo popup"));
        run(h, "{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\"Promo\"}");
        // Showing the one-time popup a second time shows nothing.
        run(h, "{\"cmd\":\"SHOWCUSTOMPOPUP\",\"target\":\"Promo\"}");
        assertFalse(AppHarness.texts(h.activity()).contains("Promo popup"));
    }

    @Test
    public void forceUpdatePageReplacesTheDefaultPageWhenTheAppIsTooOld() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A version name of 1.0 is below the remote minimum of 1.2.0, which makes the app count as
        // too old.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
        FirebaseRemoteConfig.getInstance().setValuesForTest(Collections.singletonMap("minAppVersion", "1.2.0"));
        try {
            AppHarness h = AppHarness.open(CONTENT);
            assertEquals(String.valueOf(AppHarness.texts(h.activity())), "ForceUpdate", h.activity().getCurrentPageName());
        } finally {
            // Resetting to 0.0.0 keeps every other test above the minimum.
            FirebaseRemoteConfig.getInstance().setValuesForTest(Collections.singletonMap("minAppVersion", "0.0.0"));
        }
    }

    @Test
    public void gotoResolvesAnExpressionTarget() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Offers\"}");
        // The part between |~ and ~| is evaluated, and SettingsData.loggedOutDefaultPage names the
        // page to open.
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"|~ SettingsData.loggedOutDefaultPage ~|\"}");
        List<String> texts = AppHarness.texts(h.activity());
        assertTrue(String.valueOf(texts), texts.contains("Login page"));
        assertEquals("Login", h.activity().getCurrentPageName());
    }

    @Test
    public void aLoggedInMemberStartsOnTheLoggedInDefaultPage() throws Exception {
        // The tokens are saved before the harness opens, so the start page is chosen for a
        // logged-in member.
        AccessTokenStore.getInstance().saveMemberTokens("{\"responseCode\":\"SUCCESS\",\"token\":{\"memberAccessToken\":\"a\",\"memberRefreshToken\":\"r\",\"ttl\":600}}");
        try {
            AppHarness h = AppHarness.open(CONTENT);
            assertTrue(String.valueOf(AppHarness.texts(h.activity())), AppHarness.texts(h.activity()).contains("Home page"));
        } finally {
            AccessTokenStore.getInstance().clear();
        }
    }
}
