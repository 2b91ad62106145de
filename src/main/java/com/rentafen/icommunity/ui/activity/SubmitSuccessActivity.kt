/*
 * Confirms a submission and offers two exits: adding another house or going back to the previous
 * screen.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import com.rentafen.icommunity.R
import kotlinx.android.synthetic.main.activity_submit_success.*

/**
 * 提交成功页面
 */
class SubmitSuccessActivity : BaseActivity() {
    private val TAG = "SubmitSuccessActivity"

    private fun initListener() {
        tv_continue_bound.setOnClickListener {
            startActivity(Intent(this, MyHouseAddActivity::class.java))
            // Finishing here removes this page from the back stack, so pressing back on the add
            // screen does not come back to the confirmation.
            finish()
        }
        tv_return_my_house.setOnClickListener {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_success)
        setStatusBarLightMode(this)
        initListener()
    }
}
