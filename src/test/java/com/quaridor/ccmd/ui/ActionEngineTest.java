/*
 * Tests the rules that the action engine applies to every command, on a page from ui.json. Unknown
 * commands fail, and object-form actions expand into handler calls. Follow-up actions run in list
 * order, a waiting action continues, and loop children run UI commands. The helpers build
 * dispatchers on the current page presenter, run them to a final status, and read the Count
 * element's text, which the SET actions write.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action.ActionRegistry;
import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

/** The action engine's rules that the commands rest on (content: src/test/resources/content/ui.json). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class ActionEngineTest {
    private AppHarness h;

    private PageComponent page() {
        for (Fragment f : h.activity().getSupportFragmentManager().getFragments()) {
            // Only a PageFragment that already has a presenter counts; without one, null is
            // returned.
            if (f instanceof PageFragment && ((PageFragment) f).getPresenter() != null) {
                return ((PageFragment) f).getPresenter();
            }
        }
        return null;
    }

    private ActionDispatcher action(String json) throws Exception {
        return new ActionDispatcher(page(), new JsonData(json), h.activity(), null);
    }

    /**
     * Executes, settles, and returns the final status string.
     */
    private String run(String json) throws Exception {
        ActionDispatcher action = action(json);
        action.execute(null);
        h.settle();
        return action.getStatus();
    }

    private String count() {
        // The Count tag can sit on a wrapper view, so the loop descends through first children
        // until it reaches the TextView.
        View v = h.activity().findViewByTag("Count");
        while (!(v instanceof TextView)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return ((TextView) v).getText().toString();
    }

    /**
     * A SET action that writes the given text into Count's value property.
     */
    private static String set(String value) {
        return "{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"" + value + "\"}";
    }

    @Test
    public void unknownCommandFailsAndStopsItsSync() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/ui.json"));
        assertEquals("failed", run("{\"cmd\":\"NOSUCHCOMMAND\"}"));
        // The object form with an unknown key fails in the same way.
        assertEquals("failed", run("{\"NOSUCHCOMMAND\":{\"target\":\"Msg\"}}"));
        // The SYNC fails at its first child and its SET never runs, so Count stays at 0.
        assertEquals("failed", run("{\"cmd\":\"SYNC\",\"syncActions\":[{\"cmd\":\"NOSUCHCOMMAND\"}," + set("7") + "]}"));
        assertEquals("0", count());
    }

    @Test
    public void objectFormActionsReachTheirHandlers() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/ui.json"));
        // The element's actions object {"HIDE":[a,b]} makes one action per entry.
        h.activity().findViewByTag("Other").performClick();
        // Advances the main looper by one second so that delayed work started by the click has run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        h.settle();
        assertEquals(View.INVISIBLE, h.activity().findViewByTag("Msg").getVisibility());
        assertEquals(View.INVISIBLE, h.activity().findViewByTag("Gone").getVisibility());
        // A router command in the {"X":{}} form is routed by the action's own command.
        assertEquals("success", run("{\"ZIPLINEACHGETENROLLUSERHTML\":{}}"));
        assertFalse(DataStore.getInstance().getData("ZiplineEnrollUserHTMLData").getStringOrEmpty("html").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void followUpsRunInListOrderAndWaitersContinue() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/ui.json"));
        // postApiAction comes from the API action files, which the app cannot read (README).
        Field field = DataLoader2.class.getDeclaredField("apiActions");
        field.setAccessible(true);
        Map<String, JsonData> apiActions = (Map<String, JsonData>) field.get(null);
        apiActions.put("LOG", new JsonData("{\"postApiAction\":[" + set("a") + "," + set("b") + "]}"));
        try {
            assertEquals("success", run("{\"cmd\":\"LOG\",\"message\":\"x\"}"));
            // Both SETs ran in list order, so the second value, b, is the one left.
            assertEquals("b", count());
        } finally {
            apiActions.remove("LOG");
        }

        ActionDispatcher waiter = action(set("after"));
        // The before action is registered as pending under the waiter's id. After settling, the
        // waiter has succeeded and its value, after, is the one shown.
        ActionRegistry.getInstance().setPending(waiter.getActionId(), action(set("before")));
        h.settle();
        assertEquals("success", waiter.getStatus());
        assertEquals("after", count());

        ActionDispatcher waiting = action(set("never"));
        // Once the registry holds the action as waiting, a success update through
        // app.action.ActionDispatcher does not change the status it reports.
        ActionRegistry.getInstance().updateAction(waiting.getActionId(), "waiting");
        app.action.ActionDispatcher.updateActionStatus(waiting.getActionData(), "success");
        assertEquals("waiting", waiting.getStatus());
    }

    @Test
    public void loopChildrenRunUiCommands() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/ui.json"));
        DataStore.getInstance().put("Loop", new JsonData("{\"items\":[{\"n\":\"1\"},{\"n\":\"2\"}]}"), "no");
        // The condition 1 == 1 holds, so the SHOW runs for each of the two items and Secret ends
        // up visible.
        assertEquals("success", run("{\"cmd\":\"INDEXEDITEMLOOP\",\"source\":\"Loop.items\",\"syncActions\":[{\"cmd\":\"SWITCH\",\"cases\":[{\"condition\":\"1 == 1\",\"actions\":[{\"cmd\":\"SHOW\",\"target\":\"Secret\"}]}]}]}"));
        assertEquals(View.VISIBLE, h.activity().findViewByTag("Secret").getVisibility());
    }
}
