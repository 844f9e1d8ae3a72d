/*
 * Tests the UI commands on the ui.json page: showing, hiding and collapsing, enabling, selection,
 * the password mask, SET, SWITCH, SYNC, TIMER and ANIMATE. run() builds an ActionDispatcher bound
 * to the current page's presenter, executes it, settles the harness and returns the dispatcher's
 * status, "success" or "failed". later() moves the main looper's clock on so that timers, delays
 * and animations fire. Views are found by their element name through the activity's tag lookup.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.action2.DataStore;
import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

/** The UI commands, on the page of src/test/resources/content/ui.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class UiCommandsTest {
    /**
     * Set by open(), which each test calls first.
     */
    private AppHarness h;

    private void open() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/ui.json"));
    }

    /**
     * The first PageFragment that has a presenter. If none has one this returns null, and run()
     * would bind the action to no page.
     */
    private PageComponent page() {
        for (Fragment f : h.activity().getSupportFragmentManager().getFragments()) {
            if (f instanceof PageFragment && ((PageFragment) f).getPresenter() != null) {
                return ((PageFragment) f).getPresenter();
            }
        }
        return null;
    }

    private View view(String name) {
        return h.activity().findViewByTag(name);
    }

    /** Runs one action on the page as an element's action runs. */
    private String run(String json) throws Exception {
        ActionDispatcher action = new ActionDispatcher(page(), new JsonData(json), h.activity(), null);
        action.execute(null);
        h.settle();
        // The status is read after settling, once any follow-up work has run.
        return action.getStatus();
    }

    private void later(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        h.settle();
    }

    /**
     * Goes down through each first child until it reaches a TextView, for elements whose text sits
     * inside a container. It assumes every view on the way is either a TextView or a ViewGroup.
     */
    private String text(String name) {
        View v = view(name);
        while (!(v instanceof TextView)) {
            v = ((android.view.ViewGroup) v).getChildAt(0);
        }
        return ((TextView) v).getText().toString();
    }

    @Test
    public void buttonRunsItsUiCommandsOnTheirTargets() throws Exception {
        open();
        assertNotNull(((EditText) view("Pwd")).getTransformationMethod());
        // The Go button runs all of its commands, and a second passes so that any delayed ones
        // have run before the checks.
        view("Go").performClick();
        later(1000);
        assertEquals(View.VISIBLE, view("Secret").getVisibility());
        // The hidden view keeps its space (INVISIBLE) while the collapsed one gives it up (GONE).
        assertEquals(View.INVISIBLE, view("Msg").getVisibility());
        assertEquals(View.GONE, view("Gone").getVisibility());
        assertEquals("42", text("Count"));
        assertFalse(view("Other").isEnabled());
        assertTrue(page().findComponent("Other", null).isSelected());
        assertTrue(AppHarness.texts(h.activity()).contains("Second tab text"));
        // A null transformation method means the password is now shown in plain text, and the
        // field has taken focus.
        assertNull(((EditText) view("Pwd")).getTransformationMethod());
        assertTrue(view("Pwd").isFocused());
    }

    @Test
    public void commandsUndoAndFailWithoutATarget() throws Exception {
        open();
        run("{\"cmd\":\"DISABLE\",\"target\":\"Other\"}");
        // ENABLE after DISABLE reports success and makes the element usable again.
        assertEquals("success", run("{\"cmd\":\"ENABLE\",\"target\":\"Other\"}"));
        assertTrue(view("Other").isEnabled());
        PageComponent other = page().findComponent("Other", null);
        run("{\"cmd\":\"TOGGLESELECTION\",\"target\":\"Other\"}");
        assertTrue(other.isSelected());
        run("{\"cmd\":\"DESELECT\",\"target\":\"Other\"}");
        assertFalse(other.isSelected());
        run("{\"cmd\":\"TOGGLEPASSWORDMASK\",\"target\":\"Pwd\"}");
        run("{\"cmd\":\"TOGGLEPASSWORDMASK\",\"target\":\"Pwd\"}");
        // Two toggles bring the mask back.
        assertNotNull(((EditText) view("Pwd")).getTransformationMethod());
        run("{\"cmd\":\"SET\",\"target\":\"Secret\",\"property\":\"visibility\",\"value\":\"VISIBLE\"}");
        assertEquals(View.VISIBLE, view("Secret").getVisibility());
        DataStore.getInstance().put("Member", new JsonData("{\"name\":\"Ann\"}"), "no");
        // The value is resolved from the DataStore entry just put, so Member.name gives Ann.
        run("{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"|~ Member.name ~|\"}");
        assertEquals("Ann", text("Count"));
        for (String cmd : new String[] {"SHOW", "HIDE", "COLLAPSE", "SELECT", "DESELECT", "TOGGLESELECTION", "GETFOCUS", "TOGGLEPASSWORDMASK", "ANIMATE", "SET"}) {
            // Every targeted command fails on an unknown target. A targetEffect is given so that
            // ANIMATE fails because of the target and not because the effect is missing.
            assertEquals(cmd, "failed", run("{\"cmd\":\"" + cmd + "\",\"target\":\"Nowhere\",\"targetEffect\":\"ZOOMIN\"}"));
        }
        // SELECTTAB fails on Msg with the tab name Second.
        assertEquals("failed", run("{\"cmd\":\"SELECTTAB\",\"target\":\"Msg\",\"tabName\":\"Second\"}"));
    }

    @Test
    public void switchRunsOnlyTheFirstMatchingCase() throws Exception {
        open();
        String cases = "[{\"condition\":\"1 == 2\",\"actions\":[{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"a\"}]},"
                + "{\"condition\":\"2 == 2\",\"actions\":[{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"b\"}]},"
                + "{\"condition\":\"3 == 3\",\"actions\":[{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"c\"}]}]";
        // Cases are tested in order and only the first true one runs: 2 == 2 writes "b", and the
        // true third case never writes "c".
        assertEquals("success", run("{\"cmd\":\"SWITCH\",\"cases\":" + cases + "}"));
        assertEquals("b", text("Count"));
        // The form content writes as {"SWITCH":[...]}: each case holds one actions object.
        assertEquals("success", run("{\"SWITCH\":{\"SWITCH\":[{\"condition\":\"1 == 2\",\"actions\":{\"HIDE\":[{\"target\":\"Go\"}]}},"
                + "{\"condition\":\"1 == 1\",\"actions\":{\"HIDE\":[{\"target\":\"Msg\"}]}}]}}"));
        assertEquals(View.INVISIBLE, view("Msg").getVisibility());
        assertEquals(View.VISIBLE, view("Go").getVisibility());
        // When no case matches, SWITCH reports failed.
        assertEquals("failed", run("{\"cmd\":\"SWITCH\",\"cases\":[{\"condition\":\"1 == 2\",\"actions\":[]}]}"));
    }

    @Test
    public void syncRunsInOrderAndTimerRunsAfterItsInterval() throws Exception {
        open();
        // The actions run one after another, so the last write, "2", is left.
        assertEquals("success", run("{\"cmd\":\"SYNC\",\"syncActions\":[{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"1\"},"
                + "{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"2\"}]}"));
        assertEquals("2", text("Count"));
        assertEquals("success", run("{\"cmd\":\"TIMER\",\"timeInterval\":\"500\",\"actions\":[{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"9\"}]}"));
        // 300 ms is short of the 500 ms interval, so nothing has changed yet. After the next 300
        // ms, 600 ms in all, the timer has run.
        later(300);
        assertEquals("2", text("Count"));
        later(300);
        assertEquals("9", text("Count"));
        run("{\"cmd\":\"SET\",\"target\":\"Count\",\"property\":\"value\",\"value\":\"0\"}");
        later(1000);
        // A second with no further change shows that a timer without repeat fires once.
        assertEquals("once only without repeat", "0", text("Count"));
        PageComponent other = page().findComponent("Other", null);
        run("{\"cmd\":\"TIMER\",\"timeInterval\":\"500\",\"repeat\":true,\"actions\":[{\"cmd\":\"TOGGLESELECTION\",\"target\":\"Other\"}]}");
        // At 550 ms the first tick selects Other. At 1050 ms the second tick toggles it back.
        later(550);
        assertTrue(other.isSelected());
        later(500);
        assertFalse("toggled again on the repeat", other.isSelected());
    }

    @Test
    public void animateZoomsAndCountsTheTarget() throws Exception {
        open();
        ActionDispatcher zoom = new ActionDispatcher(page(), new JsonData("{\"cmd\":\"ANIMATE\",\"target\":\"Msg\",\"targetEffect\":\"ZOOMIN\"}"), h.activity(), null);
        // Executed with no settle, so the zoom animation is still attached when it is checked.
        zoom.execute(null);
        assertEquals("success", zoom.getStatus());
        assertNotNull(view("Msg").getAnimation());
        // COUNTER counts the text from start to end over 200 ms. After 500 ms it shows the end
        // value written as a decimal, "5.0".
        assertEquals("success", run("{\"cmd\":\"ANIMATE\",\"target\":\"Count\",\"targetEffect\":\"COUNTER\",\"start\":\"0\",\"end\":\"5\",\"duration\":\"200\"}"));
        later(500);
        assertEquals("5.0", text("Count"));
    }
}
