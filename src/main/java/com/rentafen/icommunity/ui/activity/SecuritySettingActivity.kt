/*
 * Shows the security settings screen, whose two rows each log an analytics event and then open the
 * phone-number or password change screen. onCreate must inflate the layout before the toolbar and
 * listener setup, because both reach their views through the synthetic layout properties.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import com.rentafen.icommunity.R
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_security_setting.*

class SecuritySettingActivity : BaseActivity() {
    private val TAG = "SettingActivity"

    private fun initListener() {
        ll_modify_phone.setOnClickListener {
            MobclickAgent.onEvent(this, "nj_update_mobile")
            startActivity(Intent(this,ModifyPhoneActivity::class.java))
        }
        ll_modify_pwd.setOnClickListener {
            MobclickAgent.onEvent(this, "nj_update_password")
            startActivity(Intent(this,ModifyPwdActivity::class.java))
        }
    }

    private fun initToolBar() {
        // Clears the toolbar's own title so that only the text set in tv_title is shown.
        tool_bar.setTitle("")
        tv_title.setText(R.string.security_setting)
        fl_back.setOnClickListener {
            finish()
        }
        setSupportActionBar(tool_bar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_setting)
        setStatusBarLightMode(this)
        initToolBar()
        initListener()
    }
}
