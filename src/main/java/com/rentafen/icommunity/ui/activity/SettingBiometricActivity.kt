/*
 * Lets the user turn biometric sign-in on or off with one switch. initView sets the switch from
 * the setting saved for the stored username. Each later toggle stores a new BiometricSetting
 * through ReservoirHelper and logs an analytics event.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.BiometricSetting
import com.rentafen.icommunity.store.ReservoirHelper
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_setting_biometric.*

/**
 * 生物识别选项
 */
class SettingBiometricActivity : BaseActivity() {
    private val TAG = "SettingBiometricActivity"

    private fun initListener() {
        switch_finger.setOnCheckedChangeListener { buttonView, isChecked ->
                val biometricSetting = BiometricSetting()
                biometricSetting.fingerOpen = isChecked
                if (CommunityApplication.getInstance().personInfo != null) {
                    biometricSetting.biometricToken = CommunityApplication.getInstance().personInfo!!.token
                    biometricSetting.biometricPhone = CommunityApplication.getInstance().personInfo!!.telphone
                    biometricSetting.biometricHeadImage = CommunityApplication.getInstance().personInfo!!.headImage
                }
                ReservoirHelper.setBiometricSettingMap(biometricSetting)
            if(isChecked){
                MobclickAgent.onEvent(this, "nj_touch_id", "on")
            }else{
                MobclickAgent.onEvent(this, "nj_touch_id", "off")
            }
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

    private fun initView() {
        switch_finger.isChecked = ReservoirHelper.getBiometricSettingMapByPhone(ReservoirHelper.getUsername()).fingerOpen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_biometric)
        setStatusBarLightMode(this)
        initToolBar()
        // initView runs before the listener is attached, so setting the switch from storage does
        // not trigger a save or an analytics event.
        initView()
        initListener()
    }
}
