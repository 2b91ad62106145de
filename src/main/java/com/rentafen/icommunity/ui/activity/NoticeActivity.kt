/*
 * Shows one notice passed in through the launching Intent. The Notice is read in onCreate before
 * the toolbar and the text views are filled, because both of them read it.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle

import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Notice

import kotlinx.android.synthetic.main.activity_notice.*

class NoticeActivity : BaseActivity() {
    private lateinit var notice: Notice
    private val tag = "NoticeActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        setStatusBarLightMode(this)
        // The cast throws if the "notice" extra is missing or is not a Notice.
        notice = intent.getSerializableExtra("notice") as Notice
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        tool_bar.title = ""
        // A messageType of exactly "2" gets the closing title; any other value, null included,
        // gets the property title.
        if (notice.messageType=="2"){
            tv_title.setText(R.string.closing_notice)
        }else{
            tv_title.setText(R.string.property_notice)
        }
        fl_back.setOnClickListener {
            finish()
        }
        setSupportActionBar(tool_bar)
    }

    private fun initView() {
        tv_notice_title.text = notice.messageTitle
        tv_date.text = notice.updateTime
        tv_context.text = notice.messageContent
    }
}
