/*
 * View that owns the camera and its preview surface. The constructor adds a SurfaceView and
 * listens for its surface, and startPreview opens the front camera. The preview starts once both
 * the camera and a valid surface exist, whichever of the two comes first. Every preview frame goes
 * to one FaceDetectPreview, and captureFrame asks it to report the next one. stopCapture, which
 * also runs on detach, releases the camera and the detector and clears camera, so a later
 * startPreview opens a new one.
 */
package com.rentafen.icommunity.ui.camera.widget;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rentafen.icommunity.ui.camera.constants.CameraHelper;
import com.rentafen.icommunity.ui.camera.operation.FaceDetectPreview;
import com.rentafen.icommunity.ui.camera.operation.SavePicCallback;

import java.io.IOException;

/**
 * 相机预览容器：前置摄像头预览，预览帧交给 FaceDetectPreview 做人脸检测
 */
public class CameraContainer extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    private final FaceDetectPreview faceDetectPreview = new FaceDetectPreview();
    private Camera camera;
    private Activity activity;
    private SavePicCallback savePicCallback;

    public CameraContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set as a side effect of creating this view, with the application context so the static
        // field holds no activity.
        CameraHelper.appContext = context.getApplicationContext();
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public SavePicCallback getSavePicCallback() {
        return savePicCallback;
    }

    /**
     * Opens the front camera; the preview shows once the surface exists.
     */
    public void startPreview() {
        // Already open, so a second call does nothing.
        if (camera != null) {
            return;
        }
        // Falls back to camera 0 when no front camera is found; with several front cameras, the
        // last one listed is used.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
            }
        }
        try {
            // Camera.open throws a RuntimeException when the camera cannot be connected, for
            // example when it is in use; the view then stays without a preview and camera stays
            // null.
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            return;
        }
        // Rotates only the displayed preview by 90 degrees for portrait; the frames passed to the
        // preview callback are not rotated by this.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(faceDetectPreview);
        // If the surface already exists, surfaceCreated will not fire again, so the display is
        // attached here by calling it directly.
        if (surfaceView.getHolder().getSurface().isValid()) {
            surfaceCreated(surfaceView.getHolder());
        }
    }

    /**
     * The next preview frame is reported (event 6001) whether or not a face was found in it.
     */
    public void captureFrame() {
        faceDetectPreview.requestReport();
    }

    public void stopCapture() {
        if (camera != null) {
            // The callback is cleared before the preview stops, so no frame reaches the detector
            // after it is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        faceDetectPreview.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface arrived before startPreview; startPreview attaches it once the camera is
        // open.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the camera when the view leaves the window, so it is not held after the screen
        // closes.
        stopCapture();
    }
}
