/*
 * Hands preview frames to a background HandlerThread one at a time, dropping frames while a
 * volatile busy flag is set. The worker encodes the NV21 bytes to JPEG at quality 50 and decodes
 * them as an RGB_565 bitmap. It then runs Android's FaceDetector for up to two faces and posts a
 * MessageEvent with code 6001 carrying the face and bitmap when exactly one face is found.
 * requestReport forces one extra post for the next processed frame even without a face, and
 * release stops the thread.
 */
package com.rentafen.icommunity.ui.camera.operation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.rentafen.icommunity.biz.response.FaceDetectorResult;
import com.rentafen.icommunity.biz.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

/**
* 类功能：相机预览回调，用于人脸检测
*/

public class FaceDetectPreview implements Camera.PreviewCallback {

    /**
     * Sizes both the faces array and the FaceDetector, so at most two faces are reported per
     * frame.
     */
    private static final int MAX_FACES = 2;

    private FaceDetector detector;
    private BitmapFactory.Options decodeOptions;
    private BitmapFactory.Options boundsOptions;

    private Bundle frameData;
    private Date lastFrameTime;
    private FaceDetector.Face[] faces;
    private PreviewHandler handler;
    private HandlerThread thread;

    private String fpsText;
    private final String tag = "CameraSurfaceView";
    private int messageWhat = 888;

    /**
     * Written by the camera callback thread and the worker thread: set when a frame is queued,
     * cleared at the end of handleMessage.
     */
    private volatile boolean busy = false;
    /**
     * Set by requestReport and cleared by the worker after it posts one report.
     */
    private boolean reportNext = false;

    private int faceCount = 0;

    public FaceDetectPreview() {
        lastFrameTime = new Date(System.currentTimeMillis());
        init();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size previewSize = camera.getParameters().getPreviewSize();

        if (!busy) {
            busy = true;
            // The same Bundle is refilled for each frame; only one frame is in flight because busy
            // stays true until the worker has finished with it.
            frameData.putByteArray("bytes", data);
            frameData.putInt("previewWidth", previewSize.width);
            frameData.putInt("previewHeight", previewSize.height);

            Message msg = Message.obtain();
            msg.what = messageWhat;
            msg.setData(frameData);
            msg.setTarget(handler);
            msg.sendToTarget();
        }
    }

    private void init() {
        // 检测线程
        thread = new HandlerThread("faceThread");
        thread.start();
        // Bound to the worker thread's Looper, so handleMessage runs there rather than on the
        // camera callback thread.
        handler = new PreviewHandler(thread.getLooper());
        frameData = new Bundle();
        boundsOptions = new BitmapFactory.Options();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        faces = new FaceDetector.Face[MAX_FACES];
    }

    public void release() {
        // Drops queued frames before quitting the Looper.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }

    public void requestReport() {
        reportNext = true;
    }

    private class PreviewHandler extends Handler {
        public PreviewHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == messageWhat) {
                Date currentTime = new Date(System.currentTimeMillis());
                long timeBetweenFrames = currentTime.getTime() - lastFrameTime.getTime();
                // Integer division happens before widening to double, so a 30 ms gap gives 33.0
                // rather than 33.33.
                double fps = (1000 / timeBetweenFrames);

                fpsText = String.valueOf(fps);
                lastFrameTime = currentTime;

                String text = "-->> FPS = " + fpsText;

                Bundle data = msg.getData();
                byte[] imgBytes = data.getByteArray("bytes");
                int previewWidth = data.getInt("previewWidth", 0);
                int previewHeight = data.getInt("previewHeight", 0);

                // 转换图像
                boundsOptions.inJustDecodeBounds = true;
                YuvImage yuvImage = new YuvImage(imgBytes, ImageFormat.NV21, previewWidth, previewHeight, null);
                ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 50, jpegOutputStream);
                byte[] jpegByteArray = jpegOutputStream.toByteArray();
                // Android's FaceDetector only accepts RGB_565 bitmaps, which is why decodeOptions
                // requests that config.
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length, decodeOptions);

                // 人脸检测
                if (bitmap != null) {
                    if (detector == null) {
                        // Built once from the first bitmap's dimensions, so later bitmaps must
                        // have the same size.
                        detector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES);
                    }
                    faceCount = detector.findFaces(bitmap, faces);

                    // Exactly one face is needed; a frame with two faces posts nothing here.
                    if (faceCount == 1) {
                        FaceDetectorResult result = new FaceDetectorResult();
                        result.setFace(faces[0]);
                        result.setBitmap(bitmap);
                        EventBus.getDefault().post(new MessageEvent(6001, result));
                    }
                }

                // This can post a second event for the same frame when one face was also found.
                // The bitmap may be null here if decoding failed.
                if (reportNext) {
                    FaceDetectorResult result = new FaceDetectorResult();
                    // findFaces leaves entries past faceCount from earlier frames, so faces[0] is
                    // this frame's face only when one was found.
                    result.setFace(faceCount > 0 ? faces[0] : null);
                    result.setBitmap(bitmap);
                    EventBus.getDefault().post(new MessageEvent(6001, result));
                    reportNext = false;
                }

                try {
                    jpegOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Clearing busy lets onPreviewFrame queue the next frame.
                busy = false;
            }
        }
    }
}
