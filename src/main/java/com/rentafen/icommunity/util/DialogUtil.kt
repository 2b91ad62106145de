package com.rentafen.icommunity.util

import android.app.ProgressDialog
import android.content.Context
import androidx.annotation.StringRes

/**
 * The one wait dialog shown while a request runs; showing a new one closes the old one
 */
object DialogUtil {

    private var dialog: ProgressDialog? = null

    @JvmStatic
    fun showById(context: Context?, @StringRes resId: Int) {
        context ?: return
        dismiss()
        dialog = ProgressDialog(context).apply {
            setMessage(context.getString(resId))
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    @JvmStatic
    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
