/*
 * Drives the data commands end to end: each test writes an action as JSON, sends it through
 * ActionDispatcher against a harness activity opened on data.json, and reads the result back from
 * DataStore by path. Every test starts from the same Shop store of three items, so ordering,
 * grouping, filtering, copying and removal can be checked against known values. The run helper
 * settles the harness after each action, so a test can read the store right after the call.
 */
package app.action2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaridor.ccmd.ui.ActionDispatcher;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppHarness;
import start.CapturingJobScheduler;

/** The data commands, run as content actions through ActionDispatcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class DataCommandsTest {
    /**
     * Items a, b and c are in categories B, A and B, with prices 9, 10 and empty; only c has a
     * promo key, and the other and a objects serve the copy and remove tests.
     */
    private static final String SHOP = "{\"items\":[{\"n\":\"a\",\"cat\":\"B\",\"price\":\"9\"},{\"n\":\"b\",\"cat\":\"A\",\"price\":\"10\"},"
            + "{\"n\":\"c\",\"cat\":\"B\",\"price\":\"\",\"promo\":\"yes\"}],\"other\":{\"k\":\"v\"},\"a\":{\"b\":1,\"c\":2}}";
    private AppHarness h;

    @Before
    public void open() throws Exception {
        h = AppHarness.open(new File("src/test/resources/content/data.json"));
        // Shop is put again before each test, so items removed or sorted by one test are back for
        // the next.
        DataStore.getInstance().put("Shop", new JsonData(SHOP), "no");
    }

    /** Runs an action as content would; ' stands for " and ` for ' in the action text. */
    private void run(String action) throws Exception {
        // The swaps let actions be written without escaping: 'Shop' becomes "Shop" and `B` becomes
        // 'B', the quoted form expressions read as text.
        new ActionDispatcher(null, new JsonData(action.replace('\'', '"').replace('`', '\'')), h.activity(), null).execute(null);
        // Settling runs queued work, so the store reflects the action before the caller asserts.
        h.settle();
    }

    private String get(String path) {
        return DataStore.getInstance().getString(path);
    }

    @Test
    public void setDataThenBoundTextShowsValue() throws Exception {
        run("{'cmd':'SETDATA','key':'Profile.name','value':'Ann'}");
        run("{'cmd':'GOTO','target':'Shown'}");
        assertTrue(String.valueOf(AppHarness.texts(h.activity())), AppHarness.texts(h.activity()).contains("Ann"));
    }

    /**
     * The otp entry with a 0s expiry reads back empty, hence the two spaces in the expected text;
     * an entry with expiry 1d is kept as an object, so its text is at Promo.code.value and its
     * expiry time lies in the future.
     */
    @Test
    public void setDataStoresObjectsSessionValuesExpiryAndPersistedStores() throws Exception {
        run("{'cmd':'SETDATA','key':'Profile.address','value':'{\\'city\\':\\'Oslo\\'}'}");
        run("{'cmd':'SETDATA','key':'SessionData.token','value':'t1'}");
        run("{'cmd':'SETDATA','key':'SessionData.otp','value':'9','expiry':'0s'}");
        run("{'cmd':'SETDATA','key':'Promo.code','value':'X','expiry':'1d'}");
        run("{'cmd':'SETDATA','key':'Settings.theme','value':'dark','type':'persist'}");
        // Dropping the cached Settings store makes the read come from what the persist type saved.
        DataStore.getInstance().getCache().remove("Settings");
        assertEquals("Oslo t1  X dark", get("Profile.address.city") + " " + get("SessionData.token") + " " + get("SessionData.otp")
                + " " + get("Promo.code.value") + " " + get("Settings.theme"));
        assertTrue(DataStore.getInstance().getData("Promo").getObject("code").getLong("expiry") > System.currentTimeMillis());
    }

    @Test
    public void removeDataDropsAPathOrAWholeStore() throws Exception {
        // Removing Shop.a.b leaves only c in the a object, while a bare store name removes the
        // whole store.
        run("{'cmd':'REMOVEDATA','target':'Shop.a.b'}");
        assertEquals("{\"c\":2}", DataStore.getInstance().getData("Shop").getObject("a").toString());
        run("{'cmd':'REMOVEDATA','target':'Shop'}");
        assertNull(DataStore.getInstance().getData("Shop"));
    }

    @Test
    public void setValueAtWritesLiteralsCopiesAppendsAndRemoves() throws Exception {
        // The backticks make BigSale a literal; the unquoted Shop.other in the next step is read
        // as a path, and the [] target appends its object.
        run("{'cmd':'SETVALUEAT','target':'Shop.title','value':'`BigSale`'}");
        run("{'cmd':'SETVALUEAT','target':'Shop.items[]','value':'Shop.other'}");
        // An empty value removes the indexed item, so the list goes from four back to three: b, c,
        // then the copied object.
        run("{'cmd':'SETVALUEAT','target':'Shop.items[0]','value':''}");
        assertEquals("BigSale", get("Shop.title"));
        assertEquals(3, DataStore.getInstance().getList("Shop.items").size());
        assertEquals("b", get("Shop.items[0].n"));
        assertEquals("v", get("Shop.items[2].k"));
    }

    @Test
    public void filterKeepsMatchingItems() throws Exception {
        // The condition is checked per item through the Local scope; a and c match category B and
        // keep their list order.
        run("{'cmd':'FILTER','source':'Shop.items','conditions':'Local.cat == `B`','target':'Shop.bs'}");
        assertEquals(2, DataStore.getInstance().getList("Shop.bs").size());
        assertEquals("c", get("Shop.bs[1].n"));
    }

    @Test
    public void filterFirstMatchStoresTheItemUnderTheContainer() throws Exception {
        // The target is an expression that resolves to the list; a is the first item whose cat is
        // B.
        run("{'cmd':'FILTERFIRSTMATCH','target':'|~Shop.items~|','key':'cat','value':'B','dataContainer':'Picked.item'}");
        assertEquals("a", get("Picked.item.n"));
    }

    @Test
    public void mapDataWrapsTheFirstItemHavingTheKey() throws Exception {
        // The matched item c is stored under the key name, so it reads at Chosen.offer.promo
        // rather than at Chosen.offer.
        run("{'cmd':'MAPDATA','target':'Shop.items','key':'promo','dataContainer':'Chosen.offer'}");
        assertEquals("c", get("Chosen.offer.promo.n"));
    }

    @Test
    public void sortByOrdersNumbersNumericallyAndEmptiesLast() throws Exception {
        // Prices compare as numbers, so 9 comes before 10 where text order would put 10 first; the
        // empty price of c goes last in both directions.
        run("{'cmd':'SORTBY','source':'Shop.items','keys':'price','target':'Shop.up'}");
        run("{'cmd':'SORTBY','source':'Shop.items','keys':'price','isAscending':false,'target':'Shop.down'}");
        assertEquals("a b c", get("Shop.up[0].n") + " " + get("Shop.up[1].n") + " " + get("Shop.up[2].n"));
        assertEquals("b a c", get("Shop.down[0].n") + " " + get("Shop.down[1].n") + " " + get("Shop.down[2].n"));
        // whole numbers beyond float precision compare exactly, with one key or several
        DataStore.getInstance().put("Ids", new JsonData("{\"items\":[{\"id\":\"1700000000001\"},{\"id\":\"1700000000000\"}]}"), "no");
        // The two ids differ only in the last digit, a gap a float cannot hold, so 1700000000000
        // must sort first and head the first group.
        run("{'cmd':'SORTBY','source':'Ids.items','keys':'id','target':'Ids.up'}");
        run("{'cmd':'GROUPBYASARRAY','source':'Ids.items','key':'id','target':'Ids.groups'}");
        assertEquals("1700000000000 1700000000000", get("Ids.up[0].id") + " " + get("Ids.groups[0].value"));
    }

    @Test
    public void sortByKeepsItsOrderOnALongListWithManyMissingValues() throws Exception {
        // Even indexes get no price and odd ones get 40 minus the index, from 39 at i = 1 down to
        // 9 at i = 31; ascending order puts the sixteen prices at positions 0 to 15 and the empty
        // items from 16 on, which read as an empty string.
        JsonData big = new JsonData();
        for (int i = 0; i < 32; i++) {
            big.addToList("items", new JsonData(i % 2 == 0 ? "{}" : "{\"price\":\"" + (40 - i) + "\"}"));
        }
        DataStore.getInstance().put("Big", big, "no");
        run("{'cmd':'SORTBY','source':'Big.items','keys':'price','target':'Big.sorted'}");
        assertEquals("9 39 ", get("Big.sorted[0].price") + " " + get("Big.sorted[15].price") + " " + get("Big.sorted[16].price"));
    }

    @Test
    public void groupByAsArrayAndAsMap() throws Exception {
        // A leading dot on the key is left out of the key field; groups come sorted by value, so A
        // precedes B, and B holds a and c.
        run("{'cmd':'GROUPBYASARRAY','source':'Shop.items','key':'.cat','target':'Shop.groups'}");
        assertEquals("A", get("Shop.groups[0].value"));
        assertEquals("cat", get("Shop.groups[0].key"));
        assertEquals(2, DataStore.getInstance().getList("Shop.groups[1].items").size());
        // several keys sort on each in turn and group on the first
        run("{'cmd':'GROUPBYASARRAY','source':'Shop.items','key':'cat,n','target':'Shop.byCatAndName'}");
        assertEquals("A B", get("Shop.byCatAndName[0].value") + " " + get("Shop.byCatAndName[1].value"));
        // Each group is written as a list named by its value beside the target, so the lists are
        // read at Shop.A and Shop.B.
        run("{'cmd':'GROUPBYASMAP','source':'Shop.items','key':'cat','target':'Shop.byCat'}");
        assertEquals(1, DataStore.getInstance().getList("Shop.A").size());
        assertEquals(2, DataStore.getInstance().getList("Shop.B").size());
    }

    @Test
    public void indexedItemLoopAndManipulateDataRunSyncActionsOnRelativePaths() throws Exception {
        // The relative target .seen is resolved against each item in turn, so every item gains the
        // field.
        run("{'cmd':'INDEXEDITEMLOOP','source':'Shop.items','syncActions':[{'cmd':'SETVALUEAT','target':'.seen','value':'`yes`'}]}");
        assertEquals("yes yes yes", get("Shop.items[0].seen") + " " + get("Shop.items[1].seen") + " " + get("Shop.items[2].seen"));
        // With dmTempDataKey set to Shop, the relative source .items and target .rev both resolve
        // inside Shop; a descending sort on n puts c first.
        run("{'cmd':'MANIPULATEDATA','dmTempDataKey':'Shop','syncActions':[{'cmd':'SORTBY','source':'.items','keys':'n','isAscending':false,'target':'.rev'}]}");
        assertEquals("c", get("Shop.rev[0].n"));
    }

    @Test
    public void indexedItemLoopVisitsEachKeyOfAStoreAndSkipsAMissingOne() throws Exception {
        DataStore.getInstance().put("Tiers", new JsonData("{\"x\":{\"n\":\"1\"},\"y\":{\"n\":\"2\"}}"), "no");
        // A store as source visits each of its keys, x and y; a missing source runs no action and
        // creates no store.
        run("{'cmd':'INDEXEDITEMLOOP','source':'Tiers','syncActions':[{'cmd':'SETVALUEAT','target':'.seen','value':'`yes`'}]}");
        run("{'cmd':'INDEXEDITEMLOOP','source':'Missing','syncActions':[{'cmd':'SETVALUEAT','target':'.seen','value':'`yes`'}]}");
        assertEquals("yes yes", get("Tiers.x.seen") + " " + get("Tiers.y.seen"));
        assertNull(DataStore.getInstance().getData("Missing"));
    }

    @Test
    public void selectBindingIndexPicksTheItemBoundElementsRead() throws Exception {
        // The ${selected} path reads the item at the chosen index: set to 1 gives b, one increment
        // gives c, and a further increment stays on c, the last of the three items.
        run("{'cmd':'SELECTBINDINGINDEX','target':'Shop.items','type':'set','value':'1'}");
        assertEquals("b", get("Shop.items.${selected}.n"));
        run("{'cmd':'SELECTBINDINGINDEX','target':'Shop.items','type':'increment','value':'1'}");
        assertEquals("c", get("Shop.items.${selected}.n"));
        run("{'cmd':'SELECTBINDINGINDEX','target':'Shop.items','type':'increment','value':'1'}");
        assertEquals("c", get("Shop.items.${selected}.n"));
    }
}
