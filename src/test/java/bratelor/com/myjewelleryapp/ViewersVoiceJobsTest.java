/*
 * Drives the Viewers' Voice screens end to end under Robolectric, against the shared ApiServer and
 * the device shadows. Each test logs a customer in through the Customer singleton, builds
 * activities, clicks their views, then advances the main looper's clock with waitFor or idleFor
 * until loads, timers or broadcasts have run. Helpers read the shadows: next chains screens by
 * taking each started intent, titles and row walk the laid-out review rows, and choose clicks an
 * item in the latest dialog. Cameras and playable media must be registered before the activity
 * that reads them is set up, and reseed runs before every test so no data or login carries over.
 */
package bratelor.com.myjewelleryapp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.data.VVReview;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.ui.Camera2VideoFragment;
import bratelor.com.myjewelleryapp.utility.VVAssetUtil;
import bratelor.com.myjewelleryapp.view.ListViewItem;
import bratelor.com.myjewelleryapp.view.TextureVideoView;
import stubserver.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 17-19 (Viewers' Voice) through the app's own screens against the server replacement, with
 * camera and media from Robolectric's device shadows set up as a phone would have them. Alice
 * (1001) has reviews 3001 ("My sapphire ring", topic 9, on R1001) and 3002 ("Unboxing my parcel",
 * topic 1); 1003 has none.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewersVoiceJobsTest {

    /** Tall enough for every review row to be laid out at once. */
    static final String TALL = "w411dp-h2000dp";
    /**
     * Underscore fields are asset ID, topic, customer and recording timestamp, the layout that
     * getNewOutputMediaFile produces and getAssetIDFromFilename and extractDateFromFilename read
     * back; here asset 3001, topic 9, customer 1001.
     */
    static final String RING_VIDEO = "3001_9_1001_2024-03-05-14-20-00.mp4";
    static final String UNBOXING_VIDEO = "3002_1_1001_2024-04-12-09-05-00.mp4";

    /**
     * Robolectric's application for the running test, used for the Customer singleton, the asset
     * folder and system services.
     */
    Context app = RuntimeEnvironment.getApplication();

    /**
     * Calling ApiServer.shared() once before any test makes the shared server available before the
     * first activity sends a request; per-test data is handled in reseed.
     */
    @BeforeClass
    public static void startServer() {
        ApiServer.shared();
    }

    @Before
    public void reseed() throws Exception {
        // Restores the seeded reviews so that a deletion or an upload in one test does not change
        // the counts or indexes another test asserts, such as the deletion in job 17 and the new
        // third review in job 18.
        ApiServer.shared().reset();
        // the process-wide customer starts afresh, as after an install
        ReflectionHelpers.setStaticField(Customer.class, "instance", null);
    }

    /**
     * Logs in through the real Customer singleton, with a key built from the ID, so every screen
     * built afterwards sees a logged-in customer; it must run after reseed has cleared the
     * instance.
     */
    static void logIn(int customerID, String email) {
        Context app = RuntimeEnvironment.getApplication();
        Customer.getInstance(app).login(app, customerID, "seed-key-" + customerID, email);
    }

    /** Runs the main looper in 50 ms steps of its clock until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 300 steps of 50 ms, so 15 s of looper time, before the test fails; the 20 ms
        // real sleep lets background threads, such as HTTP calls to the server, finish between
        // steps.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked only after a step, so even one that already holds costs 50
            // ms of looper time.
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call moves on to the next one
     * and returns null once none is left; peekNextStartedActivity is used where the intent must
     * stay.
     */
    static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only rows that contain a title view count, so the header, footer and "no reviews" rows are
     * skipped, and only rows already laid out are seen, which is why the list tests use the TALL
     * screen.
     */
    static List<String> titles(ListView list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.vreview_tv_title);
            if (title != null) result.add(title.getText().toString());
        }
        return result;
    }

    /**
     * Returns the first laid-out row whose title matches and throws an AssertionError naming the
     * title when none does, so a missing row fails the test with a clear message.
     */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.vreview_tv_title);
            if (tv != null && tv.getText().toString().equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Casts the latest dialog to the support AlertDialog, so this throws ClassCastException if the
     * screen last showed a different dialog type.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the choice at position which, with the same number as its row ID, then idles the
     * looper so the dialog's click handling and any posted work run before the caller checks the
     * list.
     */
    static void choose(int which) {
        ListView choices = dialog().getListView();
        choices.performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the number of laid-out children equals the adapter count; the count includes the
     * header and footer, so every row exists as a view before titles or row are called.
     */
    ActivityVVHome home(Intent intent) throws Exception {
        ActivityVVHome home = Robolectric.buildActivity(ActivityVVHome.class, intent).setup().get();
        ListView list = (ListView) home.findViewById(R.id.vvhome_lv_reviews);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return home;
    }

    /**
     * Looks in the static refinedItems list that ActivityMyJewellery fills, so it only finds items
     * after that activity has loaded them in the same test.
     */
    static Item item(String productCode) {
        for (Item item : ActivityMyJewellery.refinedItems) if (item.PRODUCT_CODE.equals(productCode)) return item;
        throw new AssertionError("no item " + productCode);
    }

    /**
     * Compares icons by the resource ID the drawable was created from, read from its shadow.
     */
    static int resId(ImageView iv) {
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = TALL)
    public void job17_drawerOpensReviewsSortedFilteredDeletedAndTerms() throws Exception {
        // My Jewellery's settings drawer is the entry point; its sixth-index item opens the
        // Viewers' Voice home.
        logIn(1001, "alice@example.com");
        ActivityMyJewellery jewellery = Robolectric.buildActivity(ActivityMyJewellery.class).setup().get();
        // The activity's progress bar turns invisible once the item list has loaded, so the drawer
        // is only used after that.
        waitFor(() -> jewellery.findViewById(R.id.mj_pb_activity).getVisibility() == View.INVISIBLE);
        jewellery.findViewById(R.id.actionbar_ll_settings).performClick();
        ((ListView) jewellery.findViewById(R.id.mj_lv_settings)).performItemClick(null, 6, 6);
        // Builds the home screen from the exact intent the drawer fired, so any extras it carries
        // reach the screen.
        ActivityVVHome home = home(next(jewellery));
        ListView list = (ListView) home.findViewById(R.id.vvhome_lv_reviews);
        // The two seeded reviews in the default order; choosing sort option 1 below reverses them.
        assertEquals(Arrays.asList("Unboxing my parcel", "My sapphire ring"), titles(list));

        list.findViewById(R.id.vvhome_tv_sort).performClick();
        choose(1);
        waitFor(() -> titles(list).equals(Arrays.asList("My sapphire ring", "Unboxing my parcel")));

        list.findViewById(R.id.vvhome_tv_filter).performClick();
        // The filter dialog starts with "All" at position 0; position 1, "Product review", leaves
        // only the topic-9 ring review.
        assertEquals("All", dialog().getListView().getAdapter().getItem(0));
        assertEquals("Product review", dialog().getListView().getAdapter().getItem(1));
        choose(1);
        waitFor(() -> titles(list).equals(Collections.singletonList("My sapphire ring")));

        // Delete after confirming: the row goes, the server forgets it, My Jewellery's card too
        row(list, "My sapphire ring").findViewById(R.id.vreview_tv_delete).performClick();
        // The delete tap first asks for confirmation; only the positive button goes on to delete.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait covers both effects of the deletion: the list row goes, and item R1001's
        // attached review drops to asset ID 0 on My Jewellery's card.
        waitFor(() -> titles(list).isEmpty() && item("R1001").VV_REVIEW.getAssetID() == 0);
        // The server's review list also shrinks, from the two seeded reviews to one.
        assertEquals(1, WebAPI.API_getAllViewersVoiceReviews(home).size());

        // Opening the terms from the home screen's link, unlike from leave-review, is read only,
        // so the accept button is invisible.
        list.findViewById(R.id.vvhome_tv_viewterms).performClick();
        Intent terms = next(home);
        assertEquals(ActivityVVTermsAndConditions.class.getName(), terms.getComponent().getClassName());
        ActivityVVTermsAndConditions termsScreen = Robolectric.buildActivity(ActivityVVTermsAndConditions.class, terms).setup().get();
        assertEquals(View.INVISIBLE, termsScreen.findViewById(R.id.terms_btn_accept).getVisibility());

        // Back from the terms: the list is fetched again and keeps one footer
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // The deleted review stays gone after the refetch.
        waitFor(() -> titles(list).equals(Collections.singletonList("Unboxing my parcel")));
        // Only one footer remains after the refetch, so a resume must not add another.
        assertEquals(1, list.getFooterViewsCount());
    }

    /** A phone with a back camera "0" and a front camera "1", both recording 1280x720 at 30 fps. */
    static void addCameras() {
        // Registers each camera both with the Camera2 CameraManager and with the legacy Camera API
        // under the same ID, so either recording screen finds a matching front and back camera.
        Context app = RuntimeEnvironment.getApplication();
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadowChars = shadowOf(chars);
            // Camera 1 faces front and camera 0 back; the recording screens are expected to choose
            // by facing.
            shadowChars.set(CameraCharacteristics.LENS_FACING, id == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(id), chars);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
            // The 30 after the bit rate is the profile's frame rate and 1280, 720 its video size,
            // for QUALITY_HIGH on this camera ID.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1280, 720, 3, 96000, 48000, 2));
        }
    }

    /** What the recorder leaves behind on a phone: the video file, which media services can read. */
    static void recorded(String path) throws Exception {
        // Files.copy without REPLACE_EXISTING throws if the path already holds a file, so this
        // runs once per output path, right after recording starts and the path is known.
        Files.copy(new File("stubs/server/video.mp4").toPath(), new File(path).toPath());
        // Width, height and a 12000 ms duration for media metadata reads on the recorded file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        // One AVC video track at 1280x720 and 30 fps for MediaExtractor reads of the same path.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
        // Lets a MediaPlayer opened on the file's Uri report 12 s.
        playable(Uri.fromFile(new File(path)), 12000);
    }

    static void playable(Uri uri, int durationMs) {
        // Keyed by the Uri's data source, so a player must be opened on the same Uri form; the
        // second MediaInfo value is a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @Test
    @Config(qualifiers = TALL)
    public void job18_termsTopicsTipsRecordUploadThankyou() throws Exception {
        logIn(1001, "alice@example.com");
        // Cameras come first because the recording screen looks them up when it opens.
        addCameras();
        // A null intent opens home with no extras, as a plain launch.
        ActivityVVHome home = home(null);
        home.findViewById(R.id.vvhome_btn_leavereview).performClick();

        // Terms: continue only once the box is ticked
        ActivityVVTermsAndConditions terms = Robolectric.buildActivity(ActivityVVTermsAndConditions.class, next(home)).setup().get();
        Button accept = (Button) terms.findViewById(R.id.terms_btn_accept);
        assertFalse(accept.isEnabled());
        terms.findViewById(R.id.terms_cb_iagree).performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();

        // Topics: hidden ones are not listed
        ActivityVVTopics topics = Robolectric.buildActivity(ActivityVVTopics.class, next(terms)).setup().get();
        ListView topicList = (ListView) topics.findViewById(R.id.topics_lv_listview);
        // The topic list lays out 3 rows once loaded, because hidden topics are left out.
        waitFor(() -> topicList.getChildCount() == 3);
        assertEquals("Wearing my jewellery", ((TextView) topicList.getChildAt(1).findViewById(R.id.topics_tv_title)).getText().toString());
        // Position 1 is topic 2, as the recorded file's ASID_2 name shows later.
        topicList.performItemClick(topicList.getChildAt(1), 1, 1);

        // Tips: the server's video; "don't show again" is kept
        ActivityVVRecordingTips tips = Robolectric.buildActivity(ActivityVVRecordingTips.class, next(topics)).setup().get();
        VideoView tipsVideo = (VideoView) tips.findViewById(R.id.vreviewtips_vv_video);
        // The tips video URL comes from the server's base URL, with its "/api/" part replaced by
        // "/media/videotips.mp4".
        String tipsURL = ApiServer.shared().baseUrl().replace("/api/", "/media/videotips.mp4");
        waitFor(() -> tipsURL.equals(shadowOf(tipsVideo).getVideoPath()));
        tips.findViewById(R.id.vreviewtips_cb_dontshowagain).performClick();
        tips.findViewById(R.id.vreviewtips_btn_continue).performClick();
        // Clearing the singleton makes getInstance build a fresh Customer, so the assert reads the
        // stored "don't show again" choice rather than a value held in memory.
        ReflectionHelpers.setStaticField(Customer.class, "instance", null);
        assertTrue(Customer.getInstance(app).getDontShowVideoTipsAgain());

        // Recording: the front camera's preview, then the 30 s cap stops the recording
        Intent recordIntent = next(tips);
        // Tips lead to the Camera2 recording screen, not the legacy one.
        assertEquals(ActivityVVRecording2.class.getName(), recordIntent.getComponent().getClassName());
        ActivityVVRecording2 recording = Robolectric.buildActivity(ActivityVVRecording2.class, recordIntent).setup().get();
        // The fragment is found by the tag the activity adds it under.
        Camera2VideoFragment camera = (Camera2VideoFragment) recording.getFragmentManager().findFragmentByTag("Camera2VideoFragment");
        TextureView preview = (TextureView) camera.getView();
        // Robolectric creates no real surface, so the test calls the preview listener itself with
        // a 1920x1080 size; the camera opens only after this.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        // The front camera is selected by default.
        assertTrue(camera.getIsFrontCameraSelected());
        recording.findViewById(R.id.videocamera_iv_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String videoPath = camera.getOutputFilePath();
        // Until upload the name begins with ASID in place of the asset ID; then come topic 2,
        // customer 1001 and a six-part timestamp.
        assertTrue(new File(videoPath).getName().matches("ASID_2_1001_\\d{4}(-\\d\\d){5}\\.mp4"));
        // The recorder writes nothing under the shadows, so the file and its media data are put in
        // place now that the path is known.
        recorded(videoPath);
        // At 29 s the recording is still running, so no next screen has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(shadowOf(recording).peekNextStartedActivity());
        // After 31 s in all, the 30 s cap has stopped recording and started the upload screen with
        // this file's path, and the recording screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent uploadIntent = next(recording);
        assertEquals(videoPath, uploadIntent.getStringExtra(ActivityVVUpload.IK_VIDEO_FILEPATH));
        assertTrue(recording.isFinishing());

        // Upload with a title: the file takes the asset ID the server returns
        ActivityVVUpload upload = Robolectric.buildActivity(ActivityVVUpload.class, uploadIntent).setup().get();
        ((EditText) upload.findViewById(R.id.vvupload_et_title)).setText("Sparkling at dinner");
        // The upload is asynchronous; the thank-you screen starting marks its end.
        upload.findViewById(R.id.vvupload_btn_upload).performClick();
        waitFor(() -> shadowOf(upload).peekNextStartedActivity() != null);
        // The bar reads 100 once the upload is complete.
        assertEquals(100, ((android.widget.ProgressBar) upload.findViewById(R.id.vvupload_pb_progress)).getProgress());
        // The server answers with asset 3003, which replaces ASID in the local name, for example
        // ASID_2_1001_... becomes 3003_2_1001_....
        String uploaded = new File(videoPath).getName().replace("ASID", "3003");
        assertTrue(new File(VVAssetUtil.getVideoReviewAssetFolderPath(app) + uploaded).exists());
        // The new review is third on the server, after the two seeded ones.
        VVReview review = WebAPI.API_getAllViewersVoiceReviews(app).get(2);
        assertEquals("Sparkling at dinner", review.getTitle());
        assertEquals(uploaded, review.getFilename());

        ActivityVVThankyou thanks = Robolectric.buildActivity(ActivityVVThankyou.class, next(upload)).setup().get();
        // After a normal upload the thank-you screen offers another video, which goes back to the
        // topic list.
        assertEquals(View.VISIBLE, thanks.findViewById(R.id.vvthanks_btn_newvid).getVisibility());
        thanks.findViewById(R.id.vvthanks_btn_newvid).performClick();
        assertEquals(ActivityVVTopics.class.getName(), next(thanks).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = TALL)
    public void job19_thumbnailPlaySeekPauseFullScreenAndDownload() throws Exception {
        logIn(1001, "alice@example.com");
        // The ring review's video is placed in the asset folder under its server name, as if
        // already downloaded, so the row can play it without a download.
        File ringVideo = new File(VVAssetUtil.getVideoReviewAssetFolderPath(app) + RING_VIDEO);
        ringVideo.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/video.mp4").toPath(), ringVideo.toPath());
        // The player sees a 10 s video, which is where the seek bar's maximum comes from.
        playable(Uri.fromFile(ringVideo), 10000);
        ActivityVVHome home = home(null);
        ListView list = (ListView) home.findViewById(R.id.vvhome_lv_reviews);

        View ring = row(list, "My sapphire ring");
        ImageView thumbnail = (ImageView) ring.findViewById(R.id.gvv_iv_thumbnail);
        // The thumbnail is made asynchronously from the local file.
        waitFor(() -> thumbnail.getDrawable() != null);
        ImageView play = (ImageView) ring.findViewById(R.id.gvv_iv_play);
        // play_white shows that the video is on the phone; tap_to_download shows that it is not.
        assertEquals(R.drawable.play_white, resId(play));
        play.performClick();
        TextureVideoView player = (TextureVideoView) ring.findViewById(R.id.gvv_tvv_videoview);
        waitFor(player::isPlaying);
        ImageView playPause = (ImageView) ring.findViewById(R.id.vc_iv_playpause);
        // While playing, the play/pause control shows the pause icon.
        assertEquals(R.drawable.vv_pause, resId(playPause));

        // Seek as a user would (the seek bar's set-progress action), then pause
        SeekBar seekBar = (SeekBar) ring.findViewById(R.id.vv_vc_sb_seekbar);
        // The seek bar's maximum is the duration in milliseconds, 10000 for this video.
        assertEquals(10000, seekBar.getMax());
        Bundle to = new Bundle();
        to.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 6000f);
        // The accessibility set-progress action moves the bar as a user's drag would, so the app's
        // own change listener runs and seeks the player to 6000 ms.
        seekBar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, to);
        shadowOf(Looper.getMainLooper()).idle();
        // At least, not equal, because playback can go past 6000 ms while the looper idles.
        assertTrue(player.getCurrentPosition() >= 6000);
        playPause.performClick();
        assertFalse(player.isPlaying());
        // Pausing swaps the control's icon back to play.
        assertEquals(R.drawable.play, resId(playPause));

        ring.findViewById(R.id.vc_iv_fullscreen).performClick();
        Intent fullIntent = next(home);
        // The full-screen screen receives the whole review as a parcel, here asset 3001.
        VVReview shown = fullIntent.getParcelableExtra(ActivityFullScreenVideo.IK_VV_REVIEW);
        assertEquals(3001, shown.getAssetID());
        ActivityFullScreenVideo full = Robolectric.buildActivity(ActivityFullScreenVideo.class, fullIntent).setup().get();
        // In full screen the full-screen button itself is gone.
        assertEquals(View.GONE, full.findViewById(R.id.vc_iv_fullscreen).getVisibility());

        // Not on the phone yet: DownloadManager fetches it, then it moves into the review folder
        View unboxing = row(list, "Unboxing my parcel");
        assertEquals(R.drawable.tap_to_download, resId((ImageView) unboxing.findViewById(R.id.gvv_iv_play)));
        // Tapping a video that is not on the phone queues a DownloadManager request instead of
        // playing.
        unboxing.findViewById(R.id.gvv_iv_play).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The test does not assume the shadow's first request ID, so it scans upward; the count of
        // 1 above ensures the loop finds that request.
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) id++;
        Uri source = shadowOf(shadowOf(dm).getRequest(id)).getUri();
        // The request URL names the wanted file in its videoFilename query parameter.
        assertEquals(UNBOXING_VIDEO, source.getQueryParameter("videoFilename"));
        File downloaded = new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
        // The download goes first to the app's external Downloads folder, under the video's own
        // name.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UNBOXING_VIDEO), downloaded);
        // The shadow DownloadManager fetches nothing, so the test downloads the URL itself to
        // where the request said.
        try (InputStream in = new URL(source.toString()).openStream()) {
            Files.copy(in, downloaded.toPath());
        }
        File inFolder = new File(VVAssetUtil.getVideoReviewAssetFolderPath(app) + UNBOXING_VIDEO);
        // another download of the app ends first: not this one's
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(downloaded.exists());
        assertFalse(inFolder.exists());
        // The matching ID makes the receiver move the file into the review folder and unregister
        // itself.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // The moved file holds the server's bytes and the Downloads copy is gone.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/video.mp4").toPath()), Files.readAllBytes(inFolder.toPath()));
        assertFalse(downloaded.exists());
        // The row is laid out again with the playable icon once the file is local.
        waitFor(() -> resId((ImageView) row(list, "Unboxing my parcel").findViewById(R.id.gvv_iv_play)) == R.drawable.play_white);
    }

    @Test
    public void assetFileNameRules() throws Exception {
        logIn(1001, "alice@example.com");
        // New output files go straight into the asset folder, named with ASID, topic 4, customer
        // 1001 and a timestamp.
        File file = VVAssetUtil.getNewOutputMediaFile(app, 4);
        assertEquals(new File(VVAssetUtil.getVideoReviewAssetFolderPath(app)), file.getParentFile());
        assertTrue(file.getName().matches("ASID_4_1001_\\d{4}(-\\d\\d){5}\\.mp4"));
        assertTrue(file.createNewFile());
        // Not uploaded yet: no asset ID, so it counts as asset 0
        assertEquals(0, VVAssetUtil.getAssetIDFromFilename(file.getName()));
        // getVideoPathForLocalAsset finds a file by the asset ID in its name, so 0 matches this
        // ASID file.
        assertEquals(file.toURI(), VVAssetUtil.getVideoPathForLocalAsset(app, 0));
        // Renaming replaces ASID with 77; afterwards ID 77 finds the file and ID 0 finds nothing.
        assertTrue(VVAssetUtil.assignAssetIDtoFilename(77, file.getPath()));
        String renamed = file.getName().replace("ASID", "77");
        assertEquals(77, VVAssetUtil.getAssetIDFromFilename(renamed));
        assertEquals(new File(file.getParentFile(), renamed).toURI(), VVAssetUtil.getVideoPathForLocalAsset(app, 77));
        assertNull(VVAssetUtil.getVideoPathForLocalAsset(app, 0));
        // Only a name with all four fields gives a date; a name without the customer field gives
        // an empty date and asset ID 0.
        assertEquals("5 Mar 24", VVAssetUtil.extractDateFromFilename(RING_VIDEO));
        assertEquals("", VVAssetUtil.extractDateFromFilename("3001_9_2024-03-05-14-20-00.mp4"));
        assertEquals(0, VVAssetUtil.getAssetIDFromFilename("3001_9_2024-03-05-14-20-00.mp4"));
    }

    @Test
    @Config(qualifiers = TALL)
    public void sortChosenWhileFilteredStaysForAll() throws Exception {
        logIn(1001, "alice@example.com");
        ActivityVVHome home = home(null);
        ListView list = (ListView) home.findViewById(R.id.vvhome_lv_reviews);
        list.findViewById(R.id.vvhome_tv_filter).performClick();
        // Filter choice 2 leaves only the unboxing review, topic 1.
        choose(2);
        waitFor(() -> titles(list).equals(Collections.singletonList("Unboxing my parcel")));
        list.findViewById(R.id.vvhome_tv_sort).performClick();
        // The sort is chosen while filtered, then the filter is reset to "All".
        choose(1);
        list.findViewById(R.id.vvhome_tv_filter).performClick();
        choose(0);
        // Both reviews return in the chosen sort order, so a sort picked under a filter is kept
        // after the filter is cleared.
        waitFor(() -> titles(list).equals(Arrays.asList("My sapphire ring", "Unboxing my parcel")));
    }

    @Test
    @Config(qualifiers = TALL)
    public void adapterRowsHeaderNoReviewsFooterAndSortWithoutReviews() throws Exception {
        // Customer 1003 has no reviews, so the list holds only its fixed rows.
        logIn(1003, "empty@example.com");
        ActivityVVHome home = home(null);
        ListView list = (ListView) home.findViewById(R.id.vvhome_lv_reviews);
        // Three rows: the header with the sort and filter controls, the "no reviews" text and the
        // footer.
        assertEquals(3, list.getChildCount());
        assertTrue(list.getChildAt(0).findViewById(R.id.vvhome_tv_sort) != null);
        assertEquals(home.getString(R.string.vv_no_reviews), ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals(home.getString(R.string.vv_footer), ((TextView) list.getChildAt(2)).getText().toString());
        // a list change re-lays the rows, the "no reviews" one included
        list.findViewById(R.id.vvhome_tv_sort).performClick();
        choose(1);
        // Waiting until no layout is pending makes sure the rows checked are the re-laid ones, not
        // the rows from before the sort.
        waitFor(() -> list.getChildCount() == 3 && !list.isLayoutRequested());
        assertEquals(home.getString(R.string.vv_no_reviews), ((TextView) list.getChildAt(1)).getText().toString());
    }

    @Test
    public void legacyCameraRecordsThroughItsPreviewUntilStopped() throws Exception {
        logIn(1001, "alice@example.com");
        addCameras();
        // Topic 3 and order item 3 should reappear in the upload intent and its file name.
        Intent intent = new Intent().putExtra(ActivityVVRecording.BK_TOPIC_ID, 3).putExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, 3);
        ActivityVVRecording recording = Robolectric.buildActivity(ActivityVVRecording.class, intent).setup().get();
        ViewGroup frame = (ViewGroup) recording.findViewById(R.id.videocamera_fl_cpreview);
        // The preview SurfaceView is the first child of the preview frame; its fake holder stands
        // for the surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
        // Robolectric never creates the surface, so the test calls each callback; it loops over a
        // copy so a callback that adds or removes callbacks can't disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        // Camera 1 is the one registered as front-facing.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The preview must be running on the opened camera and drawing into the holder just
        // created.
        Camera front = ReflectionHelpers.getField(recording, "mCamera");
        assertTrue(shadowOf(front).isPreviewing());
        assertEquals(holder, shadowOf(front).getPreviewDisplay());

        ImageView button = (ImageView) recording.findViewById(R.id.videocamera_iv_button);
        button.performClick();
        // While recording the button shows the stop icon.
        assertEquals(R.drawable.stop, resId(button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A second tap stops the recording and opens the upload screen.
        button.performClick();
        Intent upload = next(recording);
        assertEquals(ActivityVVUpload.class.getName(), upload.getComponent().getClassName());
        assertTrue(new File(upload.getStringExtra(ActivityVVUpload.IK_VIDEO_FILEPATH)).getName().startsWith("ASID_3_1001_"));
        // The order item ID is passed on to the upload screen.
        assertEquals(3, upload.getIntExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, 0));
    }

    @Test
    public void cardLeaveReviewLeadsToTipsWithTopic9AndItsItemAndThankyouHidesAnotherVideo() throws Exception {
        logIn(1001, "alice@example.com");
        // The leave-review button on the viewers' voice page of the pendant's (P2002) expanded
        // card. The map page beside it pulses for ever, so views animate only when drawn.
        ActivityMyJewellery jewellery = Robolectric.buildActivity(ActivityMyJewellery.class).setup().get();
        waitFor(() -> jewellery.findViewById(R.id.mj_pb_activity).getVisibility() == View.INVISIBLE);
        // The third list child is the card this test expands; the next line checks that
        // refinedItems index 1 is the pendant P2002.
        ListViewItem card = (ListViewItem) ((ListView) jewellery.findViewById(R.id.mj_lv_listview)).getChildAt(2);
        assertEquals("P2002", ActivityMyJewellery.refinedItems.get(1).PRODUCT_CODE);
        // Real animations are on only while the card expands, and the finally block turns them off
        // again so an error can't leave them on for later tests.
        ShadowView.setUseRealViewAnimations(true);
        try {
            card.performClick();
            // Expanded and no longer animating means the card's pager is laid out and usable.
            waitFor(() -> card.getIsExpanded() && !card.getIsAnimating());
            ViewPager pager = (ViewPager) card.findViewById(R.id.card_vp_viewpager);
            // Page index 3 is the viewers' voice page, without a scroll animation.
            pager.setCurrentItem(3, false);
            shadowOf(Looper.getMainLooper()).idle();
            pager.findViewById(R.id.vvcfrag_btn_leavereview).performClick();
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        Intent fromCard = next(jewellery);
        assertEquals(ActivityVVTermsAndConditions.class.getName(), fromCard.getComponent().getClassName());
        ActivityVVTermsAndConditions terms = Robolectric.buildActivity(ActivityVVTermsAndConditions.class, fromCard).setup().get();
        // Reached from the card, the terms can be accepted, unlike the read-only terms opened from
        // home.
        assertEquals(View.VISIBLE, terms.findViewById(R.id.terms_btn_accept).getVisibility());
        terms.findViewById(R.id.terms_cb_iagree).performClick();
        terms.findViewById(R.id.terms_btn_accept).performClick();
        Intent tips = next(terms);
        assertEquals(ActivityVVRecordingTips.class.getName(), tips.getComponent().getClassName());
        // Coming from a card skips the topic list: the tips get topic 9 and the pendant's order
        // item 900012 directly.
        assertEquals(900012, tips.getIntExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, 0));
        assertEquals(9, tips.getIntExtra(ActivityVVRecording.BK_TOPIC_ID, 0));

        Intent afterUpload = new Intent().putExtra(ActivityVVRecording.BK_TOPIC_ID, 9);
        ActivityVVThankyou thanks = Robolectric.buildActivity(ActivityVVThankyou.class, afterUpload).setup().get();
        // For topic 9 the thank-you screen hides the "another video" button.
        assertEquals(View.INVISIBLE, thanks.findViewById(R.id.vvthanks_btn_newvid).getVisibility());
        thanks.onBackPressed();
        // Back from thank-you goes to My Jewellery.
        assertEquals(ActivityMyJewellery.class.getName(), next(thanks).getComponent().getClassName());
    }

    /** The Camera2 recording screen for topic 2, its preview showing. */
    static ActivityController<ActivityVVRecording2> camera2() {
        // Topic 2 and order item 3, with a camera already registered by the caller; the preview is
        // started by hand as in job 18.
        Intent intent = new Intent().putExtra(ActivityVVRecording.BK_TOPIC_ID, 2).putExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, 3);
        ActivityController<ActivityVVRecording2> controller = Robolectric.buildActivity(ActivityVVRecording2.class, intent).setup();
        TextureView preview = (TextureView) controller.get().getFragmentManager().findFragmentByTag("Camera2VideoFragment").getView();
        // Fires the preview listener with a 1920x1080 texture, then idles, so the camera is open
        // before the controller is returned.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void leavingWhileRecordingOpensNoUploadLater() throws Exception {
        logIn(1001, "alice@example.com");
        addCameras();
        // Legacy camera: home pressed while recording, then back to the screen
        Intent intent = new Intent().putExtra(ActivityVVRecording.BK_TOPIC_ID, 2);
        ActivityController<ActivityVVRecording> legacy = Robolectric.buildActivity(ActivityVVRecording.class, intent).setup();
        ImageView button = (ImageView) legacy.get().findViewById(R.id.videocamera_iv_button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        legacy.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(legacy.get()).peekNextStartedActivity());
        assertEquals(R.drawable.play, resId(button));

        // Camera2: back pressed while recording
        ActivityController<ActivityVVRecording2> recording = camera2();
        recording.get().findViewById(R.id.videocamera_iv_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        recording.get().onBackPressed();
        recording.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(recording.get()).peekNextStartedActivity());
    }

    @Test
    public void camera2StopInTheLastHalfSecondOpensOneUpload() throws Exception {
        logIn(1001, "alice@example.com");
        addCameras();
        ActivityVVRecording2 recording = camera2().get();
        View button = recording.findViewById(R.id.videocamera_iv_button);
        button.performClick();
        // Stops at 29.7 s, just before the 30 s cap, then idles 2 s so the cap time also passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29700));
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ActivityVVUpload.class.getName(), next(recording).getComponent().getClassName());
        // next removed the first intent, so null here means only one upload screen was started.
        assertNull(next(recording));
    }

    @Test
    public void camera2RecreatedKeepsItsRestoredFragment() throws Exception {
        logIn(1001, "alice@example.com");
        addCameras();
        ActivityController<ActivityVVRecording2> controller = camera2();
        controller.recreate();
        // After recreation the activity's field must hold the fragment the FragmentManager
        // restored under the tag, not a new detached one.
        Camera2VideoFragment camera = ReflectionHelpers.getField(controller.get(), "mCameraFragment");
        assertTrue(camera.isAdded());
        assertSame(camera, controller.get().getFragmentManager().findFragmentByTag("Camera2VideoFragment"));
    }

    @Test
    public void legacyCameraFollowsFacingNotIndex() throws Exception {
        logIn(1001, "alice@example.com");
        // front camera 0 at 1280x720, back camera 1 at 640x480
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1280 / (id + 1), 720 / (id + 1), 3, 96000, 48000, 2));
        }
        ActivityVVRecording recording = Robolectric.buildActivity(ActivityVVRecording.class, new Intent().putExtra(ActivityVVRecording.BK_TOPIC_ID, 2)).setup().get();
        // The screen opens the front camera by facing, and here front is ID 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        recording.findViewById(R.id.videocamera_iv_change).performClick();
        // Switching picks the back-facing camera, ID 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        recording.findViewById(R.id.videocamera_iv_button).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(recording, "mMediaRecorder");
        // A video width of 640 shows the recorder uses the profile of the open camera, not camera
        // 0's.
        assertEquals(640, shadowOf(recorder).getVideoWidth());
    }

    @Test
    public void legacyRecordTapWithoutACameraKeepsTheScreen() throws Exception {
        logIn(1001, "alice@example.com");
        // no camera could be opened
        ActivityVVRecording recording = Robolectric.buildActivity(ActivityVVRecording.class, new Intent().putExtra(ActivityVVRecording.BK_TOPIC_ID, 2)).setup().get();
        ImageView button = (ImageView) recording.findViewById(R.id.videocamera_iv_button);
        button.performClick();
        // The tap neither switches to the stop icon nor starts the upload screen.
        assertEquals(R.drawable.play, resId(button));
        assertNull(next(recording));
    }

    @Test
    public void uploadWithoutVideoMetadataKeepsAccentedTitle() throws Exception {
        logIn(1001, "alice@example.com");
        // The file gets only the Uri's playback duration, with no width, height or track data for
        // metadata reads.
        File video = VVAssetUtil.getNewOutputMediaFile(app, 2);
        Files.copy(new File("stubs/server/video.mp4").toPath(), video.toPath());
        playable(Uri.fromFile(video), 12000);
        Intent intent = new Intent().putExtra(ActivityVVUpload.IK_VIDEO_FILEPATH, video.getPath()).putExtra(ActivityVVRecording.BK_TOPIC_ID, 2);
        ActivityVVUpload upload = Robolectric.buildActivity(ActivityVVUpload.class, intent).setup().get();
        ((EditText) upload.findViewById(R.id.vvupload_et_title)).setText("Bague à dîner");
        upload.findViewById(R.id.vvupload_btn_upload).performClick();
        waitFor(() -> shadowOf(upload).peekNextStartedActivity() != null);
        // The accented title arrives on the server unchanged, as the third review after the two
        // seeded ones.
        assertEquals("Bague à dîner", WebAPI.API_getAllViewersVoiceReviews(app).get(2).getTitle());
    }
}
