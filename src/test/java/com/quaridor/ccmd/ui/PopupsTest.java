/*
 * Robolectric tests of the popups the app shows: custom popups laid over the page, system alert
 * dialogs, toasts, the delayed loading spinner and error popups for failed data loads. Each test
 * opens a new app on navigation.json through AppHarness and drives it with JSON commands, either
 * through NavigationTest or through an ActionDispatcher built directly. It then checks the visible
 * texts, or Robolectric's latest shadow dialog and toast. Load results arrive on the main looper,
 * either from a DataLoader worker or from the DATA_LOAD_FINISHED broadcast that finished() sends,
 * so every step settles the harness before it asserts.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class PopupsTest {
    /**
     * A path relative to the working directory, so the tests expect to run from the module root.
     */
    private static final File CONTENT = new File("src/test/resources/content/navigation.json");

    @Test
    public void customPopupShowsOverThePageAndItsCloseButtonClosesIt() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        NavigationTest.run(h, "{\"cmd\":\"SHOWCUSTOMPOPUP\",\"target\":\"Notice\"}");
        List<String> texts = AppHarness.texts(h.activity());
        // The texts list is the failure message, so a failed check prints everything that was on
        // screen.
        assertTrue(String.valueOf(texts), texts.contains("Notice popup"));
        // The popup lies over the page rather than replacing it, so the page's text stays visible
        // beside the popup's.
        assertTrue(texts.contains("Login page"));
        NavigationTest.tap(h, "CloseButton");
        texts = AppHarness.texts(h.activity());
        assertFalse(String.valueOf(texts), texts.contains("Notice popup"));
        assertTrue(texts.contains("Login page"));
        // BACK closes an open popup before it leaves the page
        NavigationTest.run(h, "{\"cmd\":\"SHOWCUSTOMPOPUP\",\"target\":\"Notice\"}");
        assertTrue(AppHarness.texts(h.activity()).contains("Notice popup"));
        NavigationTest.run(h, "{\"cmd\":\"BACK\"}");
        // Checking the container and isFinishing shows that BACK was used up by closing the popup
        // and did not end the activity.
        assertEquals(View.GONE, h.activity().binding.popupContainer.getVisibility());
        assertFalse(h.activity().isFinishing());
    }

    @Test
    public void gotoFromAPopupClosesThePopup() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        NavigationTest.run(h, "{\"cmd\":\"SHOWCUSTOMPOPUP\",\"target\":\"Notice\"}");
        // A GOTO run from inside the popup moves to the new page, and the popup is gone after the
        // move.
        NavigationTest.tap(h, "DetailButton");
        List<String> texts = AppHarness.texts(h.activity());
        assertTrue(String.valueOf(texts), texts.contains("Detail page"));
        assertFalse(texts.contains("Notice popup"));
    }

    @Test
    public void popupWithAnExitEffectClosesWhenItsAnimationEnds() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        NavigationTest.run(h, "{\"cmd\":\"SHOWCUSTOMPOPUP\",\"target\":\"Notice\",\"sourceEffect\":\"Shrink\"}");
        // Executed directly with no settle afterwards, so the next check catches the popup while
        // its Shrink exit effect is still running.
        new ActionDispatcher(null, new JsonData("{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\"Notice\"}"), h.activity(), null).execute(null);
        // The popup fragment is tagged with its popup name and is still attached, with its exit
        // animation set.
        assertTrue(h.activity().getSupportFragmentManager().findFragmentByTag("Notice").getView().getAnimation() != null);
        // Settling lets the animation end, and only then is the popup removed and its container
        // hidden.
        h.settle();
        assertFalse(AppHarness.texts(h.activity()).contains("Notice popup"));
        assertEquals(View.GONE, h.activity().binding.popupContainer.getVisibility());
    }

    @Test
    public void sessionPopupStaysUntilBackClosesIt() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        NavigationTest.run(h, "{\"cmd\":\"GOTO\",\"target\":\"Offers\"}");
        NavigationTest.run(h, "{\"cmd\":\"OPENAPPREVIEW\",\"target\":\"Notice\"}");
        assertTrue(AppHarness.texts(h.activity()).contains("Notice popup"));
        // BACK closes the popup and leaves the Offers page in place instead of going back to the
        // login page.
        NavigationTest.run(h, "{\"cmd\":\"BACK\"}");
        List<String> texts = AppHarness.texts(h.activity());
        assertFalse(String.valueOf(texts), texts.contains("Notice popup"));
        assertTrue(texts.contains("Offers page"));
    }

    @Test
    public void systemPopupShowsTitleAndMessage() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        NavigationTest.run(h, "{\"cmd\":\"SHOWSYSTEMPOPUP\",\"title\":\"Heads up\",\"message\":\"Offer expired\"}");
        assertPopup("Heads up", "Offer expired");
        // The positive button dismisses the dialog. The dialog is looked up again afterwards
        // because it stays the latest one even when it is closed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.settle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void toastShowsTheResolvedMessage() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        NavigationTest.run(h, "{\"cmd\":\"TOAST\",\"message\":\"Go to |~ SettingsData.loggedInDefaultPage ~|\"}");
        // The |~ ~| expression is resolved against the loaded content before the toast is shown,
        // and for navigation.json it gives Home.
        assertEquals("Go to Home", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingIndicatorWaitsAQuarterSecondBeforeShowing() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        View loading = h.activity().binding.loadingView;
        // RELOADCONTENT starts a load. The loading view appears only if the load is still running
        // 250 ms later.
        new ActionDispatcher(null, new JsonData("{\"cmd\":\"RELOADCONTENT\"}"), h.activity(), null).execute(null);
        // 240 ms is just short of the delay, so the view must still be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(240));
        assertFalse(loading.getVisibility() == View.VISIBLE);
        // Another 10 ms brings the total to exactly 250 ms, when the view shows and the top
        // spinner starts animating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(h.activity().binding.spinnerTop.getAnimation() != null);
        // Settling lets the reload finish, so that none of its work reaches the next test.
        h.settle();
    }

    @Test
    public void failedApiCallsShowAnErrorPopup() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        // a call that gets no answer shows the generic error
        NavigationTest.run(h, "{\"cmd\":\"GETCATEGORIES\"}");
        // GETCATEGORIES runs on a loader worker, so the dialog appears only after polling, up to
        // 100 rounds of 20 ms.
        await(h, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertPopup("Error", "system Error");
        // the load ended within 250 ms, so the spinner never showed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(h.activity().binding.loadingView.getVisibility() == View.VISIBLE);
        // a failed answer shows its own message, or the content's text for its error code
        finished(h, "{\"responseCode\":\"FAILURE\",\"errors\":[{\"errorCode\":\"42\",\"errorMessage\":\"Not found\"}]}", false);
        // Code 42 has its own title and text in the content, and these take the place of the
        // server's "Not found".
        assertPopup("Card problem", "We could not find that card");
        finished(h, "{\"responseCode\":\"FAILURE\",\"errors\":[{\"errorCode\":\"7\",\"errorMessage\":\"Card expired\"}]}", false);
        // Code 7 has no text in the content, so its errorMessage shows under the generic "Error"
        // title.
        assertPopup("Error", "Card expired");
        // suppressed errors show nothing
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        finished(h, "{\"responseCode\":\"FAILURE\",\"errors\":[{\"errorCode\":\"7\",\"errorMessage\":\"Card expired\"}]}", true);
        // Compared by identity: no new dialog was created for the suppressed failure.
        assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Sends DATA_LOAD_FINISHED as DataLoader does when a call ends. */
    private static void finished(AppHarness h, String response, boolean suppressError) throws Exception {
        // The extras carry the answer JSON, the action that made the call and the suppress flag.
        // LocalBroadcastManager delivers the broadcast through the main looper, so the settle
        // below is what runs the receiver.
        LocalBroadcastManager.getInstance(h.activity()).sendBroadcast(new Intent("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED")
                .putExtra("responseData", response).putExtra("actionData", "{\"cmd\":\"LINKRETAILERCARD\"}")
                .putExtra("suppressError", suppressError));
        h.settle();
    }

    private static void assertPopup(String title, String message) {
        // Always the most recent dialog, even one that was dismissed, so isShowing is checked
        // first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** Lets the main looper run until the loader's worker has delivered its result. */
    private static void await(AppHarness h, java.util.function.BooleanSupplier done) throws Exception {
        // At most 100 rounds of about 20 ms each. On timeout it returns quietly and leaves the
        // assertion after it to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            h.settle();
        }
    }
}
