package com.rentafen.icommunity.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Short toasts; a null context (a detached fragment) shows nothing
 */
object ToastUtil {

    @JvmStatic
    fun show(context: Context?, message: String?) {
        context ?: return
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun show(context: Context?, @StringRes resId: Int) = show(context, context?.getString(resId))
}
