/*
 * Covers the member session: a login stores member tokens with a ttl, and the activity's logout,
 * armed through TaskRunner, ends the session once the token has expired. LOGOUT clears
 * credentials, member data, the API token and the page stack, fires LogoutEvent and then shows a
 * login page or the action's target. The last test checks which token responses AccessTokenStore
 * accepts and when the stored API token counts as valid.
 */
package app.network.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvero.common.event.EventManager;
import com.quaridor.ccmd.ui.ActionDispatcher;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action.ViewHelper;
import app.action2.DataStore;
import app.action2.JsonData;
import auth.AccessTokenStore;
import start.AppHarness;
import start.CapturingJobScheduler;

/** Member session: the expiry timer armed by a login, and LOGOUT. No server answer is needed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class SessionTest {
    /**
     * navigation.json supplies the Home, Detail, Offers and login pages that the assertions name.
     */
    private static final File CONTENT = new File("src/test/resources/content/navigation.json");

    /** Logs a member in as a login response would, with a member token good for ten minutes. */
    private static AppHarness loggedIn() throws Exception {
        // Tokens are saved before the app opens, so startup already sees a logged-in member and
        // lands on Home.
        AccessTokenStore.getInstance().saveMemberTokens("{\"responseCode\":\"SUCCESS\",\"token\":{\"memberAccessToken\":\"a\",\"memberRefreshToken\":\"r\",\"ttl\":600}}");
        AppHarness h = AppHarness.open(CONTENT);
        assertEquals("Home", h.activity().getCurrentPageName());
        return h;
    }

    private static void run(AppHarness h, String action) throws Exception {
        new ActionDispatcher(null, new JsonData(action), h.activity(), null).execute(null);
        h.settle();
    }

    /**
     * Cancels pending TaskRunner work, such as the session timer, and clears the tokens, so one
     * test's timer or session cannot act in the next.
     */
    @After
    public void clearTokens() {
        TaskRunner.cancelAll();
        AccessTokenStore.getInstance().clear();
    }

    @Test
    public void theSessionTimerLogsTheMemberOutOnceTheTokenExpires() throws Exception {
        AppHarness h = loggedIn();
        // Armed with the logout, as a login or sign-up arms it (their requests cannot be answered
        // here, and the failed answer cancels the timer).
        TaskRunner.run(() -> h.activity().logout(new JsonData()));
        // Sixty-one seconds pass while the token is still valid for ten minutes, so the timer has
        // checked at least once and must leave the member logged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        h.settle();
        assertEquals("a valid token keeps the session", "Home", h.activity().getCurrentPageName());
        // A ttl of 0 makes the stored token expired at once, so the timer's next check, within
        // sixty seconds, logs the member out.
        AccessTokenStore.getInstance().saveMemberTokens("{\"responseCode\":\"SUCCESS\",\"token\":{\"memberAccessToken\":\"a\",\"memberRefreshToken\":\"r\",\"ttl\":0}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        h.settle();
        assertTrue(String.valueOf(AppHarness.texts(h.activity())), AppHarness.texts(h.activity()).contains("Login page"));
        assertFalse(ViewHelper.hasCredentials());
    }

    @Test
    public void logoutClearsMemberDataAndThePageStack() throws Exception {
        AppHarness h = loggedIn();
        // An API token and member data are stored first, so the test can check that LOGOUT removes
        // both.
        DataStore.getInstance().put("ApiAccessTokenContainer", new JsonData("{\"accessToken\":\"api\"}"), "secure");
        DataStore.getInstance().put("MemberData", new JsonData("{\"firstName\":\"Ann\"}"), "persist");
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Detail\"}");
        // A one-element array lets the event lambda record that it ran.
        boolean[] told = {false};
        EventManager.addEventTask("LogoutEvent", () -> told[0] = true);
        run(h, "{\"cmd\":\"LOGOUT\"}");
        assertTrue("logout listeners are told", told[0]);
        assertTrue(String.valueOf(AppHarness.texts(h.activity())), AppHarness.texts(h.activity()).contains("Login page"));
        assertFalse(ViewHelper.hasCredentials());
        assertNull(DataStore.getInstance().getData("MemberData"));
        assertNull("the API token goes too", AccessTokenStore.getInstance().getAccessToken());
        // The page stack is cleared on logout, so BACK has no page to return to and finishes the
        // activity.
        run(h, "{\"cmd\":\"BACK\"}");
        assertTrue("nothing to go back to after logout", h.activity().isFinishing());
    }

    @Test
    public void logoutGoesToItsTarget() throws Exception {
        AppHarness h = loggedIn();
        // With a target, LOGOUT opens that page instead of the login page.
        run(h, "{\"cmd\":\"LOGOUT\",\"target\":\"Offers\"}");
        assertEquals("Offers", h.activity().getCurrentPageName());
    }

    @Test
    public void onlySuccessfulTokenResponsesAreKept() throws Exception {
        AccessTokenStore store = AccessTokenStore.getInstance();
        // A response whose responseCode is FAILURE is rejected, even though its token fields are
        // complete.
        assertFalse(store.saveMemberTokens("{\"responseCode\":\"FAILURE\",\"token\":{\"memberAccessToken\":\"a\",\"memberRefreshToken\":\"r\",\"ttl\":600}}"));
        // This SUCCESS response carries an errors list and no refreshToken, and it is expected to
        // be rejected.
        assertFalse(store.saveApiTokens("{\"responseCode\":\"SUCCESS\",\"errors\":[],\"accessToken\":\"x\",\"expiresIn\":600}"));
        assertFalse(ViewHelper.hasCredentials());
        assertFalse(store.hasValidAccessToken());
        assertTrue(store.saveApiTokens("{\"responseCode\":\"SUCCESS\",\"accessToken\":\"x\",\"refreshToken\":\"y\",\"expiresIn\":600}"));
        assertTrue(store.hasValidAccessToken() && store.hasRefreshToken());
        // A response with expiresIn 0 is still saved, but the token it stores is not valid.
        assertTrue(store.saveApiTokens("{\"responseCode\":\"SUCCESS\",\"accessToken\":\"x\",\"refreshToken\":\"y\",\"expiresIn\":0}"));
        assertFalse("an expired API token must be renewed", store.hasValidAccessToken());
    }
}
