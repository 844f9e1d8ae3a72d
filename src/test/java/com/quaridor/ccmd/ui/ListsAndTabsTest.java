/*
 * Exercises bound lists, the carousel, loading more rows through a data manager, and tabs against
 * lists.json. Data enters through SETDATA commands that offers builds and run sends, pages are
 * reached with GOTO, and layout lays out the window at phone size so RecyclerView and ViewPager
 * bind their rows. MapAndProgressTest reuses the static run and layout helpers. Tests that turn on
 * DataStore broadcasting rely on the @After hook to turn it off again, since the store is a
 * singleton shared across tests.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.action2.DataLoader2;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class ListsAndTabsTest {
    private static final File CONTENT = new File("src/test/resources/content/lists.json");

    @After
    public void loggedOutAgain() {
        // Runs even when a test fails, so broadcasting never stays on into the next test.
        DataStore.getInstance().disableBroadcast();
    }

    static void run(AppHarness h, String json) throws Exception {
        // Executes one command, then settles so its effects are visible before the next step.
        new ActionDispatcher(null, new JsonData(json), h.activity(), null).execute(null);
        h.settle();
    }

    /** Measures and lays out the window at phone size, as the first frame would. */
    static void layout(AppHarness h) throws Exception {
        View root = h.activity().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        h.settle();
    }

    /** A SETDATA of store Offers with one item per title (code = first letter + index). */
    static String offers(String... titles) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            // For example, offers("Coffee", "Bagel") gives {title Coffee, code C0} and {title
            // Bagel, code B1}. The quotes are escaped twice because the item list is a JSON string
            // inside the command's value string.
            items.append(i > 0 ? "," : "").append("{\\\"title\\\":\\\"").append(titles[i]).append("\\\",\\\"code\\\":\\\"").append(titles[i].charAt(0)).append(i).append("\\\"}");
        }
        // The value is a JSON string holding an object whose items array becomes the Offers store.
        return "{\"cmd\":\"SETDATA\",\"key\":\"Offers\",\"value\":\"{\\\"items\\\":[" + items + "]}\"}";
    }

    /**
     * Searches depth-first and returns the view itself if it matches, otherwise the first match in
     * child order, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void boundListAndCarouselShowARowPerItemAndFollowTheData() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        DataStore.getInstance().enableBroadcast();   // as a finished login does
        run(h, offers("Coffee", "Bagel"));
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Offers\"}");
        layout(h);
        List<String> texts = AppHarness.texts(h.activity());
        assertTrue(String.valueOf(texts), texts.containsAll(List.of("Coffee", "Bagel", "C0")));
        // The carousel pages one full-width row per item; the next row comes in with a swipe.
        RecyclerView carousel = (RecyclerView) h.activity().findViewByTag("OfferCarousel");
        // A smooth scroll moves over animation frames, so the looper is idled for a second to let
        // it finish and snap.
        carousel.smoothScrollToPosition(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        h.settle();
        assertTrue(String.valueOf(AppHarness.texts(h.activity())), AppHarness.texts(h.activity()).contains("B1"));
        // The selected counter holds the index of the settled card as a string, here the second
        // item.
        assertEquals("1", VariableStore.getInstance().getCounterValue("Offers.items[selected]"));   // the settled card is selected

        // Sending SETDATA again with a third item updates the shown list without leaving the page.
        run(h, offers("Coffee", "Bagel", "Muffin"));
        layout(h);
        texts = AppHarness.texts(h.activity());
        assertTrue(String.valueOf(texts), texts.containsAll(List.of("Coffee", "Bagel", "Muffin")));
    }

    @Test
    public void scrollingToTheEndOfABoundListLoadsMoreThroughItsDataManager() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        DataStore.getInstance().enableBroadcast();   // as a finished login does
        run(h, offers("A1", "A2", "A3", "A4", "A5"));
        // The data manager a finished Offers load leaves behind; its inner action stands in for
        // the next page, which needs the server.
        DataLoader2.getInstance().registerDataManager("Offers", new JsonData("{\"innerActions\":true,\"actionsData\":"
                + offers("A1", "A2", "A3", "A4", "A5", "A6", "A7") + "}"));
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Offers\"}");
        layout(h);
        RecyclerView list = find(h.activity().getWindow().getDecorView(), RecyclerView.class);
        // A small scroll leaves the last row out of view, so no load starts and the count stays at
        // 5.
        list.scrollBy(0, 100);   // the end is not in view yet
        h.settle();
        assertEquals(5, list.getAdapter().getItemCount());
        // Scrolling far past the end triggers the data manager, whose inner action sets the store
        // to seven items.
        list.scrollBy(0, 5000);
        h.settle();
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void swipingToATabLoadsItsPageAndTheTabIsKeptWhenThePageReturns() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Tabs\"}");
        layout(h);
        ViewPager pager = find(h.activity().getWindow().getDecorView(), ViewPager.class);
        // Before the swipe, only the first tab's page has been loaded.
        assertEquals(List.of("First tab text"), AppHarness.texts(h.activity()));
        pager.setCurrentItem(1, true);
        // computeScroll advances the pager's scroller each frame, and 50 frames of 20 ms give it
        // one second to settle.
        for (int i = 0; i < 50; i++) {   // frames until the swipe settles
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
        h.settle();
        assertTrue(String.valueOf(AppHarness.texts(h.activity())), AppHarness.texts(h.activity()).contains("Second tab text"));

        // Leaving for Start and coming BACK builds the tab page again, and the pager must come
        // back on index 1, not 0.
        run(h, "{\"cmd\":\"GOTO\",\"target\":\"Start\"}");
        run(h, "{\"cmd\":\"BACK\"}");
        layout(h);
        assertEquals(1, find(h.activity().getWindow().getDecorView(), ViewPager.class).getCurrentItem());
    }
}
