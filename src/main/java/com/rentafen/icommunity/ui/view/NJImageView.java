/*
 * Image view that ignores the height it is offered and measures itself exactly at the given width
 * and a height of width*16/9, so it is always a tall portrait box.
 */
package com.rentafen.icommunity.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class NJImageView extends AppCompatImageView {

    private static final float DEFAULT_WIDTH_RATIO = 1f;
    private static final float DEFAULT_HEIGHT_RATIO = -1f;

    private float widthRatio = DEFAULT_WIDTH_RATIO;
    private float heightRatio = DEFAULT_HEIGHT_RATIO;

    public NJImageView(Context context) {
        super(context);
    }

    public NJImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        View.MeasureSpec.getSize(heightMeasureSpec);
        // 高度固定为宽度的16/9
        int height = width * 16 / 9;

        // Only the size of the width spec is used, and both modes become EXACTLY. For example,
        // width 900 gives height 1600; integer division floors, so width 100 gives 177.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
