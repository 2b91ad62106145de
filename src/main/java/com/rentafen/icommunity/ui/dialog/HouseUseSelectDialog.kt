/*
 * Shows a full-width bottom sheet where the user picks how a house is used, and reports the pick
 * to OnHouseUseSelectedListener as an integer code. onCreate inflates the layout before it wires
 * the three buttons, so the views exist when listeners are attached, and then positions the
 * window. Each button cancels the dialog. If no listener is set, a choice is dropped.
 */
package com.rentafen.icommunity.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.rentafen.icommunity.R

class HouseUseSelectDialog(private val activity: Activity) : Dialog(activity, R.style.ActionSheetDialogStyle) {

    /**
     * This field is public and is also written by setOnHouseUseSelectedListener, so both paths set
     * the same listener.
     */
    var mOnHouseUseSelectedListener: OnHouseUseSelectedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_house_use_select)
        initListener()
        setViewLocation()
        setCanceledOnTouchOutside(true)
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.btn_owner_occupation).setOnClickListener(View.OnClickListener {
            // Owner occupation reports 1 and lease reports 0.
            mOnHouseUseSelectedListener?.onHouseUseSelected(1)
            this.cancel()
        })
        findViewById<LinearLayout>(R.id.btn_lease).setOnClickListener(View.OnClickListener {
            mOnHouseUseSelectedListener?.onHouseUseSelected(0)
            this.cancel()
        })
        findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener(View.OnClickListener { this.cancel() })
    }

    // Places the dialog at the bottom of the screen, full width
    private fun setViewLocation() {
        val dm = DisplayMetrics()
        val windowManager : WindowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.heightPixels
        val lp = this.window!!.attributes
        lp.x = 0
        // The offset equals the display height in pixels, for example 2340 on a 1080x2340 screen.
        lp.y = height
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        onWindowAttributesChanged(lp)
    }

    fun setOnHouseUseSelectedListener(onHouseUseSelectedListener: OnHouseUseSelectedListener) {
        this.mOnHouseUseSelectedListener = onHouseUseSelectedListener
    }

    interface OnHouseUseSelectedListener {
        fun onHouseUseSelected(type: Int)
    }
}
