/*
 * A bottom action sheet choosing where a photo comes from: the album or take-photo button runs the
 * matching abstract callback, then cancels the sheet, and the cancel button only closes it.
 * Layout, button wiring and window sizing happen in onCreate, in that order.
 */
package com.rentafen.icommunity.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rentafen.icommunity.R;

/**
 * Abstract so that the caller provides both actions inline.
 */
public abstract class PhotoSourceDialog extends Dialog {

    private Activity activity;

    public PhotoSourceDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
    }

    private void bindClickListeners() {
        findViewById(R.id.btn_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlbumClick();
                cancel();
            }
        });

        findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePhotoClick();
                cancel();
            }
        });

        // This id comes from the takephoto library's resources, so dialog_take_photo must contain
        // a view with it.
        findViewById(com.jph.takephoto.R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Full width, wrapped height, offset down by the screen height in pixels.
     */
    private void adjustWindow() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mScreenHeight = displayMetrics.heightPixels;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = 0;
        layoutParams.y = mScreenHeight;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_take_photo);
        bindClickListeners();
        adjustWindow();
        setCanceledOnTouchOutside(true);
    }

    public abstract void onAlbumClick();

    public abstract void onTakePhotoClick();
}
