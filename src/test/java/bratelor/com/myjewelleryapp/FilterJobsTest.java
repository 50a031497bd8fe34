/*
 * Tests the filter screen, both as a user reaches it from My Jewellery and through its rules on a
 * fixed item list, and checks what the pages of an item card show. Filter state lives in static
 * fields of ActivityMyJewellery (refinedItems and the filt_ choices) and in the Customer
 * singleton. Both are reset before each test so one test's choices cannot leak into the next.
 * Helpers drive the real widgets: choose sets a spinner as a tap would and runs the main looper.
 * offered and listedCodes read adapters, and page and table build card pages from
 * ViewPagerAdapterWithView into a laid-out container.
 */
package bratelor.com.myjewelleryapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.Gemstone;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.ui.FragmentRefinementChoice;
import bratelor.com.myjewelleryapp.view.ViewPagerAdapterWithView;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11 (filter) and the contents of a card's pages (job 10). */
@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest {

    /**
     * Set afresh for each test by resetSharedState.
     */
    private Application app;

    @BeforeClass
    public static void startServer() {
        ApiServer.shared();
    }

    @Before
    public void resetSharedState() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the private static instance field makes the next Customer.getInstance(app)
        // build a new customer, dropping any login or items from an earlier test.
        ReflectionHelpers.setStaticField(Customer.class, "instance", null);
        ActivityMyJewellery.refinedItems = new ArrayList<>();
        // The filter choices start as null, not EMPTY_SPINNER, so each test begins as if the
        // filter had never been opened.
        ActivityMyJewellery.filt_gemstones = ActivityMyJewellery.filt_jewelleryType = null;
        ActivityMyJewellery.filt_purchaseDate = ActivityMyJewellery.filt_leadColour = null;
    }

    // ---- job 11, as the user runs it from My Jewellery

    @Test
    public void filterButtonNarrowsMyJewelleryAndBackClearsIt() throws Exception {
        ActivityMyJewellery mj = startMyJewellery();
        // The filter opens for a result, so the request is taken from the shadow and replayed
        // below.
        mj.findViewById(R.id.actionbar_ll_filter).performClick();
        ShadowActivity.IntentForResult request = shadowOf(mj).getNextStartedActivityForResult();
        assertEquals(ActivityFilter.class.getName(), request.intent.getComponent().getClassName());

        // The filter is built with the very intent My Jewellery sent, so it sees what a real
        // launch would.
        ActivityFilter filter = Robolectric.buildActivity(ActivityFilter.class, request.intent).setup().get();
        idle();
        Button apply = (Button) filter.findViewById(R.id.filter_btn_apply);
        // With nothing chosen the filter does not narrow the list, so Apply stays disabled.
        assertFalse(apply.isEnabled());
        choose(filter, R.id.filter_frag_gemstone, "Diamond");
        assertTrue(apply.isEnabled());
        // Two of the customer's four items have a diamond, and the count of items kept shows in
        // the button text.
        assertEquals("Apply(2)", apply.getText().toString());
        choose(filter, R.id.filter_frag_jewellerytype, "Ring");
        choose(filter, R.id.filter_frag_purchasedate, "Last 3 months");
        choose(filter, R.id.filter_frag_leadcolour, "Blue");
        // The four choices together leave one item.
        assertEquals("Apply(1)", apply.getText().toString());
        apply.performClick();
        assertTrue(filter.isFinishing());
        // Hands the filter's result back to My Jewellery, as the system would on finish.
        returnResult(mj, request, filter);
        assertEquals(Arrays.asList("R1001"), listedCodes(mj));
        // A filtered list changes the title to the results string.
        assertEquals(mj.getString(R.string.results), title(mj));

        // With a filter active, back on My Jewellery reopens it with the choices kept; back there
        // clears them and hands back every item.
        mj.onBackPressed();
        // With a filter active, back opens the filter again instead of leaving the screen.
        request = shadowOf(mj).getNextStartedActivityForResult();
        filter = Robolectric.buildActivity(ActivityFilter.class, request.intent).setup().get();
        idle();
        assertEquals("Diamond", choice(filter, R.id.filter_frag_gemstone).getOption());
        assertEquals("Ring", choice(filter, R.id.filter_frag_jewellerytype).getOption());
        assertEquals("Last 3 months", choice(filter, R.id.filter_frag_purchasedate).getOption());
        assertEquals("Blue", choice(filter, R.id.filter_frag_leadcolour).getOption());
        assertEquals("Apply(1)", ((Button) filter.findViewById(R.id.filter_btn_apply)).getText().toString());
        // Back on the filter still ends with RESULT_OK, which returnResult asserts, and carries
        // the cleared choices.
        filter.onBackPressed();
        returnResult(mj, request, filter);
        // listedCodes sorts, so all four codes compare in a fixed order.
        assertEquals(Arrays.asList("B4004", "E3003", "P2002", "R1001"), listedCodes(mj));
        assertNotEquals(mj.getString(R.string.results), title(mj));
        // After clearing, the choice is EMPTY_SPINNER rather than the null set before the test.
        assertEquals(ActivityFilter.EMPTY_SPINNER, ActivityMyJewellery.filt_gemstones);
    }

    // ---- the filter's rules

    @Test
    public void spinnersOfferOnlyPresentValuesAndApplyNeedsARealNarrowing() {
        // R1 was bought 10 days ago, P2 60 and E3 200. Only R1 and E3 carry stones, which makes
        // purchase age and colour the deciding fields below.
        Customer.getInstance(app).setAllItems(new ArrayList<>(Arrays.asList(
                item("R1", "Ring", "Blue", 10, gem("Sapphire")),
                item("P2", "Pendant", "Yellow", 60),
                item("E3", "Earrings", "Red", 200, gem("Ruby"), gem("Diamond")))));
        // Built without an intent, the filter reads its items from the Customer set just above.
        ActivityFilter filter = Robolectric.buildActivity(ActivityFilter.class).setup().get();
        idle();
        Button apply = (Button) filter.findViewById(R.id.filter_btn_apply);
        // The purchase-date spinner's full list of entries, taken from the resource array.
        List<String> allDates = Arrays.asList(filter.getResources().getStringArray(R.array.date_purchased_filter));

        // Nothing chosen keeps every item, the pendant without gemstones too: no narrowing.
        assertFalse(apply.isEnabled());
        assertEquals("Apply", apply.getText().toString());
        // Each spinner lists only the values present among the items, sorted alphabetically.
        assertEquals(Arrays.asList("Diamond", "Ruby", "Sapphire"), offered(filter, R.id.filter_frag_gemstone));
        assertEquals(Arrays.asList("Earrings", "Pendant", "Ring"), offered(filter, R.id.filter_frag_jewellerytype));
        assertEquals(allDates, offered(filter, R.id.filter_frag_purchasedate));

        // One choice narrows what the other spinners offer, purchase ranges included.
        choose(filter, R.id.filter_frag_leadcolour, "Red");
        // Red matches only E3, so one item is kept.
        assertEquals("Apply(1)", apply.getText().toString());
        assertEquals(Arrays.asList("Diamond", "Ruby"), offered(filter, R.id.filter_frag_gemstone));
        assertEquals(Arrays.asList("Earrings"), offered(filter, R.id.filter_frag_jewellerytype));
        // Only E3 is left, so the date spinner keeps entries 3 to 5 of the array, those whose
        // range holds a purchase 200 days back.
        assertEquals(allDates.subList(3, 6), offered(filter, R.id.filter_frag_purchasedate));

        // Reset clears every choice and widens the offer again.
        filter.findViewById(R.id.filter_btn_reset).performClick();
        idle();
        assertFalse(apply.isEnabled());
        // Reset writes EMPTY_SPINNER into both the fragment and the static choice.
        assertEquals(ActivityFilter.EMPTY_SPINNER, choice(filter, R.id.filter_frag_leadcolour).getOption());
        assertEquals(ActivityFilter.EMPTY_SPINNER, ActivityMyJewellery.filt_leadColour);
        assertEquals(Arrays.asList("Blue", "Red", "Yellow"), offered(filter, R.id.filter_frag_leadcolour));

        // "Last 3 months" keeps the items bought 10 and 60 days ago.
        choose(filter, R.id.filter_frag_purchasedate, "Last 3 months");
        // R1 at 10 days and P2 at 60 fall within three months; E3 at 200 does not.
        assertEquals("Apply(2)", apply.getText().toString());
        // Of the two kept, only R1 has a stone, so the gemstone spinner narrows to Sapphire.
        assertEquals(Arrays.asList("Sapphire"), offered(filter, R.id.filter_frag_gemstone));

        // A range every item falls in is no narrowing.
        choose(filter, R.id.filter_frag_purchasedate, "Any time");
        // Every item falls in this range, so the count equals the whole list: Apply is disabled
        // again and drops its count.
        assertFalse(apply.isEnabled());
        assertEquals("Apply", apply.getText().toString());
    }

    // ---- the card's pages

    @Test
    public void detailsTablesFollowTheItemAndItsGemstones() throws Exception {
        ActivityMyJewellery mj = startMyJewellery();
        Item ring = fetched("R1001");
        // Page 1 of an expanded card is the details table.
        ListView details = table(mj, ring, 1);
        assertRow(details, 0, "Product code", "R1001");
        // The size value is shown upper-cased.
        assertRow(details, 1, "Size", "SIZE N");
        assertRow(details, 9, "Dimensions", "20x10mm");

        ListView gems = table(mj, ring, 2);
        // Each stone takes 21 rows, a header and then its fields, so two stones give 42 rows. The
        // sapphire's header is row 0 and the diamond's is row 21.
        assertEquals(42, gems.getAdapter().getCount());
        assertEquals("Sapphire", header(gems, 0));
        assertEquals("Diamond", header(gems, 21));
        // Row 31 is the diamond's eleventh row (21 plus offset 10), the same offset as the
        // sapphire's blank row 10 below.
        assertRow(gems, 21 + 10, "Diamond colour", "H");
        // Row 20 is the last row of the sapphire's block.
        assertRow(gems, 20, "GIA clarity", "TYPE II");
        // The sapphire has no diamond colour: its row is left blank.
        assertNull(row(gems, 10).findViewById(R.id.deetscell_tv_key));

        // The fixture helper leaves the size and most other fields empty.
        Item plain = item("P9", "Pendant", "Yellow", 5);
        details = table(mj, plain, 1);
        // The details table keeps all 10 rows even when values are missing.
        assertEquals(10, details.getAdapter().getCount());
        // An empty size hides its row instead of removing it.
        assertEquals(View.GONE, row(details, 1).findViewById(R.id.deetscell_ll_root).getVisibility());
        // An item without stones has an empty gemstone table.
        assertEquals(0, table(mj, plain, 2).getAdapter().getCount());
    }

    @Test
    public void cardPagesShowImageReviewAndAMapOnlyWithCoordinates() throws Exception {
        final ActivityMyJewellery mj = startMyJewellery();
        Item ring = fetched("R1001");
        ViewPagerAdapterWithView pages = new ViewPagerAdapterWithView(mj, ring, mj);
        // A collapsed card has only its first page; enabling paging shows all five.
        assertEquals(1, pages.getCount());
        pages.setIsPagingEnabled(true);
        assertEquals(5, pages.getCount());

        View title = page(mj, pages, 0);
        assertEquals(ring.TITLE, ((TextView) title.findViewById(R.id.cardfront_tv_title)).getText().toString());
        final ImageView image = (ImageView) title.findViewById(R.id.cardfront_iv_prodimage);
        // The product image loads asynchronously, so the test waits for a drawable.
        waitFor(() -> image.getDrawable() != null);

        View voice = page(mj, pages, 3);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.vvcfrag_ll_reviewlayout).getVisibility());
        assertEquals(View.GONE, voice.findViewById(R.id.vvcfrag_tv_noreview).getVisibility());
        // The ring's review comes from the fetched data and is shown in place of the no-review
        // text.
        assertEquals("My sapphire ring", ((TextView) voice.findViewById(R.id.vvcfrag_tv_reviewtitle)).getText().toString());

        // The map page: the static map and world pictures (the renderer's stand-in) bring the pin.
        // Its echoes pulse for ever, so views animate only when drawn, as on a device.
        ShadowView.setUseRealViewAnimations(true);
        // The finally block turns real view animations back off even if the wait fails, because
        // the setting is global to the shadows.
        try {
            View map = page(mj, pages, 4);
            final ImageView staticMap = (ImageView) map.findViewById(R.id.cardfrag_iv_staticmap);
            final View pin = map.findViewById(R.id.cardfrag_iv_mainmapmarker);
            waitFor(() -> staticMap.getDrawable() != null && pin.getVisibility() == View.VISIBLE);
            // Tapping the world map starts the map screen for a result, which is checked after the
            // animation setting is restored.
            map.findViewById(R.id.cardfrag_iv_worldmap).performClick();
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        ShadowActivity.IntentForResult maps = shadowOf(mj).getNextStartedActivityForResult();
        assertEquals(ActivityMaps.class.getName(), maps.intent.getComponent().getClassName());
        assertEquals(ActivityMyJewellery.ACT_CHOOSE_COUNTRY, maps.requestCode);
        // The extra carries the first stone's origin, Sri Lanka.
        assertEquals("Sri Lanka", maps.intent.getStringExtra("bratelor.com.myjewelleryapp.ActivityMaps.BK_SELECTED_ORIGIN"));

        // No coordinates, no map page; no review, the page offers to leave one.
        ViewPagerAdapterWithView plainPages = new ViewPagerAdapterWithView(mj, item("P9", "Pendant", "Yellow", 5, gem("Pearl")), mj);
        plainPages.setIsPagingEnabled(true);
        // gem gives the pearl empty coordinates, so there is no map page and only four pages
        // remain.
        assertEquals(4, plainPages.getCount());
        // Nor for a stone read back from its JSON, where a null field is left out on write.
        Gemstone pearl = gem("Pearl");
        pearl.ORIGIN_LAT = null;
        // The stone is rebuilt from its JSON, so the missing latitude reaches the adapter the way
        // a stored stone would.
        ViewPagerAdapterWithView readPages = new ViewPagerAdapterWithView(mj, item("P8", "Pendant", "White", 5, new Gemstone(pearl.toJSON())), mj);
        readPages.setIsPagingEnabled(true);
        assertEquals(4, readPages.getCount());
        // Page 3 of the card without a review shows the no-review text and the button to leave
        // one.
        voice = page(mj, plainPages, 3);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.vvcfrag_tv_noreview).getVisibility());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.vvcfrag_btn_leavereview).getVisibility());
    }

    // ---- helpers

    private ActivityMyJewellery startMyJewellery() throws Exception {
        // Logs in customer 1001 with the "seed-key-" key that MyJewelleryJobsTest.logIn also uses.
        Customer.getInstance(app).login(app, 1001, "seed-key-1001", "alice@example.com");
        final ActivityMyJewellery mj = Robolectric.buildActivity(ActivityMyJewellery.class).setup().get();
        // Waits both for the customer's four items and for all four to be listed, since the list
        // fills after the fetch.
        waitFor(() -> Customer.getInstance().getItems().size() == 4 && listedCodes(mj).size() == 4);
        return mj;
    }

    private static Item fetched(String code) {
        for (Item item : Customer.getInstance().getItems()) {
            if (item.PRODUCT_CODE.equals(code)) return item;
        }
        // Fails the test by name when the code is missing, instead of handing back null.
        throw new AssertionError(code + " not fetched");
    }

    private static void returnResult(ActivityMyJewellery mj, ShadowActivity.IntentForResult request, Activity filter) {
        // Only a RESULT_OK result is replayed; anything else fails here.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(mj).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Runs the main looper so work posted while the result is handled finishes before the
        // assertions.
        idle();
    }

    private static List<String> listedCodes(ActivityMyJewellery mj) {
        Adapter adapter = ((ListView) mj.findViewById(R.id.mj_lv_listview)).getAdapter();
        List<String> codes = new ArrayList<>();
        // A null adapter gives an empty list, and entries that are not Items are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Item) codes.add(((Item) adapter.getItem(i)).PRODUCT_CODE);
        }
        // Sorting removes any dependence on list order, tab or filter.
        codes.sort(null);
        return codes;
    }

    private static String title(ActivityMyJewellery mj) {
        return ((TextView) mj.findViewById(R.id.actionbar_tv_title)).getText().toString();
    }

    private static FragmentRefinementChoice choice(ActivityFilter filter, int id) {
        // Each choice is a fragment placed in the filter's layout under the given ID.
        return (FragmentRefinementChoice) filter.getFragmentManager().findFragmentById(id);
    }

    private static List<String> offered(ActivityFilter filter, int id) {
        // The spinner's adapter entries, in order, are exactly what the user can pick.
        Adapter adapter = ((Spinner) choice(filter, id).getView().findViewById(R.id.refinechoice_s_chooser)).getAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) values.add((String) adapter.getItem(i));
        return values;
    }

    /** What the spinner's drop-down does when the user taps an entry. */
    private static void choose(ActivityFilter filter, int id, String value) {
        // Position of the value in the current offer, which shifts as other choices narrow it.
        int position = offered(filter, id).indexOf(value);
        // Fails clearly when the value is not offered, instead of selecting position -1.
        assertTrue(value + " not offered", position >= 0);
        ((Spinner) choice(filter, id).getView().findViewById(R.id.refinechoice_s_chooser)).setSelection(position);
        // The selection listener runs through the looper, so it must idle before the fragment's
        // option is read.
        idle();
        assertEquals(value, choice(filter, id).getOption());
    }

    private static View page(Activity host, ViewPagerAdapterWithView pages, int position) {
        // A laid-out 1080 by 1920 container gives the pages a real size to measure against.
        FrameLayout container = new FrameLayout(host);
        container.layout(0, 0, 1080, 1920);
        return (View) pages.instantiateItem(container, position);
    }

    private static ListView table(Activity host, Item item, int position) {
        // The third constructor argument is null here; the table pages are built without the
        // activity as that argument.
        ViewPagerAdapterWithView pages = new ViewPagerAdapterWithView(host, item, null);
        pages.setIsPagingEnabled(true);
        return (ListView) page(host, pages, position).findViewById(R.id.cardfrag_lv_tablelv);
    }

    private static View row(ListView table, int position) {
        // Passing a null convertView builds each row afresh, so rows do not share views.
        return table.getAdapter().getView(position, null, table);
    }

    private static String header(ListView table, int position) {
        return ((TextView) row(table, position).findViewById(R.id.deetscell_tv_headertitle)).getText().toString();
    }

    private static void assertRow(ListView table, int position, String key, String value) {
        View row = row(table, position);
        assertEquals(key, ((TextView) row.findViewById(R.id.deetscell_tv_key)).getText().toString());
        assertEquals(value, ((TextView) row.findViewById(R.id.deetscell_tv_value)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.deetscell_ll_root).getVisibility());
    }

    private static Item item(String code, String type, String colour, int daysAgo, Gemstone... gems) {
        // The purchase time is daysAgo days before now, formatted dd/MM/yyyy with a fixed time of
        // day. The long constant keeps the product from overflowing an int: 200 days is
        // 17,280,000,000 ms.
        String charged = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)) + " 10:30:00";
        // The code doubles as title, product code and GUID, and the eleventh argument is the
        // number of stones as a string.
        return new Item(1, code, new ArrayList<>(Arrays.asList(gems)), "", "No", "", "", "", code, type,
                String.valueOf(gems.length), "", "", code, "", "", "", colour, charged, 0, 0, "", null);
    }

    /** A stone with no origin coordinates. */
    private static Gemstone gem(String name) {
        // Only the name and the fifth field are set; every other field is empty.
        return new Gemstone(name, "", "", "", "1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds, each advancing the looper 100 ms and sleeping 50 ms real time so
        // background threads can answer.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // Checks once more after the last round, so a condition still false fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
