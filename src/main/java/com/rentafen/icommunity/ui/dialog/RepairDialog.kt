/*
 * Shows a full-width bottom sheet with two repair choices. Each choice launches a screen from the
 * hosting activity and then closes the sheet. Home repair opens WebViewActivity with a title from
 * string resources and a fixed address, and public repair opens RepairPublicActivity. onCreate
 * sets the layout before it wires the buttons, so findViewById finds them.
 */
package com.rentafen.icommunity.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.activity.RepairPublicActivity
import com.rentafen.icommunity.ui.activity.WebViewActivity

class RepairDialog(private val activity: Activity) : Dialog(activity, R.style.ActionSheetDialogStyle) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_repair)
        initListener()
        setViewLocation()
        setCanceledOnTouchOutside(true)
    }

    private fun setViewLocation() {
        val dm = DisplayMetrics()
        val windowManager : WindowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.heightPixels
        val lp = this.window!!.attributes
        lp.x = 0
        // The placement matches the other sheets: y is the display height in pixels, the width
        // fills the screen and the height wraps the content.
        lp.y = height
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        onWindowAttributesChanged(lp)
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.btn_repair_home).setOnClickListener(View.OnClickListener {

            // The extras are keyed "title" and "url", and the title is resolved from
            // R.string.repair_home at tap time.
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra(
                "title",
                activity.resources.getString(R.string.repair_home)
            )
            intent.putExtra(
                "url",
                "https://sugs.suning.com/GBbca5l2"
            )
            // The screen is launched from the activity, not the dialog context, and before cancel,
            // so the dialog closes after the new screen is requested.
            activity.startActivity(intent)
            this.cancel()
        })

        findViewById<LinearLayout>(R.id.btn_repair_public).setOnClickListener(View.OnClickListener {
            activity.startActivity(Intent(activity, RepairPublicActivity::class.java))
            this.cancel()
        })
        findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener(View.OnClickListener {
            this.cancel()
        })
    }

}
