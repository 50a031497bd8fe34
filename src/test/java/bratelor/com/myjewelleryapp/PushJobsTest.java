/*
 * Drives the app's push handling end to end under Robolectric, on a device that reports Google
 * Play services through the PlayServicesPresent shadow. Token tests compare what the app reports
 * with the notification tokens ApiServer has recorded. Delivery tests pass a data map built by
 * push through BratelorFirebaseMessagingService, then read back the tap intent of the notification
 * posted with id 78. Screen tests log Alice in and start the notification activities with such
 * intents. They then poll with waitFor, which runs the main looper and also sleeps so background
 * loads can finish, before checking the shown ViewFlipper child and the texts and rows inside it.
 */
package bratelor.com.myjewelleryapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amazon.device.messaging.ADM;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.data.services.BratelorADMMessageHandler;
import bratelor.com.myjewelleryapp.data.services.BratelorFirebaseInstanceIDService;
import bratelor.com.myjewelleryapp.data.services.BratelorFirebaseMessagingService;
import bratelor.com.myjewelleryapp.view.ListViewItem;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 (push token at app start), 20 to 24: push services and notification screens, against the
 * server replacement. The device has Google Play services (Firebase); Alice (customer 1001) owns
 * orders 50001 (message 7001, split payments) and 50002 (message 7002, one payment).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobsTest.PlayServicesPresent.class)
public class PushJobsTest {

