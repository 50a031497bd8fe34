package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bratelor.com.myjewelleryapp.ui.legacy.VVCameraPreview;
import bratelor.com.myjewelleryapp.utility.VVAssetUtil;

import java.io.File;
import java.io.IOException;

/**
 * Records a video review of up to 30 seconds with the legacy Camera API, then passes the file
 * path, topic ID and order item ID to ActivityVVUpload.
 */
public class ActivityVVRecording extends AppCompatActivity {
    static final String TAG = "ActivityVideoCamera";

    private CountDownTimer mCountDownTimer;
    private TextView mTimerTV;
    private Camera mCamera;
    private VVCameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    private ImageView buttonIV;
    private ImageView switchIV;
    private boolean isRecording = false;
    private String outputFilepath;
    private int topicID;
    private int orderItemID;
    private ImageView rotateIV;

    public final static String BK_VIDEO_PATH = "com.bratelor.videofeedback.ActivityVideoCamera.VIDEO_PATH";
    public static final String BK_TOPIC_ID = "com.bratelor.videofeedback.ActivityVideoCamera.BK_TOPIC_ID";
    public static final String BK_ORDER_ITEM_ID = "com.bratelor.videofeedback.ActivityVideoCamera.BK_ORDER_ITEM_ID";

    SensorManager sensorManager;
    SensorEventListener sensorEventListener;

