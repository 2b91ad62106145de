package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.server.LoginServer
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.SessionRedirectUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil

/**
 * A page to modify password using phone and recent verification code
 */
class ModifyPwdActivity : BaseActivity() {
    private val TAG = "ModifyPwdActivity"

    /**
     * Created on first use, so opening the page alone builds no LoginServer.
     */
    private val loginServer: LoginServer by lazy {
        LoginServer()
    }

    /**
     * Callback method for onCreate , init settings and other info
     * @param savedInstanceState: the bundle for instance init function
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // set layout file for activity
        setContentView(R.layout.activity_modify_pwd)

        setStatusBarLightMode(this)

        // init toolbar
        initToolBar()

        initListener()
    }

    /**
     * Seconds left before a new verification code can be requested; it ranges from 60 down to 1.
     */
    private var mClock = 60

    private val mHandler: Handler by lazy {
        // The no-argument Handler binds to the looper of the thread that first uses it; that first
        // use is the post from the main looper.
        Handler()
    }

    /**
     * Runnable , count down the wait time second
     */
    private val mClockRunnable:Runnable by lazy {
        object :Runnable {
            override fun run() {
                // When the countdown ends, the button is restored and mClock goes back to 60 so
                // the next request starts a fresh 60-second wait.
                if(mClock == 1) {
                    findViewById<TextView>(R.id.tv_get_verification_code).setTextColor(resources.getColor(R.color.main_color))
                    findViewById<TextView>(R.id.tv_get_verification_code).setText("获取验证码")
                    findViewById<TextView>(R.id.tv_get_verification_code).setEnabled(true)

                    mHandler.removeCallbacks(mClockRunnable)

                    mClock = 60

                    return
                }

                // Pre-decrement, so the label reads 59 down to 1 after the initial 60; the tick
                // that finds mClock at 1 resets instead of showing 0, so a full cycle lasts 60
                // seconds.
                findViewById<TextView>(R.id.tv_get_verification_code).setText("${--mClock}秒后重新获取")
                mHandler.postDelayed(mClockRunnable, 1000)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops any pending tick, so the runnable does not touch the views of a destroyed
        // activity.
        mHandler.removeCallbacks(mClockRunnable)
    }

    /**
     * to init toolbar , including set title name , back icon and back click event
     */
    private fun initToolBar() {
        // display nothing in the center of toolbar
        findViewById<Toolbar>(R.id.tool_bar).title = ""

        // set title name in the toolbar
        findViewById<TextView>(R.id.tv_title).setText(R.string.modify_password)

        // set click listener event for the left back icon
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
    }

    /**
     * to init giving listeners , including get verify code listener, confirm change password listener
     */
    private fun initListener() {
        // set listener to the get verify code button
        findViewById<TextView>(R.id.tv_get_verification_code).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // get user input phoneNum
                val phone: String = findViewById<EditText>(R.id.et_phone).text.toString()

                // validate input
                if(phone == "") {
                    // if phone is null, show hint message
                    ToastUtil.show(this@ModifyPwdActivity, R.string.hint_phone_null)
                } else if(!ValidatorUtil.isPhone(phone)) {
                    // if input is not valid, then pop up toast to show hint message
                    ToastUtil.show(this@ModifyPwdActivity, R.string.hint_phone_error)
                } else {
                    loginServer.sendGetVerifyCodeRequest(phone,"4",object :
                        LoginServer.OnGetVerifyCodeListener {
                        override fun response(code: String, message: String) {
                            // show response to the user
                            Handler (Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                     // code "0" or "null" means the request failed, show the server message
                                      if(code.equals("0") || code.equals("null")) {
                                          ToastUtil.show(this@ModifyPwdActivity, message)
                                          return
                                      }

                                    ToastUtil.show(this@ModifyPwdActivity, "验证码已发送")

                                    findViewById<TextView>(R.id.tv_get_verification_code).setTextColor(resources.getColor(R.color.normal_hint_color))
                                    findViewById<TextView>(R.id.tv_get_verification_code).setText("${mClock}秒后重新获取")
                                    // The button stays disabled until the countdown resets it, so
                                    // a second tap cannot start another chain of delayed posts on
                                    // the same runnable.
                                    findViewById<TextView>(R.id.tv_get_verification_code).setEnabled(false)

                                    // The first tick runs one second after the label shows the
                                    // full 60 seconds. A second reply (two taps before the first
                                    // answer) restarts the one tick chain.
                                    mHandler.removeCallbacks(mClockRunnable)
                                    mHandler.postDelayed(mClockRunnable, 1000)
                                }
                            })
                        }
                    })
                }
            }

        })

        // set listener to the confirm modify button
        findViewById<TextView>(R.id.tv_confirm_modify).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // get user input phoneNum
                val phone: String = findViewById<EditText>(R.id.et_phone).text.toString()

                // get user new password input
                val newPwd: String = findViewById<EditText>(R.id.et_new_pwd).text.toString()

                // get user confirm password input
                val confirmPwd: String = findViewById<EditText>(R.id.et_confirm_pwd).text.toString()

                // get user verify code input
                val verifyCode: String = findViewById<EditText>(R.id.et_verification_code).text.toString()

                // validate input
                if(phone == "") {
                    // if phone is null, show hint message
                    ToastUtil.show(this@ModifyPwdActivity, R.string.hint_phone_null)
                } else if(!ValidatorUtil.isPhone(phone)) {
                    ToastUtil.show(this@ModifyPwdActivity, R.string.hint_phone_error)
                } else if(verifyCode == "") {
                    ToastUtil.show(this@ModifyPwdActivity, R.string.hint_verify_code_null)
                } else if(!ValidatorUtil.isVerifyCode(verifyCode)) {
                    ToastUtil.show(this@ModifyPwdActivity, R.string.hint_verify_code_error)
                } else if(!ValidatorUtil.isPasswordValid(newPwd) || !ValidatorUtil.isPasswordValid(confirmPwd)) {
                    ToastUtil.show(this@ModifyPwdActivity, R.string.hint_password_length)
                } else if(newPwd != confirmPwd) {
                    ToastUtil.show(this@ModifyPwdActivity, R.string.hint_not_same)
                } else {
                    // pop up wait dialog
                    DialogUtil.showById(this@ModifyPwdActivity, R.string.hint_wait)

                    loginServer.sendUpdatePasswordRequest(phone,newPwd,confirmPwd,verifyCode,object : LoginServer.OnUpdatePasswordListener {
                        override fun response(code: String, message: String) {
                            // show response to the user
                            Handler (Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    // cancel dialog box
                                    DialogUtil.dismiss()

                                    // The same failure rule as the verification code request: "0"
                                    // or "null" shows the server message, and any other code
                                    // counts as success.
                                    if(code.equals("0") || code.equals("null")) {
                                        ToastUtil.show(this@ModifyPwdActivity, message)
                                    } else {
                                        // After a successful change the user is sent back to the
                                        // login page.
                                        ToastUtil.show(this@ModifyPwdActivity, R.string.hint_modify_pwd_success)

                                        // 重新登录
                                        SessionRedirectUtil.redirectToLogin(this@ModifyPwdActivity, 3002)
                                    }
                                }
                            })
                        }
                    })
                }
            }

        })


        // Each input field hides the soft keyboard when it loses focus.
        findViewById<EditText>(R.id.et_phone).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // hide keyboard
                KeyboardUtil.hideKeyboard(this, v)
            }
        }

        findViewById<EditText>(R.id.et_new_pwd).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // hide keyboard
                KeyboardUtil.hideKeyboard(this, v)
            }
        }

        findViewById<EditText>(R.id.et_confirm_pwd).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // hide keyboard
                KeyboardUtil.hideKeyboard(this, v)
            }
        }

        findViewById<EditText>(R.id.et_verification_code).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // hide keyboard
                KeyboardUtil.hideKeyboard(this, v)
            }
        }
    }

}
