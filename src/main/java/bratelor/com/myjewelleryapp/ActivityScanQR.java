/*
 * Wires the scanner pipeline in onCreate: the detector's multi-processor gets one tracker per code
 * from BarcodeTrackerFactory, which draws boxes on the shared overlay and calls back into this
 * activity. The camera source is started and stopped by the preview surface's callbacks and
 * released in onDestroy, so frames flow only while the surface exists. A tutorial fragment may sit
 * on top until it is dismissed.
 */
package bratelor.com.myjewelleryapp;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import bratelor.com.myjewelleryapp.barcodereader.BarcodeGraphic;
import bratelor.com.myjewelleryapp.barcodereader.BarcodeTrackerFactory;
import bratelor.com.myjewelleryapp.barcodereader.ui.camera.GraphicOverlay;
import bratelor.com.myjewelleryapp.ui.FragmentQRTutorial;

/**
 * The QR scanner for devices with Google Play services: a Mobile Vision barcode detector reads
 * the camera source's frames and each code found is boxed on the overlay. The first code seen
 * finishes the activity with its text.
 */
public class ActivityScanQR extends Activity
        implements FragmentQRTutorial.OnQRTutDismissClickListener,
        BarcodeTrackerFactory.OnBarcodeDetectListener,
        SurfaceHolder.Callback {
    static final String TAG = "ActivityScanQR";

    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private CameraSource cameraSource;
    /**
     * Set only when the tutorial was added or restored; otherwise null.
     */
    private FragmentQRTutorial qrTutFrag;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_activity_scanqr);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.qr_go_overlay);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(new BarcodeTrackerFactory(graphicOverlay, this)).build());
        cameraSource = new CameraSource.Builder(this, barcodeDetector).build();

        ((SurfaceView) findViewById(R.id.qr_sv_preview)).getHolder().addCallback(this);

        // Only on a fresh start: after recreation the fragment manager has already restored the
        // tutorial, and adding it again would stack a second copy. The preference defaults to
        // true.
        if (savedInstanceState == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean(FragmentQRTutorial.PK_SHOW_AGAIN, true)) {
                qrTutFrag = new FragmentQRTutorial();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.qr_fl_tutorial, qrTutFrag);
                ft.commit();
            }
        } else {
            // Re-finds the restored fragment so onQRTutDismissClick can remove it; null if none
            // was added.
            qrTutFrag = (FragmentQRTutorial) getFragmentManager().findFragmentById(R.id.qr_fl_tutorial);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }

    @Override
    public void onQRTutDismissClick() {
        getFragmentManager().beginTransaction().remove(qrTutFrag).commit();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            cameraSource.start(holder);
        } catch (IOException e) {
            // Without a camera the scan cannot run, so the activity ends with no result set, which
            // the caller sees as RESULT_CANCELED.
            Log.e(TAG, "Cannot start the camera", e);
            Toast.makeText(this, R.string.qr_no_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The overlay's coordinates are those of the upright frame
        Size size = cameraSource.getPreviewSize();
        // In portrait the upright frame is the preview size transposed, e.g. a 1280x720 preview
        // gives an overlay frame of 720x1280.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            graphicOverlay.setFrameSize(size.getHeight(), size.getWidth());
        } else {
            graphicOverlay.setFrameSize(size.getWidth(), size.getHeight());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The camera keeps its preview size; the surface view scales it to fit.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the source, so the next surfaceCreated can start it again; release waits for
        // onDestroy.
        cameraSource.stop();
    }

    /**
     * Called from the detector's thread; the first code seen ends the scan.
     */
    @Override
    public void onBarcodeUpdate(final Barcode barcode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Several updates can be queued before finish takes effect; only the first to run
                // sets the result.
                if (isFinishing()) {
                    return;
                }
                Intent data = new Intent();
                // The code's raw text is returned unchanged under the items GUID key.
                data.putExtra(ActivityMyJewellery.IK_ITEMS_GUID, barcode.rawValue);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onBarcodeMissing() {
        // The scan ends at the first code seen, so a code leaving the picture changes nothing.
    }
}
