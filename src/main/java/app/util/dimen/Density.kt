/*
 * Converts between dp and physical pixels using the display density, rounding to the nearest
 * integer.
 */
package app.util.dimen

import android.content.Context

fun Context.dip2px(dpValue: Float): Int {
    val scale = resources.displayMetrics.density
    // Adding 0.5 then truncating rounds positive values, e.g. 10dp at density 1.5 gives 15.5, so
    // 15.
    return (dpValue * scale + 0.5f).toInt()
}

fun Context.px2dip(pxValue: Float): Int {
    val scale = resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}
