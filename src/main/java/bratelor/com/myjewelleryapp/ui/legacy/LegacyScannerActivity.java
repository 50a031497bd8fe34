/*
 * Scans QR codes with the old android.hardware.Camera API for devices below API 21. onCreate adds
 * a SurfaceView for the preview and, on a fresh start with the show-again preference on, a
 * tutorial fragment. The camera starts once the surface exists and the activity is resumed,
 * whichever comes last, and stops on pause or when the surface goes. Each preview frame goes to
 * onPreviewFrame, which decodes with Camera2Decoder's shared zxing helper, draws the code's points
 * on the indication view and finishes with the text as the result.
 */
package bratelor.com.myjewelleryapp.ui.legacy;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import bratelor.com.myjewelleryapp.ActivityMyJewellery;
import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.ui.FragmentQRTutorial;
import bratelor.com.myjewelleryapp.view.ScannerIndicationView;

/**
 * The QR scanner for devices below API 21: the back camera's preview frames (NV21) are read with
 * zxing. The first code read is outlined and finishes the activity with the code's text.
 */
public class LegacyScannerActivity extends Activity
        implements FragmentQRTutorial.OnQRTutDismissClickListener, SurfaceHolder.Callback, Camera.PreviewCallback {
    static final String TAG = "LegacyScannerAct";

    private ScannerIndicationView indicationView;
    private FragmentQRTutorial qrTutFrag;
    private SurfaceHolder previewHolder;
    private Camera camera;
    /**
     * Degrees the preview is turned on screen; toViewPoints turns decoded points by the same
     * amount.
     */
    private int displayOrientation;
    /**
     * Preview frame size from the camera's current parameters; onPreviewFrame decodes with it.
     */
    private int frameWidth;
    private int frameHeight;
    private final QRCodeReader qrReader = new QRCodeReader();
    /**
     * Set after the first decode so frames delivered afterwards are ignored.
     */
    private boolean isDecoded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner_legacy);
        indicationView = (ScannerIndicationView) findViewById(R.id.qrscanner_indiview);

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        ((FrameLayout) findViewById(R.id.frame_camera_preview)).addView(preview);

        // Only a fresh start adds the tutorial, the preference defaulting to showing it; after
        // recreation the fragment manager has restored it and only the field is looked up again,
        // null when none was added.
        if (savedInstanceState == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean(FragmentQRTutorial.PK_SHOW_AGAIN, true)) {
                qrTutFrag = new FragmentQRTutorial();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.qrscanner_fl_tutorial, qrTutFrag);
                ft.commit();
            }
        } else {
            qrTutFrag = (FragmentQRTutorial) getFragmentManager().findFragmentById(R.id.qrscanner_fl_tutorial);
        }
    }

    @Override
    public void onQRTutDismissClick() {
        // Removes the fragment this activity added or found in onCreate.
        getFragmentManager().beginTransaction().remove(qrTutFrag).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first resume the surface does not exist yet and surfaceCreated starts the camera;
        // after a pause that kept the surface, this restarts it.
        if (previewHolder != null) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        previewHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps the camera's size; the surface view scales it to fit.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so onResume does not start the camera on a surface that is gone.
        previewHolder = null;
        stopCamera();
    }

    /**
     * Opens the back camera and shows its preview, turned to match the display.
     */
    private void startCamera() {
        // Both onResume and surfaceCreated call this, so an already open camera is left as is.
        if (camera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Picks the first back-facing camera; info keeps that camera's data, including its
            // orientation, after the break.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            Toast.makeText(this, R.string.qr_no_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            camera = Camera.open(cameraId);
            int displayDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: a sensor mounted at 90 with the display at rotation 0 gives 90; with the
            // display turned to 90 it gives 0.
            displayOrientation = (info.orientation - displayDegrees + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);
            // The frame size is the camera's current preview size; none is chosen here.
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            camera.setPreviewDisplay(previewHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open the camera", e);
            // Releases a camera that opened before the failure.
            stopCamera();
            Toast.makeText(this, R.string.qr_no_camera, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Reads one preview frame; the first width * height bytes of NV21 are its luminance.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (isDecoded) {
            return;
        }
        // NV21 starts with the Y plane, so decodeQR reads only the first width * height bytes as
        // luminance.
        Result result = Camera2Decoder.decodeQR(qrReader, data, frameWidth, frameHeight);
        if (result == null) {
            return;
        }
        isDecoded = true;
        String text = result.getText();
        // The second argument tells the view whether the text starts with QR_CODE_PREFIX followed
        // by "=".
        indicationView.setPointsRect(toViewPoints(result.getResultPoints(), frameWidth, frameHeight),
                text.startsWith(ActivityMyJewellery.QR_CODE_PREFIX + "="));

        Intent resultData = new Intent();
        resultData.putExtra(ActivityMyJewellery.IK_ITEMS_GUID, text);
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * Turns frame points into the indication view's points, the frame turned as the preview shows
     * it and stretched to the view.
     */
    private ResultPoint[] toViewPoints(ResultPoint[] points, int width, int height) {
        // Uses the preview's turn and stretches to the indication view's current size.
        return Camera2Decoder.toUprightPoints(points, width, height, displayOrientation,
                indicationView.getWidth(), indicationView.getHeight());
    }
}
