/*
 * Runs a full-screen landscape video capture screen that hosts a camera fragment and drives it
 * with one record/stop button, a camera-switch button and a 30-second count-down. The topic and
 * order-item ids from the launching intent are passed on to the upload screen, together with the
 * fragment's output file path, once recording stops. A recording ends on a second tap or when the
 * timer finishes. Both paths show a spinner, stop the fragment after a short delay, then hand over
 * and finish. isRecording decides what a tap does, and onPause resets it along with the button,
 * timer text and switch icon.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratelor.com.myjewelleryapp.ui.Camera2VideoFragment;

public class ActivityVVRecording2 extends AppCompatActivity
{
    static final String TAG = "VideoCamera2Act";
    /**
     * Built fresh in onCreate, but on recreation it is replaced by the instance the fragment
     * manager restored, so every call reaches the fragment that is actually on screen.
     */
    Camera2VideoFragment        mCameraFragment;
    TextView                    mTimerTV;
    ImageView                   buttonIV, switchIV, rotateIV;
    ProgressBar                 activityIndicator;
    SensorManager               sensorManager;
    SensorEventListener         sensorEventListener;
    /**
     * Null until the first recording starts. Each start tap creates a new timer, and onPause
     * checks for null before cancelling.
     */
    CountDownTimer              mCountDownTimer;
    int                         topicID;
    int                         orderItemID;
    /**
     * Re-entry guard for the record button. It is set at the start of a click and cleared at the
     * end of the same click.
     */
    private boolean             isButtonProcessing;
    /**
     * Chooses between start and stop on a tap. The stop tap and onPause clear it; the timer's
     * finish does not, because the activity finishes right after.
     */
    private boolean             isRecording;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView further down, since window features cannot be requested
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Locked to landscape. onConfigurationChanged still reacts to portrait by disabling the
        // record button and showing a rotate hint.
        this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

        Log.e(TAG, "onCreate");
        // Both ids default to 0 when the extra is absent, and both are forwarded unchanged to the
        // upload screen.
        topicID = getIntent().getIntExtra(ActivityVVRecording.BK_TOPIC_ID, 0 );
        orderItemID = getIntent().getIntExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, 0 );

        mCameraFragment = Camera2VideoFragment.newInstance(topicID);

        setContentView(R.layout.activity_video_camera);
        mTimerTV = (TextView) findViewById(R.id.videocamera_tv_timer);
        buttonIV = (ImageView) findViewById(R.id.videocamera_iv_button);
        switchIV = (ImageView) findViewById(R.id.videocamera_iv_change);
        activityIndicator = (ProgressBar)findViewById(R.id.videocamera_activity_indicator);
        rotateIV = (ImageView)findViewById(R.id.videocamera_iv_rotate_hint);

        isRecording = false;

        if ( null == savedInstanceState )
        {
            // Attached only on a fresh start; skipping this on recreation keeps a second fragment
            // from stacking over the restored one. The tag must match the findFragmentByTag lookup
            // below.
            getFragmentManager().beginTransaction().replace( R.id.videocamera_fl_cpreview, mCameraFragment, "Camera2VideoFragment" ).commit();
        }
        else
        {
            // recreated: the fragment manager has restored the saved fragment
            mCameraFragment = (Camera2VideoFragment) getFragmentManager().findFragmentByTag( "Camera2VideoFragment" );
        }

        // set click listeners
        buttonIV.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                if ( !isButtonProcessing )
                                {
                                    isButtonProcessing = true;
                                    // Disabled while the click is handled and re-enabled at the
                                    // end of both branches.
                                    buttonIV.setEnabled( false );
                                    if ( isRecording )
                                    {
                                        isRecording = false;
                                        // Cancelling here keeps onFinish from also stopping the
                                        // recording and starting a second upload screen.
                                        mCountDownTimer.cancel();

                                        buttonIV.setVisibility( View.INVISIBLE );
                                        activityIndicator.setVisibility(View.VISIBLE);

                                        // stop the recording after a short delay
                                        new Handler().postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                mCameraFragment.stopRecordingVideo();

                                                startVideoSelect();
                                            }
                                        }, 500);
                                    }
                                    else
                                    {
                                        // start recording
                                        isRecording = true;
                                        mCameraFragment.startRecordingVideo();
                                        // A 30 000 ms run ticking every 1 000 ms. This caps a
                                        // recording at 30 seconds unless a stop tap cancels it
                                        // first.
                                        mCountDownTimer = new CountDownTimer( 30000, 1000 )
                                        {
                                            public void onTick( long millisUntilFinished )
                                            {
                                                // Shows elapsed whole seconds. For example,
                                                // millisUntilFinished 27 500 gives 27 500 / 1000 =
                                                // 27 by long division, then 30 − 27 = 3, which reads
                                                // "3/30 ". The subtraction happens before the string
                                                // join because + and − evaluate left to right.
                                                mTimerTV.setText( 30 - millisUntilFinished / 1000 + "/30 " );
                                            }

                                            // Reached only when the 30 s run out without a manual
                                            // stop, since the stop tap cancels the timer.
                                            public void onFinish()
                                            {
                                                mTimerTV.setText( "30/30" );

                                                buttonIV.setVisibility( View.INVISIBLE );
                                                switchIV.setVisibility( View.INVISIBLE );
                                                activityIndicator.setVisibility(View.VISIBLE);

                                                // stop the recording after a short delay
                                                new Handler().postDelayed(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        mCameraFragment.stopRecordingVideo();

                                                        startVideoSelect();
                                                    }
                                                }, 50);

                                            }
                                        }.start();

                                        // The switch is hidden for the whole recording, so the
                                        // camera cannot change mid-recording. onPause makes it
                                        // visible again.
                                        switchIV.setVisibility(View.GONE);

                                        buttonIV.setImageResource(R.drawable.stop);
                                    }
                                    // Also runs after a stop tap, but by then the button is
                                    // invisible.
                                    buttonIV.setEnabled( true );
                                    isButtonProcessing = false;
                                }
                            }
                        }
                );

        switchIV.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                // switch to the opposite camera
                                activityIndicator.setVisibility(View.VISIBLE);
                                // Stays disabled until the delayed switch completes, so repeated
                                // taps cannot queue several switches.
                                switchIV.setEnabled(false);

                                Handler handler=new Handler();
                                Runnable runner=new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Toggles by asking the fragment which camera is currently
                                        // selected, rather than keeping its own flag.
                                        mCameraFragment.switchCamera(!mCameraFragment.getIsFrontCameraSelected());
                                        activityIndicator.setVisibility(View.INVISIBLE);
                                        switchIV.setEnabled(true);
                                    }
                                };
                                // The switch runs on the main thread 100 ms after the spinner is
                                // shown.
                                handler.postDelayed(runner, 100);
                            }
                        }
                );
    }

    // saves the camera fragment, which onCreate takes back when the activity is recreated
    @Override
    protected void     onSaveInstanceState ( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The fragment's pause closes the camera, which ends a running recording; its timer goes
        // too, and the screen comes back ready to record.
        if ( mCountDownTimer != null )
            mCountDownTimer.cancel();
        isRecording = false;
        mTimerTV.setText( "" );
        buttonIV.setImageResource( R.drawable.play );
        // Only visibility is restored here. Enabling is left to the click handler and
        // onCameraReady.
        switchIV.setVisibility( View.VISIBLE );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Shared by the manual stop and the timer's finish, both of which have ended the timer already.
     * mCountDownTimer is always set by then, because a stop only follows a start.
     */
    private void startVideoSelect()
    {
        Log.e(TAG, "startVideoSelect");
        // A second cancel on an already cancelled or finished timer has no effect.
        mCountDownTimer.cancel();

        Intent intent = new Intent(this, ActivityVVUpload.class);
        // Read after stopRecordingVideo has run in the delayed runnable that calls this method.
        intent.putExtra(ActivityVVUpload.IK_VIDEO_FILEPATH, mCameraFragment.getOutputFilePath());
        Log.e(TAG, "outputPath = " + mCameraFragment.getOutputFilePath());
        intent.putExtra(ActivityVVRecording.BK_TOPIC_ID, topicID );
        intent.putExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, orderItemID );
        startActivity(intent);
        // Finishing removes the recording screen, so Back from the upload screen does not return
        // here.
        finish();
    }

    // Let the activity know that the camera is now enabled/ready/focused
    public void onCameraReady()
    {
        // Switching is re-enabled only when no recording is running.
        if( !isRecording )
            switchIV.setEnabled(true);

        activityIndicator.setVisibility(View.INVISIBLE);

        Log.e( "Camera2Act", "camera ready" );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "onConfig changed");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Log.d("Sensor", "Landscape");

            // Back in landscape: the hint is hidden and recording can be started again.
            rotateIV.setVisibility( View.GONE );
            buttonIV.setEnabled(true);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Log.d("Sensor", "Portrait");
            rotateIV.setVisibility( View.VISIBLE );
            // In portrait the record button is disabled, so no recording can start or stop until
            // the device turns back.
            buttonIV.setEnabled(false);
        }
    }
}
