/*
 * Shows the confirmation screen after a public repair request is submitted. onCreate sets the
 * layout and a light status bar, then initListener makes the back button close the screen without
 * opening anything else.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import com.rentafen.icommunity.R
import kotlinx.android.synthetic.main.activity_repair_public_success.*

class RepairPublicSuccessActivity : BaseActivity() {
    private val TAG = "RepairPublicSuccessActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_public_success)
        setStatusBarLightMode(this)

        initListener()
    }

    private fun initListener() {
        btn_back.setOnClickListener() {
            finish()
        }
    }

    private fun initToolBar() {
        tool_bar.title = ""
        tv_title.setText(R.string.real_identity)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
    }
}
