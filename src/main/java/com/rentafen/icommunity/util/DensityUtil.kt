package com.rentafen.icommunity.util

import android.content.Context
import app.util.dimen.dip2px

/**
 * dp to px; the callers use four names for it
 */
object DensityUtil {

    fun dip2px(context: Context?, dp: Float): Int = context?.dip2px(dp) ?: 0

    fun dp2px(context: Context?, dp: Float) = dip2px(context, dp)

    fun dpToPx(context: Context?, dp: Float) = dip2px(context, dp)

    fun dp(context: Context?, dp: Float) = dip2px(context, dp)
}
