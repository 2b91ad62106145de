/*
 * Progress bar used as the load-more footer of a SwipeRecyclerView. It stays hidden until the list
 * reports onLoading, and hides again on onLoadFinish or onLoadError, whatever data or error values
 * arrive.
 */
package com.rentafen.icommunity.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

public class MaterialLoadMoreView extends ProgressBar implements SwipeRecyclerView.LoadMoreView {

    public MaterialLoadMoreView(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        setVisibility(View.GONE);
        // Full width and wrap-content height, with 20px of padding above and below the spinner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setPadding(0, 20, 0, 20);
        setLayoutParams(params);
    }

    @Override
    public void onWaitToLoadMore(SwipeRecyclerView.LoadMoreListener loadMoreListener) {

    }

    @Override
    public void onLoading() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinish(boolean dataEmpty, boolean hasMore) {
        setVisibility(View.GONE);
    }

    @Override
    public void onLoadError(int errorCode, String errorMessage) {
        setVisibility(View.GONE);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
