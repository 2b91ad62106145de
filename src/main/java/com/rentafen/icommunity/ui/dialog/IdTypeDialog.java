/*
 * A bottom action sheet with two choices: the house-manager button reports type 0 and the family
 * button reports type 1 to the listener, then the sheet is cancelled. The cancel button just
 * closes the sheet.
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

public class IdTypeDialog extends Dialog {

    private Activity activity;

    private OnIdTypeListener listener;

    public IdTypeDialog(Activity activity, OnIdTypeListener listener) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        // Called without a null check in every choice, so the caller must pass a listener.
        this.listener = listener;
    }

    /**
     * Stretches the sheet to full width with wrapped height and a vertical offset of the screen
     * height.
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
        setContentView(R.layout.dialog_id_type);
        bindClickListeners();
        adjustWindow();
        setCanceledOnTouchOutside(true);
    }

    private void bindClickListeners() {
        findViewById(R.id.btn_house_manager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTypeSelected(0);
                // The listener runs before cancel, while the dialog is still showing.
                cancel();
            }
        });
        findViewById(R.id.btn_family).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTypeSelected(1);
                cancel();
            }
        });

        // This id comes from the takephoto library's resources, so dialog_id_type must contain a
        // view with it.
        findViewById(com.jph.takephoto.R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public interface OnIdTypeListener {
        void onTypeSelected(int type);
    }
}
