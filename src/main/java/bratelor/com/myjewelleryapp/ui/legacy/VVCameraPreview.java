package bratelor.com.myjewelleryapp.ui.legacy;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a legacy Camera's preview for ActivityVVRecording, which also records through this view's
 * surface. The activity opens and releases the camera; this view only starts the preview when its
 * surface exists and restarts it when the surface changes.
 */
public class VVCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "VVCameraPreview";

    private final Camera camera;

    public VVCameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // null when the activity could not open a camera
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "error setting camera preview: " + e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        try {
            // the preview must be stopped before its surface is set again
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "error restarting camera preview: " + e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity stops the preview by releasing the camera in onPause.
    }
}
