/*
 * Drives My Jewellery through its own screens: fetching, caching and refreshing items, the
 * category selector and tabs, expanding a card and the order back takes, opening a card from a
 * link, the settings drawer, the rate prompt and the exit question. The static helpers logIn,
 * waitFor and start are also used by CategoryRulesTest. waitFor draws frames of the static screen,
 * which start sets and reseed clears. start holds the first AsyncTasks until the first frame has
 * run, so the refresh spinner appears before the answer, as on a device. The shared ApiServer is
 * reset before each test so every test sees the same data.
 */
package bratelor.com.myjewelleryapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.DatabaseManager;
import bratelor.com.myjewelleryapp.view.ListViewItem;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8, 9, 10, 13, 15 and 16 of My Jewellery, through the app's own screens against the server
 * replacement. Alice (customer 1001) owns R1001 (ring), P2002 (pendant), E3003 and B4004.
 */
@RunWith(RobolectricTestRunner.class)
public class MyJewelleryJobsTest {

    /**
     * The item GUID sent in the link of job 13; the test expects it to open card P2002.
     */
    static final String PENDANT_GUID = "6f1c2a90-2002-4c1e-8a00-00000000a202";

    /**
     * Set by start and create, and read by cardAt, cards and rateDialogsShown.
     */
    ActivityMyJewellery activity;
    ListView list;

    @BeforeClass
    public static void startServer() {
        // Runs once, before any test in the class.
        ApiServer.shared();
    }

    @Before
    public void reseed() throws Exception {
        // Restores the server's data, so changes made in one test do not reach the next.
        ApiServer.shared().reset();
        // Without this, waitFor would go on drawing the previous test's activity.
        screen = null;
    }

    /** Stores the session as ActivityLogin does after a successful login. */
    static void logIn(int customerID, String email) {
        // Logs in with a key built as "seed-key-" plus the customer ID, the same form
        // FilterJobsTest uses.
        Customer.getInstance(RuntimeEnvironment.getApplication())
                .login(RuntimeEnvironment.getApplication(), customerID, "seed-key-" + customerID, email);
    }

    /** The screen whose frames waitFor draws (drawing runs drawer slides and view animations). */
    static Activity screen;