    boolean isFrontCameraSelected = true; // front camera selected by default
    private int cameraIndex;               // index of the camera last opened

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_camera);
        Log.d(TAG, "legacy camera mode started");

        // read intent extras
        topicID = getIntent().getIntExtra(BK_TOPIC_ID, 0);
        // With extras missing, topicID is 0 and orderItemID is -1. Both are forwarded to the
        // upload screen under the same keys.
        orderItemID = getIntent().getIntExtra(BK_ORDER_ITEM_ID, -1);

        mTimerTV = (TextView) findViewById(R.id.videocamera_tv_timer);
        buttonIV = (ImageView) findViewById(R.id.videocamera_iv_button);
        switchIV = (ImageView) findViewById(R.id.videocamera_iv_change);
        rotateIV = (ImageView) findViewById(R.id.videocamera_iv_rotate_hint);

        // Switching releases the current camera before opening the other one and giving it a fresh
        // preview.
        switchIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch cameras
                releaseCamera();
                mCamera = getCameraInstance(!isFrontCameraSelected);
                mPreview = new VVCameraPreview(v.getContext(), mCamera);
                FrameLayout preview = (FrameLayout) findViewById(R.id.videocamera_fl_cpreview);
                preview.removeAllViews();
                preview.addView(mPreview);
            }
        });

        buttonIV.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops only while recording with both recorder and camera present. Any
                        // other tap starts a new recording.
                        if (isRecording && mMediaRecorder != null && mCamera != null) {
                            try {
                                // prevent button from being pressed twice
                                buttonIV.setEnabled(false);
                                buttonIV.setVisibility(View.VISIBLE);
                                mMediaRecorder.stop();  // stop the recording
                                releaseMediaRecorder(); // release the MediaRecorder object
                                mCamera.lock();         // take camera access back from MediaRecorder

                                buttonIV.setImageResource(R.drawable.play);
                                isRecording = false;
                                switchIV.setVisibility(View.VISIBLE);
                                startVideoSelect();
                            } catch (Exception e) {
                                // MediaRecorder.stop throws a RuntimeException when no valid data
                                // was recorded, such as a stop right after start. Recovery
                                // releases everything and recreates the activity.
                                Log.e(TAG, "error stopping mMediaRecorder: " + e.toString());
                                Toast.makeText(v.getContext(), "Sorry an error occured, attempting to fix...", Toast.LENGTH_SHORT).show();
                                mCountDownTimer.cancel();
                                releaseMediaRecorder();     // release the MediaRecorder object
                                releaseCamera();            // release the Camera
                                recreate();
                            }
                        } else {// start recording
                            isRecording = true;
                            if (prepareVideoRecorder()) {
                                mMediaRecorder.start();
                                buttonIV.setImageResource(R.drawable.stop);
                                switchIV.setVisibility(View.GONE);

                                // Counts 30,000 ms in 1,000 ms ticks. With 27,400 ms left, 27,400
                                // / 1000 = 27, shown as "3/30 ".
                                mCountDownTimer = new CountDownTimer(30000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        long updatedTime = 30 - millisUntilFinished / 1000;
                                        mTimerTV.setText(updatedTime + "/" + 30 + " ");
                                    }

                                    // At 30 seconds the recorder is only stopped and reset. Its
                                    // release and the camera lock happen in onPause, once
                                    // startVideoSelect finishes the activity.
                                    public void onFinish() {
                                        mTimerTV.setText("");
                                        buttonIV.setImageResource(R.drawable.play);

                                        // stop recording
                                        if (mMediaRecorder != null) {
                                            mMediaRecorder.stop();  // stop the recording
                                            mMediaRecorder.reset();
                                        }
                                        startVideoSelect();
                                    }
                                }.start();
                            } else {
                                releaseMediaRecorder();
                                releaseCamera();
                                Log.e(TAG, "prepare MediaRecorder failed");
                            }
                        }
                    }
                }
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recorder goes first because releaseMediaRecorder calls mCamera.lock, which needs the
        // camera still held.
        releaseMediaRecorder();       // if you are using MediaRecorder, release it first
        releaseCamera();              // release the camera immediately on pause event
        // A recording ends with the screen: its timer goes too, and the screen comes back ready
        // to record.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        isRecording = false;
        mTimerTV.setText("");
        buttonIV.setImageResource(R.drawable.play);
        switchIV.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is reopened only if onPause released it. The preview view is rebuilt every
        // time.
        if (mCamera == null)
            mCamera = getCameraInstance(isFrontCameraSelected);
        mPreview = new VVCameraPreview(this, mCamera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.videocamera_fl_cpreview);
        preview.removeAllViews();
        preview.addView(mPreview);
    }

    /**
     * Only configuration changes the activity handles itself arrive here. Recording can start only
     * in landscape. Portrait shows the rotate hint and disables the button.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("Sensor", "Landscape");
            rotateIV.setVisibility(View.GONE);
            buttonIV.setEnabled(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("Sensor", "Portrait");
            rotateIV.setVisibility(View.VISIBLE);
            buttonIV.setEnabled(false);
        }
    }

    /**
     * @return true if MediaRecorder prepared successfully
     */
    private boolean prepareVideoRecorder() {
        // Calls follow the order MediaRecorder requires: unlock and setCamera, then sources, then
        // profile, output file and preview, and prepare last.
        boolean prepareSuccess = false;
        // Initialize camera, if necessary
        if (mCamera == null)
            mCamera = getCameraInstance(isFrontCameraSelected);
        if (mCamera == null)
            return false;

        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        // The camera was unlocked just above so MediaRecorder can use it. releaseMediaRecorder
        // locks it again.
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile for the selected camera id
        CamcorderProfile cprof = CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_HIGH);
        // The profile is the one of the camera getCameraInstance opened.
        mMediaRecorder.setProfile(cprof);

        // Step 4: Set output file
        File mediaFile = VVAssetUtil.getNewOutputMediaFile(this, topicID);
        Log.i(TAG, "outputfilepath set to " + mediaFile.getPath());

        outputFilepath = mediaFile.getPath();
        mMediaRecorder.setOutputFile(mediaFile.toString());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
            prepareSuccess = true;
        } catch (IllegalStateException e) {
            // On failure the recorder is released and nulled, so the caller gets false with no
            // recorder left.
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
        }
        return prepareSuccess;
    }

    /**
     * mCamera must be non-null whenever a recorder exists, since lock hands camera control back to
     * this app.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * mCountDownTimer is set when recording starts, so this must run only after a start. finish
     * keeps back navigation from returning to the camera.
     */
    private void startVideoSelect() {
        mCountDownTimer.cancel();
        Intent trimVideo = new Intent(ActivityVVRecording.this, ActivityVVUpload.class);
        trimVideo.putExtra(ActivityVVUpload.IK_VIDEO_FILEPATH, outputFilepath);
        trimVideo.putExtra(BK_TOPIC_ID, topicID);
        trimVideo.putExtra(BK_ORDER_ITEM_ID, orderItemID);
        startActivity(trimVideo);
        finish();
    }

    /**
     * Helper method to access the camera returns null if it cannot get the camera or does not exist
     *
     * @param wFrontCameraSelected true to request the front facing camera
     * @return the opened camera, or null if it could not be opened
     */
    public Camera getCameraInstance(boolean wFrontCameraSelected) {
        Camera c = null;
        try {
            Camera.CameraInfo cinfo = new Camera.CameraInfo();
            cameraIndex = 0;
            // The first camera facing the requested way wins. If none does, index 0 is opened.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cinfo);
                if (cinfo.facing == (wFrontCameraSelected ?Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    cameraIndex = i;
                    break;
                }
            }
            // The flag follows the facing of the chosen camera. It is updated even if the open
            // below then fails.
            Camera.getCameraInfo(cameraIndex, cinfo);
            isFrontCameraSelected = cinfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Camera.open throws if the camera is in use or missing. The catch turns that into a
            // null return.
            c = Camera.open(cameraIndex); // attempt to get a Camera instance
            Log.i(TAG, "camera open success");
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Log.e(TAG, "unable to open Camera: " + e.toString());
        }
        return c; // returns null if camera is unavailable
    }
}