    /** A device with Google Play services: Customer picks Firebase as its push service. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * Robolectric calls this in place of the real method for any test configured with this
         * shadow, whatever context is passed. QrMapJobsTest reuses it so that the Play services
         * scanner is chosen.
         */
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The application every test here uses for system services, string lookups and explicit
     * intents.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // Touches the shared server once, before any test in the class, so it exists before tests
        // send it requests or read its state.
        ApiServer.shared();
    }

    /**
     * Logs in as customer 1001 through the Customer singleton; each screen test calls it before
     * starting its activity.
     */
    static void logIn() {
        Application app = RuntimeEnvironment.getApplication();
        Customer.getInstance(app).login(app, 1001, "seed-key-1001", "alice@example.com");
    }

    /** Runs the main looper and lets worker threads go until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 200 rounds. Each round advances the main looper's clock by 50 ms and runs
        // what fell due, checks the condition, then really sleeps 50 ms so worker threads can
        // progress. After about 10 s of sleep in all, the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    /** Waits until every row's product image has arrived (Volley's ImageLoader hands them out in batches). */
    static void waitForItemImages(final ViewGroup rows) throws Exception {
        // A row counts as loaded once its NetworkImageView has a drawable. A single row still
        // missing keeps the wait going, and a group with no rows passes at once.
        waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (((NetworkImageView) rows.getChildAt(i).findViewById(R.id.notif_item_iv_image)).getDrawable() == null) return false;
            }
            return true;
        });
    }

    /**
     * Maps each token string to the int the server stores with it; the tests look only at the
     * keys.
     */
    static Map<String, Integer> serverTokens() throws Exception {
        return ApiServer.shared().state().notificationTokens();
    }

    static String text(View root, int id) {
        // Casts the found view to TextView, so an id that is missing or names another kind of view
        // throws instead of failing an assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Posts a push as Firebase delivers it and returns the tap's intent of notification 78. */
    Intent deliver(Map<String, String> data) {
        // A new service is built and created for each delivery. Because the notification is looked
        // up by id 78, each call reads the latest one posted under that id.
        BratelorFirebaseMessagingService service = Robolectric.buildService(BratelorFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, "Order update", "Your payment has been received"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(78);
        // Unwraps the tap's PendingIntent to the Intent it was made from, so tests can check its
        // target class and extras without launching anything.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    static Map<String, String> push(String type, String key, String value) {
        // Returns a fresh mutable map holding messageTypeID plus one other key. For example,
        // push("5", "orderID", "50001") gives {messageTypeID=5, orderID=50001}.
        Map<String, String> data = new HashMap<>();
        data.put("messageTypeID", type);
        data.put(key, value);
        return data;
    }

    // job 1: the app start (GemApp) sends the install's Firebase token to the server
    @Test
    public void appStartRegistersToken() throws Exception {
        // Nothing here starts the app: the test runner has already created the application before
        // the test body runs. The test just reads this install's token and polls the server until
        // the token is recorded.
        final String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> serverTokens().containsKey(token));
    }

    // job 20: a push becomes notification 78 whose tap opens the order notification screen
    @Test
    public void pushPostsNotificationThatOpensItsScreen() {
        BratelorFirebaseMessagingService service = Robolectric.buildService(BratelorFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push("3", "messageID", "7001"), "Order update", "Your payment has been received"));

        // The title and text come from the RemoteMessage's notification part, while the ids in the
        // tap intent come from its data map.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(78);
        assertEquals("Order update", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your payment has been received", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityNotification.class.getName(), tap.getComponent().getClassName());
        assertEquals("7001", tap.getStringExtra("messageID"));
        assertEquals("3", tap.getStringExtra("messageTypeID"));
    }

    // rule of job 20: types 3, 4, 10, 11, 12 open the order notification, 5 the despatched order,
    // any other type nothing
    @Test
    public void messageTypePicksTargetScreen() {
        // Every type from 1 to 15 is delivered with the same order id. For example, type 11
        // expects ActivityNotification, type 5 expects ActivityOrderDespatched, and type 7 expects
        // a tap intent with no component, which the comparison reads as null.
        for (int type = 1; type <= 15; type++) {
            Intent tap = deliver(push(String.valueOf(type), "orderID", "50001"));
            String expected = null;
            if (type == 3 || type == 4 || (type >= 10 && type <= 12)) expected = ActivityNotification.class.getName();
            if (type == 5) expected = ActivityOrderDespatched.class.getName();
            assertEquals("type " + type, expected, tap.getComponent() == null ? null : tap.getComponent().getClassName());
            // The order id travels in the tap intent whatever the type, even when no screen is
            // set.
            assertEquals("50001", tap.getStringExtra("orderID"));
        }
    }

    // job 21: a token refresh registers the new token, replaces the old one and keeps it
    @Test
    public void tokenRefreshReplacesOldToken() throws Exception {
        // Read before the refresh, because the token the service should register is the one
        // FirebaseInstanceId already reports.
        final String newToken = FirebaseInstanceId.getInstance().getToken();
        Customer customer = Customer.getInstance(app);
        // the token an earlier refresh registered and kept
        assertEquals(0, (int) WebAPI.API_registerAppNotificationToken("old-token"));
        customer.setNotificationToken(app, "old-token");

        // Starting the service with the INSTANCE_ID_EVENT action runs the refresh; startCommand
        // passes flags 0 and start id 1.
        Robolectric.buildService(BratelorFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        // Waits on the token Customer stores; the server must then hold the new token and no
        // longer hold the old one.
        waitFor(() -> newToken.equals(Customer.getInstance().getNotificationToken()));
        assertTrue(serverTokens().containsKey(newToken));
        assertFalse(serverTokens().containsKey("old-token"));
    }

    // job 21: on an Amazon device the login screen starts ADM registration, which ends in the
    // handler's onRegistered, which sends the id
    @Test
    public void admRegistrationSendsId() throws Exception {
        // Set before the singleton is cleared, so the next getInstance builds a Customer that sees
        // the Amazon manufacturer.
        ShadowBuild.setManufacturer("Amazon");
        ReflectionHelpers.setStaticField(Customer.class, "instance", null);
        try {
            Robolectric.buildActivity(ActivityLogin.class).setup();
            // peek leaves the started service queued, and getNextStartedService then takes it, so
            // the assertion reads the same intent the wait saw.
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(BratelorADMMessageHandler.class.getName(), started.getComponent().getClassName());

            // Runs the handler with the intent the login screen started, so registration goes
            // through to onRegistered.
            Robolectric.buildService(BratelorADMMessageHandler.class, started).create().startCommand(0, 1);

            // Reads the id from ADM afterwards, so the wait looks for the same value the handler
            // sent.
            final String id = new ADM(app).getRegistrationId();
            waitFor(() -> serverTokens().containsKey(id));
        } finally {
            // the next app start picks its push service afresh
            ReflectionHelpers.setStaticField(Customer.class, "instance", null);
        }
    }

    // job 22: the despatched order's items as cards; a card expands, back collapses it, then leaves
    @Test
    public void orderDespatchedShowsOrderItems() throws Exception {
        logIn();
        // Passes order 50001 as a string extra, the same form the tap intents carry.
        final ActivityOrderDespatched activity = Robolectric.buildActivity(ActivityOrderDespatched.class,
                new Intent(app, ActivityOrderDespatched.class).putExtra("orderID", "50001")).setup().get();
        final ViewFlipper flipper = activity.findViewById(R.id.despatched_vf_viewflipper);
        final ListView list = activity.findViewById(R.id.despatched_lv_newitems);
        // Child 1 of the flipper holds the list. Waiting also for laid-out children makes
        // getChildAt(0) below return a card.
        waitFor(() -> flipper.getDisplayedChild() == 1 && list.getChildCount() > 0);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("R1001", ((Item) list.getAdapter().getItem(0)).PRODUCT_CODE);
        assertEquals("P2002", ((Item) list.getAdapter().getItem(1)).PRODUCT_CODE);

        final ListViewItem card = (ListViewItem) list.getChildAt(0);
        // Expanding animates, so the wait for getIsAnimating to clear comes before the expanded
        // state is checked.
        card.performClick();
        waitFor(() -> !card.getIsAnimating());
        assertTrue(card.getIsExpanded());

        // The first back press only collapses the open card and leaves the activity running; only
        // the second one finishes it.
        activity.onBackPressed();
        assertFalse(card.getIsExpanded());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // job 23: the full order message, here with split payments
    @Test
    public void notificationShowsFullMessage() throws Exception {
        logIn();
        // Starts the activity with the very intent the notification's tap would fire, so this also
        // checks that its extras are enough to load message 7001.
        final ActivityNotification activity = Robolectric.buildActivity(ActivityNotification.class,
                deliver(push("3", "messageID", "7001"))).setup().get();
        final ViewFlipper flipper = activity.findViewById(R.id.notif_vf_root);
        // Waits for any child other than 0, then asserts child 1. Ending on another child
        // therefore fails here at once instead of timing out.
        waitFor(() -> flipper.getDisplayedChild() != 0);
        assertEquals(1, flipper.getDisplayedChild());

        assertEquals("Thank you for your order", text(flipper, R.id.notif_tv_title));
        assertEquals("Please note", text(flipper, R.id.notif_tv_warningtitle));
        assertEquals("Alice Jones", text(flipper, R.id.notif_tv_customername));
        assertEquals("Delivery address: 1 High Street, Bath, Somerset, BA1 1AA, United Kingdom", text(flipper, R.id.notif_tv_address));
        assertEquals("Total: \u00a3652.99", text(flipper, R.id.notif_tv_grandtotal));

        ViewGroup items = activity.findViewById(R.id.notif_ll_items);
        // Two item rows are shown; the first, the ring, shows its split-pay label.
        assertEquals(2, items.getChildCount());
        assertEquals("Ceylon Sapphire and Diamond Halo Ring", text(items.getChildAt(0), R.id.notif_item_tv_description));
        assertEquals("\u00a3249.00", text(items.getChildAt(0), R.id.notif_item_tv_price));
        assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.notif_item_tv_splitpay).getVisibility());
        waitForItemImages(items);

        ViewGroup payments = activity.findViewById(R.id.notif_ll_splitpayments);
        // With split payments, the single-payment block is hidden and one row is shown per
        // payment.
        assertEquals(View.GONE, activity.findViewById(R.id.notif_ll_singlepayment).getVisibility());
        assertEquals(3, payments.getChildCount());
        assertEquals("Paid", text(payments.getChildAt(0), R.id.notif_sp_tv_status));
        assertEquals("Pending", text(payments.getChildAt(1), R.id.notif_sp_tv_status));
        assertEquals("Estimated", text(payments.getChildAt(2), R.id.notif_sp_tv_status));
        assertEquals("\u00a3217.66", text(payments.getChildAt(2), R.id.notif_sp_tv_amount));
    }

    // rules of job 23: a message without split payments shows its one payment; an unknown
    // message shows the error text instead of the message
    @Test
    public void notificationSinglePaymentAndUnknownMessage() throws Exception {
        logIn();
        // Opens message 7002 from a plain intent carrying only messageID, with no type.
        final ActivityNotification single = Robolectric.buildActivity(ActivityNotification.class,
                new Intent(app, ActivityNotification.class).putExtra("messageID", "7002")).setup().get();
        final ViewFlipper flipper = single.findViewById(R.id.notif_vf_root);
        waitFor(() -> flipper.getDisplayedChild() != 0);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, single.findViewById(R.id.notif_ll_singlepayment).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.notif_ll_splitpayments).getVisibility());
        assertEquals("\u00a3732.99", text(flipper, R.id.notif_tv_singlepayamount));
        assertEquals("Card: 1881", text(flipper, R.id.notif_tv_singlepaycard));
        ViewGroup items = single.findViewById(R.id.notif_ll_items);
        // The second item's split-pay label is hidden in a message paid in one payment.
        assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.notif_item_tv_splitpay).getVisibility());
        waitForItemImages(items);

        final ActivityNotification unknown = Robolectric.buildActivity(ActivityNotification.class,
                new Intent(app, ActivityNotification.class).putExtra("messageID", "7999")).setup().get();
        final ViewFlipper unknownFlipper = unknown.findViewById(R.id.notif_vf_root);
        waitFor(() -> unknownFlipper.getDisplayedChild() != 0);
        // For message 7999 the flipper shows its third child, index 2, which holds the error
        // string instead of the message.
        assertEquals(2, unknownFlipper.getDisplayedChild());
        assertEquals(app.getString(R.string.notif_error_loading),
                ((TextView) unknownFlipper.getCurrentView()).getText().toString());
    }

    // job 24: the simple message shows its extras, loads the banner and opens the website
    @Test
    public void simpleMessageShowsExtrasAndOpensWebsite() throws Exception {
        // Points the banner at the server's image address for R1001, so the NetworkImageView has a
        // response to load.
        String banner = ApiServer.shared().baseUrl() + "Images?productCode=R1001";
        final ActivitySimpleNotificationMessage activity = Robolectric.buildActivity(ActivitySimpleNotificationMessage.class,
                new Intent(app, ActivitySimpleNotificationMessage.class)
                        .putExtra("header", "Summer sale").putExtra("message", "All rings reduced")
                        .putExtra("messageImage", banner).putExtra("moreMessageText", "Ends Sunday")).setup().get();

        // The texts are looked up from the window's decor view, which holds the whole layout the
        // activity set.
        assertEquals("Summer sale", text(activity.getWindow().getDecorView(), R.id.snoti_tv_title));
        assertEquals("All rings reduced", text(activity.getWindow().getDecorView(), R.id.snoti_tv_message));
        assertEquals("Ends Sunday", text(activity.getWindow().getDecorView(), R.id.snoti_tv_moretext));
        final NetworkImageView bannerView = activity.findViewById(R.id.snoti_iv_bannerimage);
        waitFor(() -> bannerView.getDrawable() != null);

        // Clicking "visit website" must start an ACTION_VIEW intent for the shop address; the
        // started intent is read from the queue, not launched.
        activity.findViewById(R.id.snoti_btn_visitwebsite).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.shop.example", web.getDataString());
    }
}
