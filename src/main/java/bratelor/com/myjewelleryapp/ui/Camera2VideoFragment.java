package bratelor.com.myjewelleryapp.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import bratelor.com.myjewelleryapp.ActivityVVRecording2;
import bratelor.com.myjewelleryapp.utility.VVAssetUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * Camera preview and video recorder of ActivityVVRecording2, on android.hardware.camera2. It opens
 * the front camera first (or the one switchCamera asks for, falling back to the first camera),
 * shows its preview in a TextureView and tells the activity through onCameraReady once the preview
 * runs. Recording goes through a MediaRecorder, set up from the camera's high-quality camcorder
 * profile, into a new VVAssetUtil file for the fragment's topic. Camera callbacks arrive on the
 * main thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2VideoFragment extends Fragment {

    private static final String TAG = "Camera2VideoFragment";
    private static final String ARG_TOPIC_ID = "bratelor.com.myjewelleryapp.ui.Camera2VideoFragment.ARG_TOPIC_ID";

    private TextureView textureView;
    private SurfaceTexture previewTexture;
    private Handler handler;

    private CameraDevice cameraDevice;
    /** The callback of the camera being opened; a camera opened for an older callback is closed. */
    private CameraDevice.StateCallback openCallback;
    private CameraCaptureSession captureSession;
    /** Video size, frame rate and encoders of the open camera. */
    private CamcorderProfile profile;
    private boolean isFrontCameraSelected = true;

    private MediaRecorder mediaRecorder;
    private boolean isRecordingVideo;
    private String outputFilePath;

    public static Camera2VideoFragment newInstance(int topicID) {
        Camera2VideoFragment fragment = new Camera2VideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TOPIC_ID, topicID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textureView = new TextureView(inflater.getContext());
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler = new Handler();
        // Coming back from a pause the texture is usually still there; otherwise the listener
        // opens the camera once it is.
        if (textureView.isAvailable()) {
            previewTexture = textureView.getSurfaceTexture();
            openCamera();
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    public boolean getIsFrontCameraSelected() {
        return isFrontCameraSelected;
    }

    /** @return the file of the latest recording, null before the first */
    public String getOutputFilePath() {
        return outputFilePath;
    }

    /** Closes the open camera and opens the front one (true) or the back one (false). */
    public void switchCamera(boolean front) {
        closeCamera();
        isFrontCameraSelected = front;
        openCamera();
    }

    /**
     * Prepares a recorder into a new output file and replaces the preview session by one feeding
     * both the preview and the recorder; recording starts once that session is configured.
     */
    public void startRecordingVideo() {
        if (cameraDevice == null || previewTexture == null) {
            Log.e(TAG, "camera not ready, not recording");
            return;
        }
        try {
            closeCaptureSession();
            setUpMediaRecorder();
            previewTexture.setDefaultBufferSize(profile.videoFrameWidth, profile.videoFrameHeight);
            Surface previewSurface = new Surface(previewTexture);
            Surface recorderSurface = mediaRecorder.getSurface();
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(previewSurface);
            builder.addTarget(recorderSurface);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // the camera may have closed, or recording stopped, meanwhile
                            if (cameraDevice == null || mediaRecorder == null) {
                                session.close();
                                return;
                            }
                            captureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, handler);
                                mediaRecorder.start();
                                isRecordingVideo = true;
                            } catch (CameraAccessException e) {
                                Log.e(TAG, "unable to start recording: " + e.toString());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "recording session configuration failed");
                        }
                    }, handler);
        } catch (CameraAccessException | IOException e) {
            Log.e(TAG, "unable to set up recording: " + e.toString());
        }
    }

    /** Stops the recorder, which finishes the output file, and ends the recording session. */
    public void stopRecordingVideo() {
        if (mediaRecorder != null) {
            if (isRecordingVideo) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // stop throws when no valid video was recorded yet
                    Log.e(TAG, "error stopping recorder: " + e.toString());
                }
            }
            closeCaptureSession();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        isRecordingVideo = false;
    }

    private void setUpMediaRecorder() throws IOException {
        outputFilePath = VVAssetUtil.getNewOutputMediaFile(getActivity(), getArguments().getInt(ARG_TOPIC_ID)).getPath();
        Log.i(TAG, "output file " + outputFilePath);
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setProfile(profile);
        mediaRecorder.setOutputFile(outputFilePath);
        mediaRecorder.prepare();
    }

    /** Opens the chosen camera once there is a texture to show its preview; else the listener will. */
    private void openCamera() {
        if (previewTexture == null) {
            return;
        }
        Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = chooseCamera(manager);
            if (cameraId == null) {
                Log.e(TAG, "this device has no camera");
                return;
            }
            profile = CamcorderProfile.get(Integer.parseInt(cameraId), CamcorderProfile.QUALITY_HIGH);
            configureTransform(textureView.getWidth(), textureView.getHeight());
            openCallback = new CameraStateCallback();
            manager.openCamera(cameraId, openCallback, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "unable to open camera: " + e.toString());
        }
    }

    /**
     * @return the first camera facing the way isFrontCameraSelected asks, else the first camera
     * (isFrontCameraSelected then follows it), or null when there is none
     */
    private String chooseCamera(CameraManager manager) throws CameraAccessException {
        String[] cameraIds = manager.getCameraIdList();
        int wanted = isFrontCameraSelected ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : cameraIds) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == wanted) {
                return id;
            }
        }
        if (cameraIds.length == 0) {
            return null;
        }
        Integer facing = manager.getCameraCharacteristics(cameraIds[0]).get(CameraCharacteristics.LENS_FACING);
        isFrontCameraSelected = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        return cameraIds[0];
    }

    private class CameraStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            if (this != openCallback) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            if (camera == cameraDevice) {
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            onDisconnected(camera);
        }
    }

    private void startPreview() {
        try {
            previewTexture.setDefaultBufferSize(profile.videoFrameWidth, profile.videoFrameHeight);
            Surface previewSurface = new Surface(previewTexture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // the camera may have closed, or recording begun, meanwhile
                            if (cameraDevice == null || mediaRecorder != null) {
                                session.close();
                                return;
                            }
                            captureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, handler);
                                ((ActivityVVRecording2) getActivity()).onCameraReady();
                            } catch (CameraAccessException e) {
                                Log.e(TAG, "unable to start preview: " + e.toString());
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "preview session configuration failed");
                        }
                    }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "unable to start preview: " + e.toString());
        }
    }

    private void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private void closeCamera() {
        closeCaptureSession();
        openCallback = null;
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        isRecordingVideo = false;
    }

    /**
     * The camera's buffers are in the sensor's landscape shape; when the display is turned
     * (ActivityVVRecording2 asks for landscape) they are rotated and scaled to fill the view.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (profile == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            RectF bufferRect = new RectF(0, 0, profile.videoFrameHeight, profile.videoFrameWidth);
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / profile.videoFrameHeight, (float) viewWidth / profile.videoFrameWidth);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            previewTexture = surfaceTexture;
            if (isResumed()) {
                openCamera();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            previewTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Each preview frame is drawn by the TextureView itself.
        }
    };
}
