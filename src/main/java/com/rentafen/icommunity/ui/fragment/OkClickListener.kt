/*
 * Click handler that switches a dialog's layout from the comment selection list to the
 * confirmation view.
 */
package com.rentafen.icommunity.ui.fragment

import android.view.View
import android.widget.LinearLayout
import com.rentafen.icommunity.R

//显示确认视图并隐藏评论选择
internal class OkClickListener(private val dialogView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        // Both views are looked up on every click in the dialog's own view, not in the view that
        // was clicked.
        val viewOk = dialogView.findViewById<View>(R.id.view_ok)
        viewOk.visibility = View.VISIBLE
        val layout = dialogView.findViewById<LinearLayout>(R.id.ll_select_comment)
        // GONE also frees the list's space in the layout, unlike INVISIBLE.
        layout.visibility = View.GONE
    }

}
