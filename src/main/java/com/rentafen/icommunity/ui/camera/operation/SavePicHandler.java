/*
 * Handles picture-save result messages on the Looper of the thread that created it, turning them
 * into calls on the CameraContainer's SavePicCallback. It holds the container through a
 * SoftReference and drops a message once the container, its Activity or the message Bundle is
 * gone. MSG_SAVE with a non-empty path under SAVE_PATH_KEY registers the JPEG in the MediaStore
 * and then calls onSaved; MSG_FAILED calls onFailed.
 */
package com.rentafen.icommunity.ui.camera.operation;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.rentafen.icommunity.ui.camera.widget.CameraContainer;

import java.lang.ref.SoftReference;

/**
 * 图片保存状态回调Handler
 */
public class SavePicHandler extends Handler {
    public SavePicHandler(CameraContainer container) {
        containerRef = new SoftReference<CameraContainer>(container);
    }

    private SoftReference<CameraContainer> containerRef;

    public static final int MSG_SAVE = 1;
    public static final int MSG_FAILED = -1;

    public static final String SAVE_PATH_KEY = "save_img_path";

    /**
     * 将图片保存到该系统相册
     */
    private void insertImage(Activity activity, String filePath) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = activity.getContentResolver();

        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
        // The title is the text after the last slash, so "/sdcard/a/b.jpg" gives "b.jpg"; a path
        // with no slash is used whole because lastIndexOf returns -1.
        values.put(MediaStore.MediaColumns.TITLE, filePath.substring(filePath.lastIndexOf("/") + 1));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        CameraContainer container = containerRef.get();
        if (container == null) {
            return;
        }

        Activity activity = container.getActivity();
        if (activity == null) {
            return;
        }

        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }

        SavePicCallback savePicCallback = container.getSavePicCallback();

        // Any other what value ends with no callback.
        switch (msg.what) {
            case MSG_FAILED:
                if (savePicCallback != null) {
                    savePicCallback.onFailed("失败");
                }
                break;
            case MSG_SAVE:
                String path = bundle.getString(SAVE_PATH_KEY);
                // An empty path returns before onSaved, so the caller receives neither callback.
                if (!path.isEmpty()) {
                    insertImage(activity, path);
                } else {
                    return;
                }
                if (savePicCallback != null) {
                    savePicCallback.onSaved(path);
                }
                break;
        }
    }
}
