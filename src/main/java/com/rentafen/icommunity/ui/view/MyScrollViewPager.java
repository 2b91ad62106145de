/*
 * ViewPager whose finger swiping can be switched off with setNoScroll(true). In that state both
 * touch hooks return false without calling ViewPager, so drags neither intercept child touches nor
 * turn pages. setCurrentItem still changes pages from code.
 */
package com.rentafen.icommunity.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可禁止滑动的ViewPager
 */
public class MyScrollViewPager extends ViewPager {

    /**
     * 为true时禁止滑动
     */
    private boolean noScroll = false;

    public MyScrollViewPager(Context context) {
        super(context);
    }

    public MyScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }


    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item) {
        // The one-argument form always passes smoothScroll as true, so page changes made from code
        // animate.
        super.setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ev.getAction();
        if (noScroll)
            return false;
        else
            return super.onTouchEvent(ev);
    }
}
