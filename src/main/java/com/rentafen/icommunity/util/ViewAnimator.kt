package com.rentafen.icommunity.util

import android.animation.ValueAnimator
import android.view.View

/**
 * Height animations of folding panels
 */
object ViewAnimator {

    /**
     * Opens the view from 0 to the given height
     */
    fun expand(view: View, duration: Int, height: Int) = animate(view, duration.toLong(), 0, height)

    /**
     * Opens a closed view (height 0) to the given height, and closes an open one
     */
    fun animate(view: View, duration: Long, height: Int) {
        val from = view.layoutParams.height
        animate(view, duration, from, if (from > 0) 0 else height)
    }

    private fun animate(view: View, duration: Long, from: Int, to: Int) {
        ValueAnimator.ofInt(from, to).apply {
            this.duration = duration
            addUpdateListener {
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
        }.start()
    }
}