    /** Runs the main looper in 50 ms steps of its clock, drawing a frame each, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 300 rounds give up to 15 s of looper clock; the 20 ms sleep each round lets background
        // requests finish in real time.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View root = screen == null ? null : screen.getWindow().getDecorView();
            // Only a laid-out window is drawn, since a bitmap cannot have zero width.
            if (root != null && root.getWidth() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Starts My Jewellery and waits for its first fetch to be shown. */
    ActivityMyJewellery start(Intent intent) throws Exception {
        // As on a device, the first frame (it shows the refresh spinner) comes before the answer
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks started during setup are collected instead of run, so no answer can arrive
        // before the first frame.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity = Robolectric.buildActivity(ActivityMyJewellery.class, intent).setup().get();
        screen = activity;
        // Lets the first frame, with its refresh spinner, come out while the tasks are still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The executor is restored before the held tasks are released, so any task started later
        // runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held) AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        // The progress bar turns INVISIBLE once the fetched items are shown.
        waitFor(() -> activity.findViewById(R.id.mj_pb_activity).getVisibility() == View.INVISIBLE);
        list = (ListView) activity.findViewById(R.id.mj_lv_listview);
        return activity;
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, which is enough for single taps and drag steps.
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    static String tabTitle(TabLayout tabs, int i) {
        return tabs.getTabAt(i).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog; the dialog hands the click on through the looper. */
    static void press(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListViewItem cardAt(int position) {
        // Converts an adapter position, counted without headers, into a child index. With one
        // header and the list at the top, cardAt(1) is child 2.
        return (ListViewItem) list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    int cards() {
        // The header row is not a card, so it is subtracted.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    @Test
    public void job8_itemsFetchedCachedListedRefreshedAndEmptyView() throws Exception {
        logIn(1001, "alice@example.com");
        start(null);
        // The list has one header, so the first card is child 1.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(4, cards());
        assertTrue(list.getChildAt(1) instanceof ListViewItem);
        DatabaseManager db = new DatabaseManager(activity);
        assertEquals(4, db.getAllItems().size());

        // Pull the list down: the items are fetched and cached again
        db.emptyItemTable();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.mj_srl_refresh);
        // A drag from y 150 to 750 in 20-pixel steps is long enough to set off the refresh.
        touch(refresh, MotionEvent.ACTION_DOWN, 100, 150);
        for (int y = 170; y <= 750; y += 20) touch(refresh, MotionEvent.ACTION_MOVE, 100, y);
        touch(refresh, MotionEvent.ACTION_UP, 100, 750);
        assertTrue(refresh.isRefreshing());
        // The spinner's move ends (Robolectric does not tell a view that its animation ended)
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(refresh, "mCircleView"), "onAnimationEnd");
        // Waits for both the refilled cache and the spinner to stop.
        waitFor(() -> db.getAllItems().size() == 4 && !refresh.isRefreshing());
        db.close();

        // A customer without items gets the empty view and no tabs. Here the answer comes before
        // the first frame: the spinner posted for that frame stays off.
        logIn(1003, "empty@example.com");
        // Only created, so the fetch can answer before any frame is drawn.
        ActivityController<ActivityMyJewellery> empty = Robolectric.buildActivity(ActivityMyJewellery.class).create();
        waitFor(() -> empty.get().findViewById(R.id.mj_pb_activity).getVisibility() == View.INVISIBLE);
        // Started only after the answer was shown.
        activity = empty.start().resume().visible().get();
        list = (ListView) activity.findViewById(R.id.mj_lv_listview);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.mj_srl_refresh)).isRefreshing());
        assertEquals(0, cards());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mj_fl_emptyitems).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // With no items, the tab row is hidden along with the list.
        assertEquals(View.GONE, activity.findViewById(R.id.mj_tl_categories).getVisibility());
    }

    @Test
    public void job9_titleOpensSelectorAndTabsNarrowTheList() throws Exception {
        logIn(1001, "alice@example.com");
        start(null);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.mj_tl_categories);

        // Country of origin: one tab per first-gem origin, "All" first
        activity.findViewById(R.id.actionbar_ll_title).performClick();
        waitFor(() -> activity.findViewById(R.id.catselector_lv_listview) != null);
        ListView selector = (ListView) activity.findViewById(R.id.catselector_lv_listview);
        // Selector row 2 is country of origin, as the title asserted below confirms.
        selector.performItemClick(null, 2, 2);
        waitFor(() -> activity.findViewById(R.id.catselector_lv_listview) == null);
        assertEquals(activity.getString(R.string.country_of_origin),
                ((android.widget.TextView) activity.findViewById(R.id.actionbar_tv_title)).getText().toString());
        // All plus four origin tabs.
        assertEquals(5, tabs.getTabCount());
        assertEquals("All (4)", tabTitle(tabs, 0));
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabTitle(tabs, i).equals("MYANMAR (1)")) tabs.getTabAt(i).select();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only B4004 has a stone from Myanmar.
        assertEquals(1, cards());
        assertEquals("B4004", ActivityMyJewellery.refinedItems.get(0).PRODUCT_CODE);

        // The title opens the selector again at once; gemstones are counted once per item
        activity.findViewById(R.id.actionbar_ll_title).performClick();
        waitFor(() -> activity.findViewById(R.id.catselector_lv_listview) != null);
        ((ListView) activity.findViewById(R.id.catselector_lv_listview)).performItemClick(null, 0, 0);
        waitFor(() -> activity.findViewById(R.id.catselector_lv_listview) == null);
        assertEquals("All (4)", tabTitle(tabs, 0));
        // Two items have a diamond.
        assertEquals("DIAMOND (2)", tabTitle(tabs, 1));
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cards());
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, cards());
    }

    @Test
    public void job10_cardTapExpandsPagesAndBackCollapses() throws Exception {
        logIn(1001, "alice@example.com");
        start(null);
        ListViewItem card = (ListViewItem) list.getChildAt(1);
        ViewPager pager = (ViewPager) card.findViewById(R.id.card_vp_viewpager);
        assertEquals(1, pager.getAdapter().getCount());

        // A tap anywhere on the card, its pager included, goes to the card
        touch(card, MotionEvent.ACTION_DOWN, 50, 50);
        touch(card, MotionEvent.ACTION_UP, 50, 50);
        waitFor(() -> card.getIsExpanded() && !card.getIsAnimating());
        // An expanded card fills the list's height and shows all five pages.
        assertEquals(list.getHeight(), card.getHeight());
        assertEquals(5, pager.getAdapter().getCount());
        ImageView product = (ImageView) card.findViewById(R.id.cardfront_iv_prodimage);
        waitFor(() -> product.getDrawable() != null);
        assertNotNull(card.findViewById(R.id.cardfrag_lv_tablelv));

        // Back: the drawer first, then the card, then the exit question
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The settings button opens the drawer at the END edge.
        activity.findViewById(R.id.actionbar_ll_settings).performClick();
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.END));
        // The first back closes the drawer and leaves the card expanded.
        activity.onBackPressed();
        waitFor(() -> !drawer.isDrawerOpen(GravityCompat.END));
        assertTrue(card.getIsExpanded());
        // The second back collapses the card, returning the pager to one page at page 0.
        activity.onBackPressed();
        waitFor(() -> !card.getIsAnimating());
        assertFalse(card.getIsExpanded());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // With nothing left to close, back asks whether to exit.
        activity.onBackPressed();
        assertEquals("Are you sure you want to exit?", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void job13_linkOnLoginScreenOpensItsCard() throws Exception {
        logIn(1001, "alice@example.com");
        // The item GUID is passed as the id query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://card.example/my/?id=" + PENDANT_GUID));
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, link).setup().get();
        // The login screen goes on to My Jewellery on its own; the test waits for that start.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityMyJewellery.class.getName(), next.getComponent().getClassName());

        start(next);
        // The linked pendant's card is at position 1, and it expands once the fetch is shown.
        waitFor(() -> cardAt(1) != null && cardAt(1).getIsExpanded());
        assertEquals("P2002", ActivityMyJewellery.refinedItems.get(1).PRODUCT_CODE);

        // A GUID that matches no item shows the certificate_not_found toast.
        start(new Intent().putExtra(ActivityLogin.IK_SEARCH_ITEM_GUID, "00000000-0000-0000-0000-000000000000"));
        assertEquals(activity.getString(R.string.certificate_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** Clicks drawer row position and, when it asks first, the dialog's positive button. */
    Intent drawerRow(int position, boolean confirm) {
        ListView rows = (ListView) activity.findViewById(R.id.mj_lv_settings);
        // Rows are clicked through the list so the activity's item listener handles them.
        rows.performItemClick(null, position, position);
        // Rows that open other apps or web pages ask first; the positive button lets them go on.
        if (confirm) press(DialogInterface.BUTTON_POSITIVE);
        // The started intent is read from the shadow, so nothing leaves the test.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void job15_settingsDrawerRows() throws Exception {
        logIn(1001, "alice@example.com");
        start(null);
        activity.findViewById(R.id.actionbar_ll_settings).performClick();

        // Rows 4, 5, 7, 9 and 10 ask first and then open the data strings asserted; row 6 starts
        // ActivityVVHome without asking.
        assertEquals("market://details?id=uk.co.gemtv", drawerRow(4, true).getDataString());
        assertEquals("market://details?id=com.bratelor.ringsizer", drawerRow(5, true).getDataString());
        assertEquals(ActivityVVHome.class.getName(), drawerRow(6, false).getComponent().getClassName());
        assertEquals("https://www.jewellery-shop.example", drawerRow(7, true).getDataString());
        assertEquals("https://www.jewellery-shop.example/terms-and-conditions/#privacy", drawerRow(9, true).getDataString());
        assertEquals("https://www.jewellery-shop.example/terms-and-conditions/#tandc", drawerRow(10, true).getDataString());
        Intent mail = drawerRow(11, false);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Row 11 starts a mail with the customer's address encoded in its data.
        assertTrue(mail.getDataString().contains("alice%40example.com"));

        // Language: the spinner shows the stored language and a choice stores its ID
        Spinner language = (Spinner) activity.findViewById(R.id.mj_sp_language);
        // Maps each spinner position to a stored language ID.
        int[] ids = activity.getResources().getIntArray(R.array.language_values);
        assertEquals(Customer.getInstance().getLanguageID(), ids[language.getSelectedItemPosition()]);
        // Choosing a different position makes the change observable.
        int other = language.getSelectedItemPosition() == 0 ? 1 : 0;
        language.setSelection(other);
        // The new ID is stored once the selection listener has run.
        waitFor(() -> ids[other] == Customer.getInstance().getLanguageID());

        // Log out: confirm, server, local logout, login screen
        ((ListView) activity.findViewById(R.id.mj_lv_settings)).performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Logging out waits on the server, so the test waits for the login screen to be started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ActivityLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Customer.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    int rateDialogsShown() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Counts only the shown AlertDialogs titled with rate_app_title.
            if (d instanceof AlertDialog && activity != null
                    && activity.getString(R.string.rate_app_title).equals(shadowOf((AlertDialog) d).getTitle().toString())) n++;
        }
        return n;
    }

    ActivityMyJewellery create() {
        // Only onCreate runs, which is enough for each start to be counted for the rate prompt.
        ActivityController<ActivityMyJewellery> c = Robolectric.buildActivity(ActivityMyJewellery.class).create();
        activity = c.get();
        return activity;
    }

    @Test
    public void job16_rateEveryFourthStartUntilAnsweredAndExitConfirmation() throws Exception {
        logIn(1001, "alice@example.com");
        // The first three starts show no rate prompt.
        for (int i = 1; i <= 3; i++) create();
        assertEquals(0, rateDialogsShown());
        // The fourth start shows the prompt.
        create();
        assertEquals(1, rateDialogsShown());
        press(DialogInterface.BUTTON_NEGATIVE); // don't ask again
        // Starts five to eight would include another fourth start, but the refusal keeps the count
        // at one.
        for (int i = 5; i <= 8; i++) create();
        assertEquals(1, rateDialogsShown());

        start(null);
        activity.onBackPressed();
        // Confirming the exit question finishes My Jewellery.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
