/*
 * Scans QR codes with the camera2 API inside a fragment hosted by Camera2ScannerActivity. onResume
 * starts a background HandlerThread, and once camera permission is held, openCamera picks the
 * first back-facing camera, sizes an ImageReader and opens the device. startSession runs when both
 * the opened device and the TextureView's surface exist, whichever arrives last, and sends each
 * frame to both the preview and the reader. Each reader frame's Y plane goes to decodeFrame, which
 * acts on the first successful decode only. onPause closes everything on the background thread and
 * joins it; decodeQR and toUprightPoints are static so LegacyScannerActivity reuses them.
 */
package bratelor.com.myjewelleryapp.ui.legacy;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

import bratelor.com.myjewelleryapp.ActivityMyJewellery;
import bratelor.com.myjewelleryapp.Camera2ScannerActivity;
import bratelor.com.myjewelleryapp.R;

/**
 * The scanner of Camera2ScannerActivity: opens the back camera with camera2, shows its preview
 * and reads QR codes from the frames an ImageReader takes. The first code read is shown on the
 * activity's indication view and finishes the activity with the code's text.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Decoder extends Fragment {
    static final String TAG = "Camera2Decoder";

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    private static final int REQ_CAMERA_PERMISSION = 1;
    /**
     * Frames are read at the largest size up to this many pixels, which keeps decoding quick.
     */
    private static final int MAX_FRAME_PIXELS = 1280 * 720;

    private TextureView previewView;
    /**
     * Set on the UI thread by the texture listener and read by startSession on the background
     * thread; null while no preview surface exists.
     */
    private SurfaceTexture previewTexture;
    private HandlerThread backgroundThread;
    /**
     * Created in onResume and cleared in onPause; a null handler tells the texture listener the
     * camera is not running, so it posts nothing.
     */
    private Handler backgroundHandler;
    /**
     * Set in onOpened and cleared on disconnect, error or close; startSession needs it non-null.
     */
    private CameraDevice cameraDevice;
    /**
     * Non-null once a session is configured, which keeps startSession from building a second one.
     */
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * Read in openCamera and used by toScreenPoints to turn decoded points as the preview turns
     * the frame.
     */
    private int sensorOrientation;
    /**
     * One reader serves every frame; decodeQR resets it after each attempt.
     */
    private final QRCodeReader qrReader = new QRCodeReader();
    /**
     * Set once a code has been read; later frames are ignored.
     */
    private volatile boolean isDecoded = false;

    /**
     * Returns a new fragment on each call, not a shared instance.
     */
    public static Camera2Decoder getInstance() {
        return new Camera2Decoder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TextureView is the fragment's whole view; its surface texture arrives later through
        // the listener below.
        previewView = new TextureView(getActivity());
        previewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                previewTexture = surface;
                // startSession is posted so it runs on the camera thread; if the camera has not
                // opened yet it returns and onOpened runs it later. With no handler the fragment
                // is paused, and onResume starts things again.
                if (backgroundHandler != null) {
                    backgroundHandler.post(startSession);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // The frame size is fixed by the camera; the view scales the preview to fit.
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the view release the texture; clearing the field stops a
                // later startSession from using it.
                previewTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Frames are read through the ImageReader, not from the preview.
            }
        });
        return previewView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread on each resume, since onPause quits the old one; the camera callbacks, the
        // reader listener and startSession all run on it.
        backgroundThread = new HandlerThread("Camera2Decoder");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // With the permission already held the camera opens at once; otherwise it opens from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQ_CAMERA_PERMISSION) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as a refusal and closes
        // the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If the fragment was paused meanwhile, the next onResume finds the permission granted
            // and opens the camera itself.
            if (isResumed()) {
                openCamera();
            }
        } else {
            // Nothing can be scanned without the camera
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        // Kept in a local because the fields are cleared before the thread is joined.
        final HandlerThread thread = backgroundThread;
        // closeCamera is posted rather than called so it runs on the thread that owns the camera
        // objects; quitSafely still lets this queued message run before the looper stops, and join
        // waits for it, so the camera is closed when onPause returns.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
            }
        });
        // Clearing the handler stops the texture listener from posting to a thread that is
        // quitting.
        backgroundHandler = null;
        backgroundThread = null;
        thread.quitSafely();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while closing the camera", e);
        }
        super.onPause();
    }

    /**
     * Opens the back camera; the capture session starts once both the camera and the preview
     * surface are ready.
     */
    private void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            CameraCharacteristics characteristics = null;
            // Takes the first camera reporting a back-facing lens; cameras with no LENS_FACING
            // value are skipped.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    characteristics = c;
                    break;
                }
            }
            if (cameraId == null) {
                Toast.makeText(getActivity(), R.string.qr_no_camera, Toast.LENGTH_LONG).show();
                getActivity().finish();
                return;
            }
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // The map may be null, in which case chooseFrameSize falls back to 640x480.
            Size frameSize = chooseFrameSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            // Two buffers let the camera fill one frame while the other is still held.
            imageReader = ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage drops any older queued frames, so decoding works on the
                    // newest one; null means no frame is ready.
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    // Plane 0 of YUV_420_888 holds the luminance; its rows may be padded.
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Image.Plane yPlane = image.getPlanes()[0];
                    ByteBuffer buffer = yPlane.getBuffer();
                    int rowStride = yPlane.getRowStride();
                    // rowStride can exceed width, so each row is copied from its own offset into a
                    // tightly packed array. E.g. width 1280 with rowStride 1344: row 2 starts at
                    // buffer byte 2688 and lands at array index 2560.
                    byte[] luminance = new byte[width * height];
                    for (int row = 0; row < height; row++) {
                        buffer.position(row * rowStride);
                        buffer.get(luminance, row * width, width);
                    }
                    // The image is closed before decoding so its buffer goes back to the reader,
                    // which holds only two, while zxing works on the copy.
                    image.close();
                    decodeFrame(luminance, width, height);
                }
            }, backgroundHandler);

            // The state callbacks run on the background thread, the same thread as startSession
            // and closeCamera.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // Called directly because this already runs on the background thread; it
                    // returns at once if the preview surface is not ready, and
                    // onSurfaceTextureAvailable posts it later.
                    startSession.run();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Clearing the field makes startSession and onConfigured treat the camera as
                    // gone.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "Camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot open the camera", e);
            Toast.makeText(getActivity(), R.string.qr_no_camera, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    /**
     * The largest YUV size up to MAX_FRAME_PIXELS, else the smallest offered. A camera that lists
     * no sizes is asked for VGA (640x480), which cameras commonly offer.
     */
    private static Size chooseFrameSize(StreamConfigurationMap map) {
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) {
            return new Size(640, 480);
        }
        Size best = null;
        Size smallest = sizes[0];
        // Example: offered 1920x1080 (2073600 pixels), 1280x720 (921600) and 640x480 (307200), the
        // loop keeps 1280x720, the largest within the 921600-pixel limit; if every size were over
        // the limit, the smallest would be returned.
        for (Size size : sizes) {
            int pixels = size.getWidth() * size.getHeight();
            if (pixels <= MAX_FRAME_PIXELS && (best == null || pixels > best.getWidth() * best.getHeight())) {
                best = size;
            }
            if (pixels < smallest.getWidth() * smallest.getHeight()) {
                smallest = size;
            }
        }
        return best != null ? best : smallest;
    }

    /**
     * Runs on the background thread: starts the preview and the frame reader once the camera is
     * open and the preview surface exists.
     */
    private final Runnable startSession = new Runnable() {
        @Override
        public void run() {
            // Read once into a local because the UI thread may clear the field while this runs.
            SurfaceTexture texture = previewTexture;
            // Runs from both onOpened and the texture listener; it builds a session only once both
            // are ready and none exists yet.
            if (cameraDevice == null || texture == null || captureSession != null) {
                return;
            }
            try {
                // The preview buffer takes the reader's size so preview and decoded frames have
                // the same dimensions.
                texture.setDefaultBufferSize(imageReader.getWidth(), imageReader.getHeight());
                Surface previewSurface = new Surface(texture);
                final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Both surfaces are targets, so each repeating capture fills the preview and the
                // reader.
                request.addTarget(previewSurface);
                request.addTarget(imageReader.getSurface());
                request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                // The camera may have been closed while the session was being
                                // configured; the session is then left unused.
                                if (cameraDevice == null) {
                                    return;
                                }
                                captureSession = session;
                                try {
                                    // Repeats the request until the session closes; no capture
                                    // callback is passed since frames arrive through the reader.
                                    session.setRepeatingRequest(request.build(), null, backgroundHandler);
                                } catch (CameraAccessException e) {
                                    Log.e(TAG, "Cannot start the preview", e);
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                Log.e(TAG, "Capture session could not be configured");
                            }
                        }, backgroundHandler);
            } catch (CameraAccessException e) {
                Log.e(TAG, "Cannot start the capture session", e);
            }
        }
    };

    /**
     * Closes the session, the device and the reader in that order and clears each field, so
     * startSession sees nothing ready and the next openCamera builds everything anew; runs on the
     * background thread, posted from onPause.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Reads one frame's luminance (the Y plane, width * height bytes, row after row). When it holds
     * a QR code, the activity is shown the code and finishes with its text.
     */
    public void decodeFrame(byte[] luminance, int width, int height) {
        // Frames still queued after the first decode are skipped.
        if (isDecoded) {
            return;
        }
        Result result = decodeQR(qrReader, luminance, width, height);
        if (result == null) {
            return;
        }
        // Set before the activity check so no second code is handled even when the fragment is
        // detached.
        isDecoded = true;

        final Activity activity = getActivity();
        // A detached fragment has no activity; the code is then dropped.
        if (activity == null) {
            return;
        }
        final String text = result.getText();
        final ResultPoint[] points = toScreenPoints(result.getResultPoints(), width, height, activity);
        // The cast requires the host to be a Camera2ScannerActivity. On the UI thread the activity
        // shows the points, then receives the text under IK_ITEMS_GUID with RESULT_OK and
        // finishes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Camera2ScannerActivity) activity).onQRCodeReceived(points, text);
                Intent data = new Intent();
                data.putExtra(ActivityMyJewellery.IK_ITEMS_GUID, text);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }

    /**
     * Turns frame points into screen points: the frame is turned upright as the preview shows it
     * (sensor orientation less display rotation) and stretched to the screen like the preview.
     */
    private ResultPoint[] toScreenPoints(ResultPoint[] points, int width, int height, Activity activity) {
        // getRotation gives 0 to 3 quarter turns, so this is 0, 90, 180 or 270 degrees.
        int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Example: sensor 90 with the display at 0 gives 90; with the display at 270 it gives (90
        // - 270 + 360) % 360 = 180. Adding 360 keeps the value non-negative before the modulo.
        int rotation = (sensorOrientation - displayDegrees + 360) % 360;
        Point screen = Camera2ScannerActivity.screenParametersPoint;
        return toUprightPoints(points, width, height, rotation, screen.x, screen.y);
    }

    /**
     * Decodes a QR code from a frame's luminance (width * height bytes, row after row); null when
     * the frame holds none. Shared with LegacyScannerActivity.
     */
    static Result decodeQR(QRCodeReader reader, byte[] luminance, int width, int height) {
        try {
            // The source covers the whole frame from (0, 0) and is not mirrored; HybridBinarizer
            // turns the luminance into black and white for the reader.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            // No readable QR code in this frame
            return null;
        } finally {
            // Reset whether or not decoding succeeded, so nothing from this frame carries into the
            // next one.
            reader.reset();
        }
    }

    /**
     * Turns frame points by the rotation (0, 90, 180 or 270) the preview shows the frame with, and
     * stretches them to a target of the given size.
     */
    static ResultPoint[] toUprightPoints(ResultPoint[] points, int width, int height, int rotation,
                                         float targetWidth, float targetHeight) {
        // A quarter turn swaps the frame's sides, so the upright frame measures height by width.
        float uprightWidth = rotation % 180 == 0 ? width : height;
        float uprightHeight = rotation % 180 == 0 ? height : width;
        ResultPoint[] upright = new ResultPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            float x = points[i].getX();
            float y = points[i].getY();
            float ux;
            float uy;
            switch (rotation) {
                // Example: a 1280x720 frame at 90 degrees is 720x1280 upright; point (100, 200)
                // becomes (720 - 200, 100) = (520, 100), which on a 1080x1920 target scales to
                // (780, 150).
                case 90: ux = height - y; uy = x; break;
                case 180: ux = width - x; uy = height - y; break;
                case 270: ux = y; uy = width - x; break;
                default: ux = x; uy = y; break;
            }
            // Each axis is scaled on its own, by target size over upright size.
            upright[i] = new ResultPoint(ux * targetWidth / uprightWidth, uy * targetHeight / uprightHeight);
        }
        return upright;
    }
}
