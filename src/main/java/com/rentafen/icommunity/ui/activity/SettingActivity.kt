/*
 * Shows the system settings screen, with rows leading to security settings and biometric settings.
 * onCreate inflates the layout, sets up the toolbar, hides the biometric row when the device check
 * fails, and only then wires the row clicks.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.rentafen.icommunity.R
import com.rentafen.icommunity.util.BiometricChecker
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity() {
    private val TAG = "SettingActivity"


    private fun initListener() {
        ll_security_setting.setOnClickListener {
            startActivity(Intent(this,SecuritySettingActivity::class.java))
        }
        ll_biometric_setting.setOnClickListener {
            startActivity(Intent(this,SettingBiometricActivity::class.java))
        }
    }

    private fun initToolBar() {
        tool_bar.setTitle("")
        tv_title.setText(R.string.system_setting)
        fl_back.setOnClickListener {
            finish()
        }
        setSupportActionBar(tool_bar)
    }

    private fun initView(){
        val biometricChecker = BiometricChecker(this)
        // GONE, unlike INVISIBLE, takes the row out of the layout, so it leaves no empty gap and
        // cannot be tapped.
        if(!biometricChecker.isAvailable()){
            ll_biometric_setting.visibility = View.GONE
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setStatusBarLightMode(this)
        initToolBar()
        initView()
        initListener()
    }
}
