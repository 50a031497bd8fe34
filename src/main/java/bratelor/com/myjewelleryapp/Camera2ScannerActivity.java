/*
 * Hosts the camera QR scanner. On first creation it puts the shared decoder fragment into the
 * preview frame and, unless the preference turns it off, a tutorial overlay above it. The
 * tutorial's dismiss callback removes that overlay. Each decoded code is passed to the indication
 * view with its points and a flag telling whether the text carries the customer ID prefix.
 */
package bratelor.com.myjewelleryapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;

import com.google.zxing.ResultPoint;

import bratelor.com.myjewelleryapp.ui.FragmentQRTutorial;
import bratelor.com.myjewelleryapp.ui.legacy.Camera2Decoder;
import bratelor.com.myjewelleryapp.view.ScannerIndicationView;

@TargetApi(Build.VERSION_CODES.M)
public class Camera2ScannerActivity extends Activity
        implements FragmentQRTutorial.OnQRTutDismissClickListener {
    public static final String              TAG 				        = "Camera2ScanAct";

    public RelativeLayout                   layout;
    /**
     * Static and filled with the display size in onCreate, so other classes can read it without a
     * reference to the activity.
     */
    public static Point                     screenParametersPoint   = new Point();

    private ScannerIndicationView           indicationView;


    FragmentQRTutorial                      qrTutFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
        setContentView(R.layout.activity_qrscanner_legacy);

        getWindowManager().getDefaultDisplay().getSize(screenParametersPoint);
        indicationView              = (ScannerIndicationView) findViewById(R.id.qrscanner_indiview);

        // After recreation the FragmentManager restores the fragments itself. Adding them again
        // would stack duplicates, so the restored tutorial is looked up for its dismissal.
        if(savedInstanceState == null) {
            qrTutFrag           = new FragmentQRTutorial();

            FragmentTransaction ft       = getFragmentManager().beginTransaction();
            // The decoder comes from Camera2Decoder.getInstance() and is placed in the preview
            // frame.
            ft.replace(R.id.frame_camera_preview, Camera2Decoder.getInstance());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so the tutorial shows until the flag is stored as
            // false.
            if (prefs.getBoolean(FragmentQRTutorial.PK_SHOW_AGAIN, true))
                ft.add(R.id.qrscanner_fl_tutorial, qrTutFrag);
            ft.commit();
        } else {
            qrTutFrag           = (FragmentQRTutorial) getFragmentManager().findFragmentById(R.id.qrscanner_fl_tutorial);
        }
    }

    @Override
    public void onQRTutDismissClick() {
        FragmentTransaction ft          = getFragmentManager().beginTransaction();
        // Removes the instance held in qrTutFrag: the one created in onCreate, or the one found
        // again after recreation.
        ft.remove(qrTutFrag);
        ft.commit();
    }

    public void onQRCodeReceived(ResultPoint[] points, String decodedString) {
        float maxX = 0;
        float maxY = 0;
        float minX = Integer.MAX_VALUE;
        float minY = Integer.MAX_VALUE;

        for (ResultPoint point : points) {
            if (maxX < point.getX())
                maxX = point.getX();
            if (maxY < point.getY())
                maxY = point.getY();
            if (minX > point.getX())
                minX = point.getX();
            if (minY > point.getY())
                minY = point.getY();
        }

        // A contains check, so the prefix counts wherever it appears in the decoded text.
        boolean isCustomerID = decodedString.contains("card.example/my/?id=");

        // The indication view gets the raw result points and the flag.
        indicationView.setPointsRect(points, isCustomerID);
    }


}
