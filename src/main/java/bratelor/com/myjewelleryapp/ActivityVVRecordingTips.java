/*
 * Plays a tips video whose URL comes from the web API. On Continue it stores the "don't show
 * again" choice and opens the recording screen chosen by API level, forwarding the topic and
 * order-item ids from its own intent. The URL fetch runs in an AsyncTask started from onCreate,
 * and playback begins when the task returns on the UI thread.
 */
package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.VideoView;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.WebAPI;

public class ActivityVVRecordingTips extends AppCompatActivity
{
    VideoView       videoView;
    CheckBox        dontShowAgainCB;
    Button          continueBTN;

    private static final String TAG = "VVRecordTips";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vvrecording_tips);

        videoView = (VideoView) findViewById(R.id.vreviewtips_vv_video);
        dontShowAgainCB = (CheckBox)findViewById(R.id.vreviewtips_cb_dontshowagain);
        continueBTN = (Button)findViewById(R.id.vreviewtips_btn_continue);

        continueBTN.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick ( View v )
                            {
                                // Saved on every Continue tap, so leaving the box unchecked also
                                // stores false over any earlier choice.
                                Customer.getInstance().setDontShowVideoTipsAgain(v.getContext(), dontShowAgainCB.isChecked() );

                                // go to record screen
                                Intent recordIntent = new Intent(ActivityVVRecordingTips.this, Build.VERSION.SDK_INT < 21 ? ActivityVVRecording.class : ActivityVVRecording2.class );

                                // grab the intent from the last activity that contains the topic or orderitem id...
                                int topicID = getIntent().getIntExtra(ActivityVVRecording.BK_TOPIC_ID, -1);
                                // Missing ids fall back to −1 and are forwarded as −1.
                                int orderItemID = getIntent().getIntExtra(ActivityVVRecording.BK_ORDER_ITEM_ID, -1);
                                // ...and forward it to the activity thats about to be launched
                                recordIntent.putExtra( ActivityVVRecording.BK_TOPIC_ID, topicID );
                                recordIntent.putExtra( ActivityVVRecording.BK_ORDER_ITEM_ID, orderItemID );

                                // This screen is not finished, so Back from recording returns to
                                // the tips.
                                startActivity( recordIntent );
                            }
                        }
                );

        new GetVideoTipsURLTask().execute();
    }

    private class GetVideoTipsURLTask extends AsyncTask<Void, Void, String>
    {
        protected String doInBackground(Void... params )
        {
            // Runs on a background thread, keeping the network call off the UI thread.
            return WebAPI.API_getVideoTipsURL();
        }

        protected void onPostExecute( String url )
        {
            // onPostExecute runs on the UI thread, so the VideoView can be touched here. The URL
            // is passed to it as returned.
            videoView.setVideoPath( url );
            Log.e(TAG, "setting vid URL = " + url );
            videoView.start();
        }
    }
}
