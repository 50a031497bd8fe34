/*
 * Drives QR scanning and the origins map from ActivityMyJewellery. Each test starts from a reset
 * server, a fresh login as customer 1001, a back camera and the camera permission. Scanning tests
 * press the QR button and build the scanner from the intent it started. They then feed the decoder
 * a luminance frame made by frameOf, and hand the scanner's result back to My Jewellery through
 * receiveResult before checking which card expanded. Map tests open ActivityMaps from the drawer
 * or from a card's map page, then read the list of origins, its checked row and the category tab
 * the chosen origin selects.
 */
package bratelor.com.myjewelleryapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.Gemstone;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.ui.FragmentQRTutorial;
import bratelor.com.myjewelleryapp.ui.legacy.Camera2Decoder;
import bratelor.com.myjewelleryapp.view.ListViewItem;
import bratelor.com.myjewelleryapp.view.ScannerIndicationView;
import bratelor.com.myjewelleryapp.view.ViewPagerAdapterWithView;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 (scan a card's QR code) and 14 (gem origins map), from My Jewellery as the user goes,
 * against the server replacement. Alice (1001) owns R1001 (Sri Lanka), P2002 (Colombia),
 * E3003 (Tanzania) and B4004 (Myanmar), listed in that order. Under Robolectric Play services is
 * missing, so the QR button opens Camera2ScannerActivity; a test that says it is present gets
 * ActivityScanQR. The run adds a back camera and hands the scanner camera frames holding QR codes
 * made with zxing.
 */
@RunWith(RobolectricTestRunner.class)
public class QrMapJobsTest {

    /**
     * The scanned text is this prefix followed by an item's GUID or product code. Text without the
     * prefix counts as some other code, as the last check in qrTextChecks shows.
     */
    static final String CARD = "http://card.example/my/?id=";
    /**
     * The GUID of the pendant P2002, second in Alice's list.
     */
    static final String PENDANT_GUID = "6f1c2a90-2002-4c1e-8a00-00000000a202";
    /**
     * Frame size in pixels; frameOf makes one luminance byte per pixel, so 640 × 480 = 307200
     * bytes.
     */
    static final int FRAME_W = 640;
    static final int FRAME_H = 480;

    /**
     * Set by startMyJewellery and pressQrButton and read by the other helpers. Any helper that
     * uses scanner needs pressQrButton to have run earlier in the same test.
     */
    ActivityMyJewellery activity;
    ListView list;
    Camera2ScannerActivity scanner;

    @BeforeClass
    public static void startServer() {
        ApiServer.shared();
    }

    @Before
    public void logIn() throws Exception {
        // Each test starts from the server's reset state and logs in again afterwards.
        ApiServer.shared().reset();
        Context app = RuntimeEnvironment.getApplication();
        Customer.getInstance(app).login(app, 1001, "seed-key-1001", "alice@example.com");

        // The device's back camera, mounted turned as phones have it
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A back-facing camera mounted at 90 degrees is registered as id 0, and CAMERA is granted,
        // so the Camera2 scanner finds a camera instead of finishing.
        ShadowCameraCharacteristics shadow = shadowOf(back);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 300 rounds, each advancing the main looper 50 ms and then sleeping 20 ms for
        // worker threads; after about 6 s of real sleep, the test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    void startMyJewellery() throws Exception {
        activity = Robolectric.buildActivity(ActivityMyJewellery.class).setup().get();
        // The progress bar turning INVISIBLE marks the end of the load; the list is looked up only
        // after that.
        waitFor(() -> activity.findViewById(R.id.mj_pb_activity).getVisibility() == View.INVISIBLE);
        list = (ListView) activity.findViewById(R.id.mj_lv_listview);
    }

    ListViewItem cardAt(int position) {
        // Maps an adapter position to a child index, since ListView children cover only the
        // visible rows, after the header views. Position 1 with one header and first visible
        // position 0 gives child 2; a position off screen gives null.
        return (ListViewItem) list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** The luminance of a camera frame showing the QR code of text, dark on light. */
    static byte[] frameOf(String text) throws Exception {
        // The code is drawn at 300 × 300 pixels and placed centred: x offset (640 − 300) / 2 =
        // 170, y offset (480 − 300) / 2 = 90.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[FRAME_W * FRAME_H];
        // Every pixel starts light. Each dark module pixel at (x, y) goes to index (y + 90) × 640
        // + x + 170, so (0, 0) lands at 57770.
        Arrays.fill(frame, (byte) 0xE0);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(y + 90) * FRAME_W + x + 170] = 0x18;
            }
        }
        return frame;
    }

    /** Presses My Jewellery's QR button and starts the scanner it asks for. */
    ActivityController<Camera2ScannerActivity> pressQrButton() {
        activity.findViewById(R.id.actionbar_ll_qr).performClick();
        // peek leaves the start in the queue, so showFrame can later take it with
        // getNextStartedActivityForResult and answer it with the right request.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Camera2ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ActivityMyJewellery.ACT_SCAN_QR, started.requestCode);
        // Builds the scanner from the exact intent My Jewellery sent, then idles the main looper
        // so the scanner's setup work has run before a frame arrives.
        ActivityController<Camera2ScannerActivity> c = Robolectric.buildActivity(Camera2ScannerActivity.class, started.intent).setup();
        scanner = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The camera delivers a frame holding text; the scanner's result goes back to My Jewellery. */
    void showFrame(ActivityController<Camera2ScannerActivity> c, String text) throws Exception {
        assertFalse("the scanner found the camera", scanner.isFinishing());
        // The decoder fragment sits in the preview frame. decodeFrame does its work within the
        // call, so the scanner is already finishing when it returns, as the next assertion
        // requires.
        Camera2Decoder decoder = (Camera2Decoder) scanner.getFragmentManager().findFragmentById(R.id.frame_camera_preview);
        decoder.decodeFrame(frameOf(text), FRAME_W, FRAME_H);
        assertTrue(scanner.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not pass results between these activities by itself, so the scanner's
        // result code and intent are handed to My Jewellery by hand before the scanner is torn
        // down.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        c.pause().stop().destroy();
    }

    @Test
    public void job12_qrButtonTutorialThenCardCodeOpensTheCard() throws Exception {
        startMyJewellery();
        ActivityController<Camera2ScannerActivity> c = pressQrButton();

        // The tutorial shows over the scanner, a turn of the phone too, until its box is ticked
        // and it is dismissed
        c.recreate();
        // After recreate, the controller holds a new scanner instance, so the field is refreshed
        // before the tutorial is looked for.
        scanner = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        View dismiss = scanner.findViewById(R.id.qrtut_btn_continue);
        assertTrue(dismiss.isShown());
        ((CheckBox) scanner.findViewById(R.id.qrtut_cb_showagain)).setChecked(true);
        // Ticking the box and then dismissing stores false under PK_SHOW_AGAIN and removes the
        // tutorial's views from the scanner.
        dismiss.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scanner.findViewById(R.id.qrtut_btn_continue));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(scanner).getBoolean(FragmentQRTutorial.PK_SHOW_AGAIN, true));

        showFrame(c, CARD + PENDANT_GUID);
        // The result extra carries the whole scanned text, prefix included, not just the GUID.
        assertEquals(CARD + PENDANT_GUID, shadowOf(scanner).getResultIntent().getStringExtra(ActivityMyJewellery.IK_ITEMS_GUID));
        // The pendant's card at position 1 must expand once the result has been handled.
        waitFor(() -> cardAt(1) != null && cardAt(1).getIsExpanded());
        assertEquals("P2002", ActivityMyJewellery.refinedItems.get(1).PRODUCT_CODE);

        // Ticked: the next scan starts without the tutorial
        c = pressQrButton();
        assertNull(scanner.findViewById(R.id.qrtut_btn_continue));
        c.pause().stop().destroy();
    }

    @Test
    @Config(shadows = PushJobsTest.PlayServicesPresent.class)
    public void job12_withPlayServicesTheVisionScannerReadsACameraFrameAndOpensTheCard() throws Exception {
        startMyJewellery();
        // Storing false under PK_SHOW_AGAIN skips the tutorial. The legacy Camera API needs its
        // own back-camera info, apart from the Camera2 one set in logIn.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(FragmentQRTutorial.PK_SHOW_AGAIN, false).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        activity.findViewById(R.id.actionbar_ll_qr).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityScanQR.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<ActivityScanQR> c = Robolectric.buildActivity(ActivityScanQR.class, started.intent).setup();
        ActivityScanQR vision = c.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) vision.findViewById(R.id.qr_sv_preview)).getFakeSurfaceHolder();
        // The callbacks are copied before surfaceCreated is called on each, so a callback that
        // changes the holder's list does not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);

        // The camera's next preview frame shows the pendant's card code
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(vision, "cameraSource"), "camera");
        shadowOf(camera).invokePreviewCallback(frameOf(CARD + PENDANT_GUID));
        // Unlike showFrame, decoding here does not end inside the call, so the test polls until
        // the scanner finishes.
        waitFor(vision::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(vision).getResultCode(), shadowOf(vision).getResultIntent());
        c.pause().stop().destroy();
        waitFor(() -> cardAt(1) != null && cardAt(1).getIsExpanded());
        assertEquals("P2002", ActivityMyJewellery.refinedItems.get(1).PRODUCT_CODE);
    }

    /** The colour of the scanner's outline: its first opaque pixel. */
    int outlineColour() {
        // Draws the scanner's indication view into a bitmap of its own size. This needs real pixel
        // rendering, hence the NATIVE graphics mode on the test that calls it.
        ScannerIndicationView view = (ScannerIndicationView) scanner.findViewById(R.id.qrscanner_indiview);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Scans row by row, left to right. getPixel returns ARGB, so >>> 24 yields the
                // alpha, and 0xFF means fully opaque.
                if (bitmap.getPixel(x, y) >>> 24 == 0xFF) return bitmap.getPixel(x, y);
            }
        }
        fail("no outline drawn");
        // Never reached, since fail throws; the compiler still needs a return.
        return 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrTextChecks_productCodeUnknownIdOtherTextAndOutlineColours() throws Exception {
        startMyJewellery();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(FragmentQRTutorial.PK_SHOW_AGAIN, false).commit();
        // The two colours the outline must match: one for card codes, one for any other code.
        int cardColour = ContextCompat.getColor(activity, R.color.qr_code_card);
        int otherColour = ContextCompat.getColor(activity, R.color.qr_code_other);

        // A product code opens its card too, whatever its case
        showFrame(pressQrButton(), CARD + "e3003");
        waitFor(() -> cardAt(2) != null && cardAt(2).getIsExpanded());
        assertEquals(cardColour, outlineColour());
        ListViewItem card = cardAt(2);
        // Back collapses the card. Waiting until the animation has ended too keeps it from
        // overlapping the next scan.
        activity.onBackPressed();
        waitFor(() -> !card.getIsExpanded() && !card.getIsAnimating());

        // A card's code that matches no item: "not recognised", outlined as a card's code
        showFrame(pressQrButton(), CARD + "00000000-0000-0000-0000-000000000000");
        assertEquals(cardColour, outlineColour());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.not_recognised), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();

        // Any other code: the invalid QR toast, outlined in the other colour; no dialog
        showFrame(pressQrButton(), "https://www.jewellery-shop.example/?id=" + PENDANT_GUID);
        assertEquals(otherColour, outlineColour());
        assertEquals(activity.getString(R.string.invalid_qr), ShadowToast.getTextOfLatestToast());
        // The dialog from the step before is still the latest one, so this code raised none.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    List<String> rows(ListView origins) {
        List<String> rows = new ArrayList<>();
        // Takes each row as its item's toString, the name-plus-coordinates text the tests compare.
        for (int i = 0; i < origins.getCount(); i++) rows.add(origins.getItemAtPosition(i).toString());
        return rows;
    }

    /** Starts ActivityMaps with the intent My Jewellery started it with and returns its list. */
    ListView openMaps(ShadowActivity.IntentForResult started) {
        // The start must target ActivityMaps with the ACT_CHOOSE_COUNTRY request code. The map is
        // built from that intent so any extras the caller set reach it.
        assertEquals(ActivityMaps.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ActivityMyJewellery.ACT_CHOOSE_COUNTRY, started.requestCode);
        ActivityMaps maps = Robolectric.buildActivity(ActivityMaps.class, started.intent).setup().get();
        return (ListView) maps.findViewById(R.id.maps_lv_origins);
    }

    @Test
    public void job14_drawerMapChoosesOriginAndBackReturnsToMap() throws Exception {
        startMyJewellery();
        // The drawer's row (its slide does not run under Robolectric)
        ((ListView) activity.findViewById(R.id.mj_lv_settings)).performItemClick(null, 3, 3);
        // The click on settings row 3 must start ActivityMaps for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ListView origins = openMaps(started);
        // Origins are sorted by name, not in item order: R1001's Sri Lanka comes third. Opened
        // from the drawer, the list has no row checked.
        assertEquals(Arrays.asList("Colombia (4.57°, -74.30°)", "Myanmar (21.91°, 95.96°)",
                "Sri Lanka (7.87°, 80.77°)", "Tanzania (-6.37°, 34.89°)"), rows(origins));
        assertEquals(ListView.INVALID_POSITION, origins.getCheckedItemPosition());

        // Picking Myanmar, row 1, finishes the map with RESULT_OK; the result is then passed back
        // by hand.
        origins.performItemClick(origins.getChildAt(1), 1, 1);
        ActivityMaps maps = (ActivityMaps) origins.getContext();
        assertTrue(maps.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(maps).getResultCode());
        shadowOf(activity).receiveResult(started.intent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.mj_tl_categories);
        // My Jewellery then selects the tab MYANMAR (1), titles the bar with country_of_origin,
        // and narrows refinedItems to B4004 alone.
        waitFor(() -> "MYANMAR (1)".equals(tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString()));
        assertEquals(activity.getString(R.string.country_of_origin),
                ((TextView) activity.findViewById(R.id.actionbar_tv_title)).getText().toString());
        assertEquals(1, ActivityMyJewellery.refinedItems.size());
        assertEquals("B4004", ActivityMyJewellery.refinedItems.get(0).PRODUCT_CODE);

        // Back in country search goes back to the map
        activity.onBackPressed();
        // Back from the country search starts ActivityMaps again, with the same request code
        // checked.
        openMaps(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void job14_cardWorldMapMarksTheCardsOrigin() throws Exception {
        startMyJewellery();
        // The map page of R1001's card (Sri Lanka), as the expanded card's pager makes it. Its pin
        // echoes repeat forever, so it stays off screen and views animate only when drawn, as on
        // a device; else the looper would never be idle.
        ShadowView.setUseRealViewAnimations(true);
        ListView origins;
        try {
            // Builds the pager adapter for the first item, R1001; its last page is the map page.
            ViewPagerAdapterWithView pages = new ViewPagerAdapterWithView(activity, Customer.getInstance().getItems().get(0), activity);
            pages.setIsPagingEnabled(true);
            FrameLayout container = new FrameLayout(activity);
            // The container is laid out at 1080 × 1920 but never attached, so the page stays off
            // screen.
            container.layout(0, 0, 1080, 1920);
            View mapPage = (View) pages.instantiateItem(container, pages.getCount() - 1);
            View pin = mapPage.findViewById(R.id.cardfrag_iv_mainmapmarker);
            // Waiting for the pin to turn visible lets the page finish setting up before the world
            // map is clicked.
            waitFor(() -> pin.getVisibility() == View.VISIBLE);
            mapPage.findViewById(R.id.cardfrag_iv_worldmap).performClick();
            origins = openMaps(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            // Reset in finally so later tests keep Robolectric's default of not running view
            // animations.
            ShadowView.setUseRealViewAnimations(false);
        }
        // Opened from a card, the map checks that card's origin: Sri Lanka, row 2 of the sorted
        // list.
        assertEquals(2, origins.getCheckedItemPosition());
        assertTrue(rows(origins).get(2).startsWith("Sri Lanka"));
    }

    @Test
    public void origins_listedOnceEachIgnoringCaseWithoutTheEmptyOne() throws Exception {
        startMyJewellery();
        // B4004's first stone now comes from "COLOMBIA", as P2002's does; E3003's stones have none
        List<Item> items = Customer.getInstance().getItems();
        // Changes the Customer's item objects in memory before ActivityMaps reads them; items 3
        // and 2 are B4004 and E3003 in list order.
        items.get(3).GEMSTONES.get(0).ORIGIN = "COLOMBIA";
        for (Gemstone gem : items.get(2).GEMSTONES) gem.ORIGIN = "";

        Intent intent = new Intent(activity, ActivityMaps.class).putExtra(ActivityMaps.BK_SELECTED_ORIGIN, "colombia");
        ActivityMaps maps = Robolectric.buildActivity(ActivityMaps.class, intent).setup().get();
        ListView origins = (ListView) maps.findViewById(R.id.maps_lv_origins);
        // COLOMBIA and Colombia merge into one row. Tanzania drops out because E3003's origins are
        // now empty, and Myanmar drops out with B4004's changed stone.
        assertEquals(Arrays.asList("Colombia (4.57°, -74.30°)", "Sri Lanka (7.87°, 80.77°)"), rows(origins));
        // The selected origin, given in lower case as colombia through BK_SELECTED_ORIGIN, still
        // checks row 0.
        assertEquals(0, origins.getCheckedItemPosition());
    }
}
