/*
 * Checks how an incoming link picks the first page. launchWith loads the test content and starts
 * the activity with a VIEW intent for the link, and each test asserts on the shown texts and on
 * the DataStore entries the link leaves. The cases are an app link with query parameters, a
 * push-notification launch carrying its link as intent data, a link to a members-only page held
 * until login, and a referral link whose real target travels in a query parameter.
 */
package app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.ActionDispatcher;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.DataStore;
import app.action2.JsonData;
import auth.AccessTokenStore;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class DeepLinksTest {
    private static final File CONTENT = new File("src/test/resources/content/deeplinks.json");

    @Before
    public void newProcess() throws Exception {
        start.FreshProcess.reset();
    }

    /**
     * Content is loaded before the harness is built, so the launch already sees this file's pages.
     */
    private static AppHarness launchWith(String link) throws Exception {
        AppHarness.loadContent(CONTENT);
        AppHarness h = new AppHarness();
        h.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return h;
    }

    @Test
    public void appSchemeLinkOpensItsPageWithItsParameters() throws Exception {
        AppHarness h = launchWith("http://app/Offers?promo=P1");
        assertTrue(AppHarness.texts(h.activity()).contains("Offers page"));
        // The link's query parameters land in DeepLinkData under their own names.
        assertEquals("P1", DataStore.getInstance().getData("DeepLinkData").getStringOrEmpty("promo"));
    }

    @Test
    public void pushNotificationLaunchOpensItsDataLink() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        // Relaunches with an explicit activity intent marked as coming from a push notification,
        // with the link set as the intent data.
        Intent push = new Intent(h.activity(), CcmdActivity.class).putExtra("launchFrom", "PushNotification")
                .setData(Uri.parse("http://app/Offers"));
        h.controller = Robolectric.buildActivity(CcmdActivity.class, push).setup();
        h.settle();
        assertTrue(AppHarness.texts(h.activity()).contains("Offers page"));
    }

    @Test
    public void linkToAMembersPageWaitsForLogin() throws Exception {
        AppHarness h = launchWith("http://app/Rewards");
        // With no member tokens the app stays on the landing page and keeps the link for later.
        assertTrue(AppHarness.texts(h.activity()).contains("Landing page"));
        assertEquals("http://app/Rewards", DataStore.getInstance().getData("Internal_DeferredDeepLinkData").getStringOrEmpty("deepLinkUri"));
        // Saving member tokens makes the member signed in for the app.
        AccessTokenStore.getInstance().saveMemberTokens("{\"responseCode\":\"SUCCESS\",\"token\":{\"memberAccessToken\":\"a\",\"memberRefreshToken\":\"r\",\"ttl\":3600}}");
        // The GOTO names Offers, yet the deferred link is followed and Rewards opens; the stored
        // link is cleared afterwards.
        new ActionDispatcher(null, new JsonData("{\"cmd\":\"GOTO\",\"target\":\"Offers\"}"), h.activity(), null).execute(null);
        h.settle();
        assertTrue(AppHarness.texts(h.activity()).contains("Rewards page"));
        assertNull(DataStore.getInstance().getData("Internal_DeferredDeepLinkData"));
    }

    @Test
    public void referralLinkHandsOverItsParametersAndTarget() throws Exception {
        // The target link is URL-encoded into a query parameter next to the campaign. The app
        // opens that target and stores the other parameters.
        AppHarness h = launchWith("http://open/?campaign=C7&%24deeplink=" + Uri.encode("http://app/Offers"));
        assertTrue(AppHarness.texts(h.activity()).contains("Offers page"));
        assertEquals("C7", DataStore.getInstance().getData("Internal_BranchReferringParamData").getStringOrEmpty("campaign"));
    }
}
