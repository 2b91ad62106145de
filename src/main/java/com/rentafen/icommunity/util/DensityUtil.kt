/*
 * Converts dp to pixels; a null context gives 0.
 */
package com.rentafen.icommunity.util

import android.content.Context
import app.util.dimen.dip2px

/**
 * dp to px
 */
object DensityUtil {

    fun dip2px(context: Context?, dp: Float): Int = context?.dip2px(dp) ?: 0
}
