/*
 * Click handler that closes the AlertDialog it was given, whichever view was tapped.
 */
package com.rentafen.icommunity.ui.fragment

import android.view.View
import androidx.appcompat.app.AlertDialog

//处理关闭操作
internal class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }

}
