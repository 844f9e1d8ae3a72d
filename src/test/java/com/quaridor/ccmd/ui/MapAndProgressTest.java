/*
 * Checks widget elements built from widgets.json: a progress bar, counter and circle, punch cards,
 * a web page with its JavaScript bridge, references, and a map. Each test opens a fresh harness,
 * loads data with SETDATA through the set helper, moves with GOTO and then inspects components
 * found by name on the cached page. The map test calls the app's map callback and listeners
 * directly with a recording map, tracing marker placement, marker taps and camera moves into the
 * data store and the layout's tags.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import com.quaridor.rocketrewards.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.action2.ContentCache;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class MapAndProgressTest {
    private static final File CONTENT = new File("src/test/resources/content/widgets.json");

    static void run(AppHarness h, String json) throws Exception {
        // Dispatch is shared with ListsAndTabsTest, so both classes send actions the same way.
        ListsAndTabsTest.run(h, json);
    }

    static void set(AppHarness h, String store, String json) throws Exception {
        // Quotes in the JSON are escaped so it nests as the SETDATA value; the store receives it
        // as an object, so a value like {"done":"3"} makes Points.done readable.
        run(h, "{\"cmd\":\"SETDATA\",\"key\":\"" + store + "\",\"value\":\"" + json.replace("\"", "\\\"") + "\"}");
    }

    static PageComponent component(AppHarness h, String page, String name) {
        // Components are looked up by name on the page held in ContentCache, not through the view
        // tree.
        return ContentCache.getInstance().getPage(page, null, h.activity()).findComponent(name, null);
    }

    @Test
    public void progressBarCounterAndCircleShowTheBoundProgress() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        set(h, "Points", "{\"done\":\"3\"}");
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Progress\"}");
        ListsAndTabsTest.layout(h);
        ProgressBarElement bar = (ProgressBarElement) component(h, "Progress", "Bar");
        PercentLayoutHelper.PercentLayoutInfo fill = ((PercentLinearLayout.PercentLayoutParams) bar.getProgressView().getLayoutParams()).getPercentLayoutInfo();
        // The fill's width percent and the first five texts, three X then two o, both follow the
        // bound done value of 3.
        assertEquals(0.75f, fill.widthPercent, 0.001f);
        List<String> texts = AppHarness.texts(h.activity());
        assertEquals(List.of("X", "X", "X", "o", "o"), texts.subList(0, 5));
        ViewGroup circle = (ViewGroup) component(h, "Progress", "Circle").getViewHolder().getView();
        // The circle widget holds a CircleProgressView as its first child.
        assertTrue(circle.getChildAt(0) instanceof app.ui.CircleProgressView);
    }

    @Test
    public void punchesShowTheBoundCountAndStampsAndKeepThemOnRebuild() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        set(h, "Card", "{\"punches\":\"8\",\"stamped\":\"3\"}");
        // Opening Progress, moving on to Start and going back makes Progress build again, so the
        // checks below show the count and stamps applied on that rebuild.
        for (String step : new String[]{"Progress", "Start"}) {
            run(h, "{\"cmd\":\"GOTO\",\"target\":\"" + step + "\"}");
        }
        run(h, "{\"cmd\":\"BACK\"}");   // the page is built a second time
        View punches = component(h, "Progress", "Punches").getViewHolder().getView();
        assertEquals(View.VISIBLE, punches.findViewWithTag("Punch32").getVisibility());     // 8th
        assertEquals(View.INVISIBLE, punches.findViewWithTag("Punch33").getVisibility());   // 9th
        PunchesGroup group = (PunchesGroup) component(h, "Progress", "Punches");
        assertTrue(punch(group, "Punch23").isSelected());                                    // 3rd
        assertEquals(false, punch(group, "Punch24").isSelected());
    }

    static PageComponent punch(PunchesGroup group, String name) {
        // Each row is searched with a fresh visited set; the first row holding the name wins, and
        // null means no row has it.
        for (Object row : group.children) {
            PageComponent found = ((ContainerElement) row).findChildByName(name, new java.util.HashSet());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void webPageLoadsItsUrlAndRunsCallbackActionsForPageMessages() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Web\"}");
        WebView web = (WebView) component(h, "Web", "Browser").getViewHolder().getView();
        assertEquals("https://example.com/terms", shadowOf(web).getLastLoadedUrl());
        // The JavaScript interface registered under the name Android is the bridge the page calls.
        WebPageComponent.JsBridge bridge = (WebPageComponent.JsBridge) shadowOf(web).getJavascriptInterface("Android");
        // A message naming the event done is stored in WebCallBackData.message in the form
        // asserted below, and the callback actions move the activity to Start.
        bridge.receiveMessage("{\"EventName\":\"done\"}");
        h.settle();
        assertEquals("{EventName:done}", DataStore.getInstance().getString("WebCallBackData.message"));
        assertEquals("Start", h.activity().getCurrentPageName());
    }

    @Test
    public void referenceAndDynamicReferenceInsertTheReferredContent() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        set(h, "Member", "{\"tier\":\"Gold\"}");
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Refs\"}");
        // Both the fixed reference and the one chosen through Member.tier add their texts to the
        // page.
        assertEquals(List.of("Card from template", "Gold member card"), AppHarness.texts(h.activity()));
    }

    @Test
    public void mapMarksTheBoundRowsSelectsTheTappedRowAndFetchesTheMovedRegion() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        MergedManifest.apply(h.activity());
        set(h, "Stores", "{\"list\":[{\"name\":\"North\",\"lat\":\"40.1\",\"lng\":\"-75.2\"},{\"name\":\"Nowhere\"},"
                + "{\"name\":\"South\",\"lat\":\"39.9\",\"lng\":\"-75.1\"}]}");
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Stores\"}");
        MapElement element = (MapElement) component(h, "Stores", "StoreMap");
        PercentFrameLayout layout = (PercentFrameLayout) element.getViewHolder().getView();
        // The Play services renderer is absent, so the map is handed to the app's ready callback
        // as the library would hand it.
        RecordingMap recording = new RecordingMap();
        MapSetupCallback ready = new MapSetupCallback(element, layout);
        ready.onMapReady(recording.map);
        // Nowhere has no coordinates, so only North and South get markers, and the second marker
        // sits at South's latitude of 39.9.
        assertEquals(2, recording.added.size());
        assertEquals(39.9, recording.added.get(1).getPosition().latitude, 1e-9);

        // Tapping marker 1 selects the South row and writes it to Picked.store.
        new MarkerClickListener(ready).onMarkerClick(recording.marker(1));
        h.settle();
        assertEquals("South", DataStore.getInstance().getString("Picked.store"));

        new CameraMoveListener(ready).onCameraMoveStarted(1);   // a gesture
        // The idle callback keeps the visible region on the layout as a tag, and once the
        // two-second delay has run the selected index of Stores.list is cleared to empty.
        new CameraIdleListener(ready, recording.map).onCameraIdle();
        assertEquals(RecordingMap.REGION, layout.getTag(R.id.maplatlongBounds));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);   // the auto search delay
        h.settle();
        assertEquals("", VariableStore.getInstance().getCounterValue("Stores.list[selected]"));
        // a delay of days does not overflow
        assertEquals(30L * 24 * 60 * 60 * 1000, app.ui2.CryptoUtils.parseDurationMillis("30d"));
    }
}
