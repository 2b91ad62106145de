package com.rentafen.icommunity.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Hides the soft keyboard shown for a view; the callers use several names for it
 */
object KeyboardUtil {

    val helper get() = KeyboardHelper

    val keyboardHelper get() = KeyboardHelper

    fun hide(context: Context, view: View?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    fun hideKeyboard(context: Context, view: View?) = hide(context, view)

    fun hideSoftInput(context: Context, view: View?) = hide(context, view)

    object KeyboardHelper {
        fun hide(context: Context, view: View?) = KeyboardUtil.hide(context, view)

        fun hideKeyboard(context: Context, view: View?) = KeyboardUtil.hide(context, view)

        fun hideSoftKeyboard(context: Context, view: View?) = KeyboardUtil.hide(context, view)
    }
}
