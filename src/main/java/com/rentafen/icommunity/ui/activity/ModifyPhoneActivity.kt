/*
 * Lets the user change the account's phone number: they enter the old and new numbers, ask for a
 * verification code sent to the new number, then submit all three values. Input is checked locally
 * with ValidatorUtil before any LoginServer request is sent. Server replies arrive through
 * listener callbacks and are re-posted to the main looper before any view is touched. A 60-second
 * countdown on the get-code button is driven by one Runnable that re-posts itself each second on a
 * shared handler, and onDestroy cancels it.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.server.LoginServer
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.SessionRedirectUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil
import kotlinx.android.synthetic.main.activity_modify_phone.*

class ModifyPhoneActivity : BaseActivity() {

    private val tag = "ModifyPhoneActivity"
    private val loginServer by lazy { LoginServer() }
    // Seconds left in the countdown; set back to 60 when the chain ends, so the next successful
    // send starts from the full value.
    private var clockSeconds = 60//倒计时
    private val handler by lazy { Handler() }
    // Each run either counts down and re-posts itself one second later, or, once the count reaches
    // 1, re-enables the button and stops. Starting at 60, the label goes 60, 59 … 1 over 59 ticks,
    // and the 60th tick restores "获取验证码".
    private val clockRunnable by lazy {
        object : Runnable {
            override fun run() {
                if (clockSeconds == 1) {
                    tv_get_verification_code.setTextColor(resources.getColor(R.color.main_color))
                    tv_get_verification_code.text = "获取验证码"
                    tv_get_verification_code.isEnabled = true
                    handler.removeCallbacks(this)
                    clockSeconds = 60
                } else {
                    tv_get_verification_code.text = "${--clockSeconds}秒后重新获取"
                    handler.postDelayed(this, 1000)
                }
            }
        }
    }

    private fun initToolBar() {
        tool_bar.title = ""
        tv_title.setText(R.string.modify_phone)
        fl_back.setOnClickListener {
            finish()
        }
        setSupportActionBar(tool_bar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_phone)
        setStatusBarLightMode(this)
        initToolBar()
        initListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending tick, so the runnable does not update views of a destroyed activity.
        handler.removeCallbacks(clockRunnable)
    }

    private fun initListeners() {
        //获取验证码
        tv_get_verification_code.setOnClickListener {
            val oldPhone = et_old_phone.text.toString()
            val newPhone = et_new_phone.text.toString()
            // Both numbers must pass, even though only the new number goes into the code request.
            if (ValidatorUtil.isPhone(oldPhone) && ValidatorUtil.isPhone(newPhone)) {
                loginServer.sendGetVerifyCodeRequest(newPhone, "3", object : LoginServer.OnGetVerifyCodeListener {
                    override fun response(code: String, message: String) {
                        // The listener's thread is not assumed to be the main thread, so all view
                        // work is posted to the main looper.
                        Handler(Looper.getMainLooper()).post {
                            // A code of "0", or the literal string "null", counts as failure and
                            // shows the server's message; any other code counts as success.
                            if (code == "0" || code == "null") {
                                ToastUtil.show(this@ModifyPhoneActivity, message)
                            } else {
                                ToastUtil.show(this@ModifyPhoneActivity, "验证码已发送")
                                tv_get_verification_code.setTextColor(resources.getColor(R.color.normal_hint_color))
                                tv_get_verification_code.text = "${clockSeconds}秒后重新获取"
                                // Disabling the button blocks further requests until the countdown
                                // re-enables it.
                                tv_get_verification_code.isEnabled = false
                                // A second reply (two taps before the first answer) restarts the one tick chain.
                                handler.removeCallbacks(clockRunnable)
                                handler.postDelayed(clockRunnable, 1000)
                            }
                        }
                    }
                })
            } else {
                ToastUtil.show(this, R.string.hint_phone_error)
            }
        }

        //确认修改
        tv_confirm_modify.setOnClickListener {
            val oldPhone = et_old_phone.text.toString()
            val newPhone = et_new_phone.text.toString()
            val verificationCode = et_verification_code.text.toString()
            if (ValidatorUtil.isPhone(oldPhone) && ValidatorUtil.isPhone(newPhone)) {
                // An empty code gets its own message before the format check runs.
                if (verificationCode == "") {
                    ToastUtil.show(this, R.string.hint_verify_code_null)
                } else if (!ValidatorUtil.isVerifyCode(verificationCode)) {
                    ToastUtil.show(this, R.string.hint_verify_code_error)
                } else {
                    // The wait dialog stays up until the reply callback dismisses it, whatever the
                    // outcome.
                    DialogUtil.showById(this, R.string.hint_wait)
                    loginServer.sendUpdateTelPhoneRequest(oldPhone, newPhone, verificationCode, object : LoginServer.OnUpdateTelPhoneListener {
                        override fun response(code: String, message: String) {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                DialogUtil.dismiss()
                                if (code == "0" || code == "null") {
                                    ToastUtil.show(this@ModifyPhoneActivity, message)
                                } else {
                                    ToastUtil.show(this@ModifyPhoneActivity, R.string.hint_modify_phone_success)
                                    // After a successful change, the user is sent to the login
                                    // screen through SessionRedirectUtil.
                                    SessionRedirectUtil.redirectToLogin(this@ModifyPhoneActivity, 3001)
                                }
                            }
                        }
                    })
                }
            } else {
                ToastUtil.show(this, R.string.hint_phone_error)
            }
        }

        // This listener and the two below it hide the soft keyboard when their field loses focus.
        et_old_phone.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    KeyboardUtil.hideKeyboard(this@ModifyPhoneActivity, v)
                }
            }
        }

        et_new_phone.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    KeyboardUtil.hideKeyboard(this@ModifyPhoneActivity, v)
                }
            }
        }

        et_verification_code.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    KeyboardUtil.hideKeyboard(this@ModifyPhoneActivity, v)
                }
            }
        }
    }
}
