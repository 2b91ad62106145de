package com.rentafen.icommunity.ui.activity

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.biz.server.LoginServer
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.dialog.LoginMoreDialog
import com.rentafen.icommunity.util.ActivityHelper
import com.rentafen.icommunity.util.BiometricChecker
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import com.umeng.analytics.MobclickAgent

/**
 * Biometric login prompt screen
 *
 * Responsibilities:
 *  1. Initializes the UI with the biometric user's info.
 *  2. Triggers the system BiometricPrompt automatically.
 *  3. Handles the biometric success callback and authenticates the selected account.
 *  4. Provides "More Login Methods" entry to fall back to password or OTP login.
 */
class LoginFingerPromptActivity : BaseActivity() {

    private val TAG = "LoginFingerPromptActivity"
    private val loginServer by lazy { LoginServer() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fresco.initialize(this)
        setContentView(R.layout.activity_finger_prompt)

        setSwipeBack(this)
        initView()
        initListener()

        // Report opening the biometric prompt page
        MobclickAgent.onEvent(this, "nj_touch_id_login")

        // Delay 500ms before launching the biometric prompt
        Handler(Looper.getMainLooper()).postDelayed({
            startFinger()
        }, 500)
    }

    /**
     * Initializes UI components with cached biometric account data
     */
    private fun initView() {
        // Load avatar from cache
        if (ReservoirHelper.getBiometricSettingMapByPhone(ReservoirHelper.getUsername()).biometricHeadImage != "") {
            val iv_fresco: SimpleDraweeView = findViewById(R.id.iv_fresco)
            iv_fresco.setImageURI(ReservoirHelper.getBiometricSettingMapByPhone(ReservoirHelper.getUsername()).biometricHeadImage)
        }
        // Mask the middle digits of the phone number
        val tv_phone: TextView = findViewById(R.id.tv_phone)
        tv_phone.text =
            rebuildPhone(ReservoirHelper.getBiometricSettingMapByPhone(ReservoirHelper.getUsername()).biometricPhone)
    }

    /**
     * Registers button listeners and other UI interactions
     */
    private fun initListener() {
        // Biometric login button
        findViewById<LinearLayout>(R.id.ll_finger_login).setOnClickListener { startFinger() }

        // "More Login Methods" button
        findViewById<TextView>(R.id.tv_more_login_function).setOnClickListener {
            object : LoginMoreDialog(this) {
                override fun onCodeLoginClick() {
                    // Finish current biometric page
                    setResult(4003)
                    finish()
                }

                override fun onPasswordLoginClick() {
                    // Finish current biometric page
                    setResult(4004)
                    finish()
                }

                override fun onFaceLoginClick() {
                    finish()
                }

                override fun onFingerLoginClick() {
                }

                override fun onLoginMoreShown(dialog: Dialog) {
                    dialog.findViewById<View>(R.id.btn_finger_id_login).visibility = View.GONE
                }

            }.show()
        }
    }

    /**
     * Launches the system BiometricPrompt
     */
    private fun startFinger() {
        // Device-specific compatibility logic
        val biometricChecker = BiometricChecker(this)
        when {
            // Android 9+ BiometricPrompt
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                biometricChecker.checkBiometricPrompt()
            }
            // Android 6.0 - 9.0 FingerprintManager
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> {
                biometricChecker.checkFingerprintManager()
            }
            else -> {
                // No biometric support
            }
        }
        // Initialize callback and listener
        biometricChecker.startListening(object : BiometricChecker.FingerprintCallback {
            override fun onResult(isAuthenticated: Boolean) {
                if (isAuthenticated) {
                    // If biometric succeeds, trigger online biometric login API
                    DialogUtil.showById(this@LoginFingerPromptActivity, R.string.hint_wait)

                    loginServer.sendLoginByBiometricRequest(object : LoginServer.OnLoginListener {
                        override fun response(
                            code: String,
                            message: String,
                            info: PersonInfo?,
                        ) {
                            // Switch to main thread to handle the response
                            Handler(Looper.getMainLooper()).post {
                                DialogUtil.dismiss()
                                // Check server response code string, login failed
                                if (code == "0" || code == "null") {
                                    ToastUtil.show(this@LoginFingerPromptActivity, message)
                                    return@post
                                }

                                MobclickAgent.onEvent(
                                    this@LoginFingerPromptActivity,
                                    "nj_touch_id_login",
                                    "success"
                                )

                                // Clear activity stack
                                ActivityHelper.clearActivityStack(this@LoginFingerPromptActivity)
                                // Update in-memory and persisted state
                                CommunityApplication.getInstance().setToken(info!!.token)
                                CommunityApplication.getInstance().setPersonInfo(info)
                                ReservoirHelper.setPersonInfo(info)
                                ReservoirHelper.getBiometricSettingMapByPhone(ReservoirHelper.getUsername())
                                    .let {
                                        it.biometricToken = info.token
                                        it.biometricPhone = info.telphone
                                        it.biometricHeadImage = info.headImage
                                        ReservoirHelper.setBiometricSettingMap(it)
                                    }
                                setResult(4001)
                                finish()
                            }
                        }
                    })
                }
            }
        })
    }

    /**
     * Masks the phone number by replacing the four digits starting at index 3 with asterisks
     */
    private fun rebuildPhone(phone: String): String {
        return phone.replaceRange(3, 7, "****")
    }
}
