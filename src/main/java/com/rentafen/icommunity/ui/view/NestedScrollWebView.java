/*
 * WebView that acts as a nested-scrolling child, so an enclosing scrolling parent can consume
 * vertical drags before and after the page scrolls. Every NestedScrollingChild method forwards to
 * one NestedScrollingChildHelper created in the constructors. onTouchEvent turns each move into a
 * pre-scroll dispatch and, when the finger moves down, a scroll dispatch of the part the page
 * cannot scroll itself. It then hands a shifted copy of the event to WebView. lastMotionY and
 * nestedYOffset carry state across one gesture and are reset on ACTION_DOWN.
 */
package com.rentafen.icommunity.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    private int lastMotionY;
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Running total of how far this view moved in the window during the current gesture. It is
     * added to each incoming event so the gesture's coordinates stay consistent.
     */
    private int nestedYOffset;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        //初始化滑动事件
        initNestedScroll();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        //初始化滑动事件
        initNestedScroll();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //初始化滑动事件
        initNestedScroll();
    }
    private void initNestedScroll() {
        childHelper = new NestedScrollingChildHelper(this);
        // The helper must exist before this call, because setNestedScrollingEnabled forwards to
        // it.
        setNestedScrollingEnabled(true);
    }
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // vtev is copied before the offset below is applied to event; only the move branch sends
        // and recycles it.
        MotionEvent vtev = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(event);

        if(action == MotionEvent.ACTION_DOWN){
            nestedYOffset = 0;
        }
        //触摸的Y坐标
        int y = (int)event.getY();
        // y is read before this shift, so deltas use raw view coordinates, while the event passed
        // to WebView carries the accumulated window offset.
        event.offsetLocation(0,nestedYOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                // Asks ancestors to start a vertical nested scroll; later dispatch calls reach a
                // parent only if one accepted here.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:

                //本次移动的距离
                int deltaY = lastMotionY - y;
                // A positive deltaY means the finger moved up. The parent may consume part of the
                // move first: its share is removed from deltaY. If the parent moved this view on
                // screen, the copy and the running offset are shifted by the same amount.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }
                //当前滚动位置
                int oldScrollY = getScrollY();
                //新的位置
                lastMotionY = y - scrollOffset[1];

                // For a downward drag the page can scroll back only to 0, and the remainder is
                // reported as unconsumed. Example: scrollY 30 and deltaY -50 give newScrollY 0,
                // consumed -30 and unconsumed -20 for the parent. Upward drags get no post-scroll
                // dispatch.
                if (deltaY < 0 ) {
                    int newScrollY = Math.max(0, oldScrollY + deltaY);
                    //计算出新的偏移后，实际需要偏移的距离
                    deltaY -= newScrollY - oldScrollY;

                    if (dispatchNestedScroll(0, newScrollY - oldScrollY, 0, deltaY, scrollOffset)) {
                        // If the parent moves this view again, lastMotionY is lowered by that
                        // shift so the next delta measures finger travel, not view travel.
                        lastMotionY -= scrollOffset[1];
                        vtev.offsetLocation(0, scrollOffset[1]);
                        nestedYOffset += scrollOffset[1];
                    }
                }
                // WebView scrolls the page itself from the shifted copy, which is then returned to
                // the pool.
                boolean handled = super.onTouchEvent(vtev);
                vtev.recycle();
                return handled;
            // These actions end nested scrolling. Any other action, such as ACTION_POINTER_UP,
            // goes to the WebView as it is.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

}
