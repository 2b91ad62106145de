/*
 * Custom pull-down refresh header for SmartRefreshLayout that shows the frame animation from
 * R.drawable.anim_loading in a 35dp square centred in a header at least 60dp tall. While the user
 * drags, the layout calls onMoving, and the drag percent picks the animation frame directly. When
 * refreshing begins, onStartAnimator plays the animation. When the header goes back to idle or
 * pull-down, onStateChanged parks it on a fixed frame.
 */
package com.rentafen.icommunity.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.rentafen.icommunity.R;
import com.scwang.smart.drawable.ProgressDrawable;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.util.SmartUtil;

/**
 * 下拉刷新
 */
public class IcommunityHeader extends FrameLayout implements RefreshHeader {

    private final String tag = "IcommunityHeader";

    private ImageView progressImage;
    private TextView statusText;

    private ProgressDrawable loadingDrawable;
    private AnimationDrawable animDrawable;

    private View loadingView;


    public IcommunityHeader(Context context) {
        super(context);
        initViews(context);
    }

    public IcommunityHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public IcommunityHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        statusText = new TextView(context);
        loadingDrawable = new ProgressDrawable();

        loadingView = new View(context);
        loadingView.setBackgroundResource(R.drawable.anim_loading);

        FrameLayout.LayoutParams originParams = new FrameLayout.LayoutParams(
                SmartUtil.dp2px(35.0F),
                SmartUtil.dp2px(35.0F));
        originParams.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(originParams);

        // The cast requires anim_loading to be an animation-list drawable; any other drawable type
        // fails here with a ClassCastException while the view is being built.
        animDrawable = (AnimationDrawable) loadingView.getBackground();

        progressImage = new ImageView(context);
        progressImage.setImageDrawable(loadingDrawable);

        addView(loadingView);

        setMinimumHeight(SmartUtil.dp2px(60.0F));
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        // FixedFront keeps the header fixed in front of the content instead of moving it along
        // with the drag.
        return SpinnerStyle.FixedFront;
    }

    @Override
    public void setPrimaryColors(@ColorInt int... colors) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onHorizontalDrag(float percent, int offset, int offsetMax) {

    }

    @Override
    public void onStartAnimator(RefreshLayout layout, int height, int maxDragHeight) {
        // Called when the layout starts refreshing. animDrawable keeps running until
        // onStateChanged sees None or PullDownToRefresh, and loadingDrawable until onFinish stops
        // it.
        loadingDrawable.start();
        animDrawable.start();
    }

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        loadingDrawable.stop();
        if (success) {
            statusText.setText("刷新完成");
        } else {
            statusText.setText("刷新失败");
        }
        // The return value is the delay in milliseconds the refresh layout waits, with the finish
        // text set, before it closes the header.
        return 500;
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        switch (newState) {
            case None:
            case PullDownToRefresh:
                statusText.setText("下拉开始刷新");
                progressImage.setVisibility(GONE);
                // Parks the animation on frame 37 and stops it, so the header shows a still frame
                // until a drag moves it again through onMoving.
                animDrawable.selectDrawable(37);
                animDrawable.stop();
                break;
            case Refreshing:
                statusText.setText("正在刷新");
                progressImage.setVisibility(VISIBLE);
                break;
            case ReleaseToRefresh:
                statusText.setText("释放立即刷新");
                break;
        }

    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    // 按下拉比例切换加载动画的帧
    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {
        // Shifts the drag percent so frame choice starts at 0.21 and advances 0.37 frames per
        // percent point. Percent 0.5 gives 0.29*100*0.37 = 10.73, so frame 10; percent 1.2 gives
        // 0.99, so frame 36. From percent 1.21 the condition fails and the last chosen frame
        // stays; below 0.21 the index is negative.
        float valueFloat = (float) (percent - 0.21);
        if (valueFloat < 1) {
            int valueInt = (int) (valueFloat * 100f * 0.37);
            animDrawable.selectDrawable(valueInt);
        }
    }
}
