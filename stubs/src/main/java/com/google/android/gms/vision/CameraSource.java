/*
 * Stand-in for Mobile Vision's CameraSource (play-services-vision cannot be used beside the
 * support library here): a plain camera device wrapper. It opens the back camera with
 * android.hardware.Camera, shows the preview on the given surface and hands each preview frame
 * to the detector on a worker thread, skipping frames while one is being read. Only the members
 * this app uses.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraSource {
    private final Context context;
    private final Detector<?> detector;
    private final Object cameraLock = new Object();
    private Camera camera;
    private Size previewSize;
    private ExecutorService frameWorker;
    private volatile boolean isReadingFrame = false;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the back camera and starts its preview on the surface.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId < 0) {
                throw new IOException("Could not find a back camera.");
            }
            camera = Camera.open(cameraId);

            // Turn the preview (and the frames' rotation) to match the display
            int displayDegrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation() * 90;
            int degrees = (info.orientation - displayDegrees + 360) % 360;
            camera.setDisplayOrientation(degrees);
            final int rotation = degrees / 90;

            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            Camera.Size size = params.getPreviewSize();
            previewSize = new Size(size.width, size.height);

            frameWorker = Executors.newSingleThreadExecutor();
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    if (isReadingFrame) {
                        return;
                    }
                    isReadingFrame = true;
                    final Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setRotation(rotation)
                            .build();
                    frameWorker.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                detector.receiveFrame(frame);
                            } finally {
                                isReadingFrame = false;
                            }
                        }
                    });
                }
            });
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            return this;
        }
    }

    /**
     * Stops the preview and frees the camera; start may be called again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            frameWorker.shutdown();
            frameWorker = null;
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        detector.release();
    }

    /**
     * The size of the frames as the camera delivers them (before rotation); null until started.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    public static class Builder {
        private final Context context;
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            if (context == null || detector == null) {
                throw new IllegalArgumentException("No context or detector supplied.");
            }
            this.context = context;
            this.detector = detector;
        }

        public CameraSource build() {
            return new CameraSource(context, detector);
        }
    }
}
