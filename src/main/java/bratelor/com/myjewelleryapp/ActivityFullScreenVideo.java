/*
 * Plays one VVReview full screen. The review arrives in the launching intent under IK_VV_REVIEW
 * and is passed to GemVideoView.postInit, and the status bar is hidden each time the activity
 * resumes.
 */
package bratelor.com.myjewelleryapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import bratelor.com.myjewelleryapp.data.VVReview;
import bratelor.com.myjewelleryapp.view.GemVideoView;

public class ActivityFullScreenVideo extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "FullScreenVideo";
    /**
     * Intent extra key; callers must store a Parcelable VVReview under it.
     */
    public static final String IK_VV_REVIEW ="bratelor.com.myjewelleryapp.ActivityFullScreenVideo.IK_VV_REVIEW";
    VVReview review;
    GemVideoView gVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_video);
        gVideoView =(GemVideoView)findViewById(R.id.fullvv_gvv_videoview);
        if (getIntent()!=null){
            // A missing extra yields a null review, which is still passed to postInit.
            review = getIntent().getParcelableExtra(IK_VV_REVIEW);
            gVideoView.postInit(review);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);

    }

    @Override
    public void onResume(){
        super.onResume();
        // The system can show the status bar again after the fullscreen flag is cleared, so the
        // flag is reapplied on every resume.
        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

    }

    @Override
    public void onClick(View v){
        v.getId();
    }


}
