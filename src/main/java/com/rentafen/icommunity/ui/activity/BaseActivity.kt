/*
 * Adds optional close-by-swipe to the screens: setSwipeBack builds a GestureDetector, and
 * dispatchTouchEvent hands it each touch before normal dispatch.
 */
package com.rentafen.icommunity.ui.activity

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Base of the screens; setSwipeBack lets a swipe to the right from the left edge close the screen
 */
open class BaseActivity : BaseNoSwipeBackActivity() {

    private var swipeBackDetector: GestureDetector? = null

    fun setSwipeBack(activity: Activity) {
        // 40 dp in pixels, e.g. at density 3 the fling must start within 120 px of the left edge.
        val edge = 40 * activity.resources.displayMetrics.density
        swipeBackDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Needs a rightward fling whose horizontal travel is at least twice the vertical;
                // 100 px across with 60 px down fails.
                if (e1 == null || e1.x > edge || velocityX <= 0 || e2.x - e1.x < 2 * abs(e2.y - e1.y)) return false
                activity.finish()
                return true
            }
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipeBackDetector?.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
