/*
 * Opens push.json and checks the Marketing Cloud wiring: the SDK config built from the content's
 * ids, registration of the stored member's account number and last name, the launch intents built
 * for tapped pushes, and the GETMESSAGES, READMESSAGE and DELETEMESSAGE actions against the SDK's
 * inbox. Actions go through ActionDispatcher, and their status is read after the harness settles.
 */
package app.selleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;
import com.salesforce.marketingcloud.notifications.NotificationMessage;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.DataStore;
import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

/** The content's AppConfigurationSFMC page gives CurrentAppConfig the Marketing Cloud ids. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class PushAndInboxTest {
    private static final File CONTENT = new File("src/test/resources/content/push.json");

    /**
     * Runs one action and waits for the app to settle, so the returned status and the stored data
     * are final.
     */
    private static ActionDispatcher run(AppHarness h, String json) throws Exception {
        ActionDispatcher action = new ActionDispatcher(null, new JsonData(json), h.activity(), null);
        action.execute(null);
        h.settle();
        return action;
    }

    @Test
    public void setUpSendsTheStoredMemberAndLogoutResetsTheContactKey() throws Exception {
        // UserData is stored before the app opens, so the SDK setup at startup picks up the
        // account number as the contact key and lastName as the LastName attribute.
        DataStore.getInstance().put("UserData", new JsonData("{\"accountNumber\":\"4711\",\"lastName\":\"Doe\"}"), "secure");
        AppHarness h = AppHarness.open(CONTENT);
        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        assertEquals("app-1", sdk.getMarketingCloudConfig().applicationId());
        assertEquals("mid-7", sdk.getMarketingCloudConfig().mid());
        // The config delays registration until a contact key is set, so the stored member's key is
        // what registers the device.
        assertTrue(sdk.getMarketingCloudConfig().delayRegistrationUntilContactKeyIsSet());
        RegistrationManager registration = sdk.getRegistrationManager();
        assertEquals("4711", registration.getContactKey());
        assertEquals("Doe", registration.getAttributes().get("LastName"));

        run(h, "{\"cmd\":\"LOGOUT\"}");
        // After LOGOUT, the contact key is replaced with the fixed value 000000 rather than left
        // as the member's account number.
        assertEquals("000000", registration.getContactKey());
    }

    @Test
    public void aPushOpensItsUrlOrTheApp() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        NotificationCustomizationOptions options = MarketingCloudSdk.getInstance().getMarketingCloudConfig().notificationCustomizationOptions();
        // launchIntentFor returns a pending intent, and its shadow gives back the wrapped Intent.
        // A non-empty URL becomes an ACTION_VIEW intent on that URL.
        Intent withUrl = shadowOf(options.launchIntentFor(h.activity(), new NotificationMessage("n1", "New offer", "app://offers"))).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, withUrl.getAction());
        assertEquals("app://offers", withUrl.getDataString());
        assertEquals("PushNotification", withUrl.getStringExtra("launchFrom"));
        // With an empty URL, the intent opens CcmdActivity directly. Both kinds carry launchFrom
        // PushNotification.
        Intent plain = shadowOf(options.launchIntentFor(h.activity(), new NotificationMessage("n2", "Hello", ""))).getSavedIntent();
        assertEquals(CcmdActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals("PushNotification", plain.getStringExtra("launchFrom"));
    }

    @Test
    public void inboxListsReadsAndDeletesMessages() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        InboxMessageManager inbox = MarketingCloudSdk.getInstance().getInboxMessageManager();
        inbox.addMessage(new InboxMessage("m1", "Welcome", "Hi", "", "2026-12-01T10:00:00Z"));
        inbox.addMessage(new InboxMessage("m2", "Bonus", "Points", "", "2026-12-02T10:00:00Z"));

        // The messages are stored in the Inbox container named by the action, and the action then
        // opens InboxPage.
        ActionDispatcher get = run(h, "{\"cmd\":\"GETMESSAGES\",\"dataContainer\":\"Inbox\",\"target\":\"InboxPage\"}");
        assertEquals("success", get.getStatus());
        JsonData inboxData = DataStore.getInstance().getData("Inbox");
        assertEquals(2, inboxData.getList("messages").size());
        // The Welcome message, added first, is expected first in the stored list.
        assertEquals("Welcome", ((JsonData) inboxData.getList("messages").get(0)).getStringOrEmpty("subject"));
        // The action's target page shows the inbox data: two unread messages.
        assertEquals("InboxPage", h.activity().getCurrentPageName());
        // Only checks that the text "2", the unread count, appears somewhere on the page.
        assertTrue(AppHarness.texts(h.activity()).toString(), AppHarness.texts(h.activity()).contains("2"));

        // Reading m1 marks it read, so one unread message remains.
        assertEquals("success", run(h, "{\"cmd\":\"READMESSAGE\",\"messageId\":\"m1\"}").getStatus());
        assertTrue(inbox.getMessages().get(0).read());
        assertEquals(1, inbox.getUnreadMessageCount());
        assertEquals("success", run(h, "{\"cmd\":\"DELETEMESSAGE\",\"messageId\":\"m2\"}").getStatus());
        assertEquals(1, inbox.getMessages().size());
        // A message that is not in the inbox fails the command and changes nothing.
        assertEquals("failed", run(h, "{\"cmd\":\"DELETEMESSAGE\",\"messageId\":\"m9\"}").getStatus());
        assertFalse(inbox.getMessages().isEmpty());
    }
}
