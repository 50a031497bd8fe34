/*
 * Checks how the category tabs of My Jewellery count and select items, how CategoryCountComparator
 * orders the counts, and whether DatabaseManager reads back what it stores. The helpers gem and
 * item build fixtures in which only a few fields vary, and titles reads the labels of a TabLayout
 * in order. The first test borrows MyJewelleryJobsTest.logIn and start to bring up a real screen.
 * It then hands its own items to FetchItemsTask.onPostExecute and switches the grouping with
 * onCategorySelectorSelected. Selection results are read from the static
 * ActivityMyJewellery.refinedItems, which the tests share.
 */
package bratelor.com.myjewelleryapp;

import android.support.design.widget.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import bratelor.com.myjewelleryapp.data.DatabaseManager;
import bratelor.com.myjewelleryapp.data.Gemstone;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.ui.CategoryTabLayout;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;

/**
 * The rules the category tabs and the item cache rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryRulesTest {

    /**
     * Runs once, before any test in the class.
     */
    @BeforeClass
    public static void startServer() {
        ApiServer.shared();
    }

    /**
     * Only the name, origin and origin coordinates vary; the other twenty fields are the same for
     * every stone, so origin tabs depend only on the origin argument.
     */
    static Gemstone gem(String name, String origin, String lat, String lng) {
        return new Gemstone(name, "5mm", origin, "Oval", "2", "0.50", "Corundum", "9", "4.0", "Trigonal",
                "1.76", "34.6", "40-43", "VS", "Warm water", "Al2O3", lat, lng, "6", "", "", "AA", "Claw", "");
    }

    /**
     * The order item ID feeds the title, the image path, the product code ("P" plus the ID) and
     * the GUID, so item(3, ...) has product code P3. The order ID is 70001 for every item, and the
     * gems go into a new ArrayList that the Item holds.
     */
    static Item item(int orderItemID, String type, Gemstone... gems) {
        return new Item(70001, "Item " + orderItemID, new ArrayList<>(Arrays.asList(gems)), "https://img/" + orderItemID,
                "No", "Coll", "2.1g", "Gold", "P" + orderItemID, type, "3", "1.2", "10x5mm", "guid-" + orderItemID,
                "99.00", "01/02/2024", "Ruby", "Red", "01/02/2024 10:30:00", orderItemID, 0, "Size N", null);
    }

    /**
     * Collects each tab's text in tab order, so assertions compare whole rows of tabs, "All"
     * included.
     */
    static List<String> titles(TabLayout tabs) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) t.add(tabs.getTabAt(i).getText().toString());
        return t;
    }

    @Test
    public void tabsCountItemsPerCategoryAndTheirTitlesSelectTheItems() throws Exception {
        MyJewelleryJobsTest.logIn(1001, "alice@example.com");
        MyJewelleryJobsTest jobs = new MyJewelleryJobsTest();
        // start returns only once the first fetch has been shown, so the items set below replace
        // what the fetch listed.
        ActivityMyJewellery a = jobs.start(null);

        // Two rubies in one item count once; "Ring" and "RING" share a tab; no origin, no tab
        ArrayList<Item> items = new ArrayList<>(Arrays.asList(
                item(1, "Ring", gem("Ruby", "Burma", "21.9", "95.9"), gem("Ruby", "Burma", "21.9", "95.9"), gem("Diamond", "", "", "")),
                item(2, "RING", gem("Ruby", "", "", "")),
                item(3, "Pendant")));
        // Calling onPostExecute directly on the main thread rebuilds the list and tabs from these
        // three items with no request.
        a.new FetchItemsTask().onPostExecute(items);
        TabLayout tabs = (TabLayout) a.findViewById(R.id.mj_tl_categories);

        // With the default gemstone grouping, item 1 counts once for RUBY despite its two rubies,
        // and item 2 adds one, giving 2. DIAMOND gets 1 from item 1. Item 3 has no stones, so it
        // adds no tab but still counts in All (3).
        assertEquals(Arrays.asList("All (3)", "RUBY (2)", "DIAMOND (1)"), titles(tabs));
        tabs.getTabAt(1).select();
        // Tab 1 is RUBY, so items 1 and 2 remain.
        assertEquals(2, ActivityMyJewellery.refinedItems.size());

        // Grouping 1 is jewellery type: "Ring" and "RING" fall under one upper-cased tab.
        a.onCategorySelectorSelected(1);
        assertEquals(Arrays.asList("All (3)", "RING (2)", "PENDANT (1)"), titles(tabs));
        tabs.getTabAt(1).select();
        assertEquals(2, ActivityMyJewellery.refinedItems.size());
        tabs.getTabAt(2).select();
        // The PENDANT tab leaves only item 3, whose product code is P3.
        assertEquals("P3", ActivityMyJewellery.refinedItems.get(0).PRODUCT_CODE);

        // Grouping 2 is origin. Only item 1 has a stone with an origin (Burma), so besides All
        // there is one tab.
        a.onCategorySelectorSelected(2);
        assertEquals(Arrays.asList("All (3)", "BURMA (1)"), titles(tabs));
        tabs.getTabAt(1).select();
        assertEquals("P1", ActivityMyJewellery.refinedItems.get(0).PRODUCT_CODE);
        // Tab 0 (All) puts every item back.
        tabs.getTabAt(0).select();
        assertEquals(3, ActivityMyJewellery.refinedItems.size());
    }

    @Test
    public void allComesFirstEvenOnATieThenHighestCount() {
        // Counts go in unsorted, with All tied at 4 with RING, to show that the comparator puts
        // All ahead regardless of count.
        List<CategoryTabLayout.CategoryCount> counts = new ArrayList<>(Arrays.asList(
                new CategoryTabLayout.CategoryCount("EARRINGS", 1),
                new CategoryTabLayout.CategoryCount("RING", 4),
                new CategoryTabLayout.CategoryCount("PENDANT", 2),
                new CategoryTabLayout.CategoryCount("All", 4),
                new CategoryTabLayout.CategoryCount("BANGLE", 2)));
        Collections.sort(counts, new CategoryTabLayout.CategoryCountComparator());
        List<String> titles = new ArrayList<>();
        for (CategoryTabLayout.CategoryCount c : counts) titles.add(c.getTitleCount());
        // After All, higher counts come first; the tie at 2 comes out BANGLE before PENDANT.
        assertEquals(Arrays.asList("All (4)", "RING (4)", "BANGLE (2)", "PENDANT (2)", "EARRINGS (1)"), titles);
    }

    @Test
    public void itemsWithAndWithoutGemstonesSurviveTheCache() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // Emptying the table first means the read-back holds exactly the two rows added here.
        db.emptyItemTable();
        db.addItem(item(900011, "Ring", gem("Sapphire", "Sri Lanka", "7.87", "80.77"), gem("Diamond", "South Africa", "-30.5", "22.9")));
        db.addItem(item(900012, "Pendant"));
        // The database is closed only after the read, so the returned Items no longer depend on
        // it.
        List<Item> back = db.getAllItems();
        db.close();

        assertEquals(2, back.size());
        // The order of getAllItems is not assumed; the ring is found by its order item ID.
        Item ring = back.get(0).ORDER_ITEM_ID == 900011 ? back.get(0) : back.get(1);
        Item pendant = ring == back.get(0) ? back.get(1) : back.get(0);
        assertEquals("Item 900011", ring.TITLE);
        assertEquals("guid-900011", ring.ITEM_GUID);
        assertEquals("P900011", ring.PRODUCT_CODE);
        assertEquals("Ring", ring.JEWELLERY_TYPE);
        assertEquals(70001, ring.ORDER_ID);
        assertEquals(2, ring.GEMSTONES.size());
        List<String> names = Arrays.asList(ring.GEMSTONES.get(0).GEMSTONE, ring.GEMSTONES.get(1).GEMSTONE);
        // Both stones survive, but their stored order is not assumed either.
        assertEquals(true, names.contains("Sapphire") && names.contains("Diamond"));
        Gemstone sapphire = ring.GEMSTONES.get(names.indexOf("Sapphire"));
        assertEquals("Sri Lanka", sapphire.ORIGIN);
        assertEquals("VS", sapphire.GIA_CLARITY);
        assertEquals("Warm water", sapphire.CARE);
        assertEquals("AA", sapphire.GRADE);
        assertEquals("Claw", sapphire.SETTING);
        // Coordinates come back as the same strings that were stored.
        assertEquals("7.87", sapphire.ORIGIN_LAT);

        // An item with no gemstones is still read back with its own fields.
        assertEquals("Item 900012", pendant.TITLE);
        assertEquals("Pendant", pendant.JEWELLERY_TYPE);
        assertEquals("guid-900012", pendant.ITEM_GUID);
    }
}
