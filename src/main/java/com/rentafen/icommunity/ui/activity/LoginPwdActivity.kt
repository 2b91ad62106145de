/*
 * Password login screen. It checks the phone and password locally, sends them through LoginServer,
 * and handles the reply on the UI thread. On a reply it dismisses the wait dialog, then either
 * toasts the server message or passes the user info and typed phone to
 * LoginPhoneFragment.loginSuccess. Other links open registration or switch to LoginActivity. The
 * keyboard hides when either field loses focus.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.biz.server.LoginServer
import com.rentafen.icommunity.ui.fragment.LoginPhoneFragment
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil

/**
 * Password login screen
 *
 * Responsibilities:
 *  1. User inputs phone and password.
 *  2. Provides navigation to registration and other login methods.
 */
class LoginPwdActivity : BaseActivity() {

    private val TAG = "LoginPwdActivity"
    /**
     * Built lazily on first use and kept for the life of the activity, so repeated login taps
     * reuse one LoginServer.
     */
    private val loginServer by lazy { LoginServer() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fresco.initialize(this)
        setContentView(R.layout.activity_login_pwd)

        initToolBar()
        initListener()
    }

    private fun initListener() {
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            val phone = findViewById<EditText>(R.id.et_phone).text.toString()
            val password = findViewById<EditText>(R.id.et_password).text.toString()
            // The phone is checked first, so if both fields are invalid only the phone error is
            // shown and no request is sent.
            if (!isMobileNumber(phone)) {
                ToastUtil.show(this, R.string.hint_phone_error)
                return@setOnClickListener
            }

            if (!isPassword(password)) {
                ToastUtil.show(this, "密码输入格式有误")
                return@setOnClickListener
            }

            DialogUtil.showById(this, R.string.hint_wait)
            loginServer.sendLoginPasswordRequest(phone, password, object : LoginServer.OnLoginListener {
                override fun response(code: String, message: String, personInfo: PersonInfo?) {
                    // runOnUiThread lets the reply dismiss the dialog and show toasts whatever
                    // thread LoginServer calls back on.
                    runOnUiThread {
                        DialogUtil.dismiss()
                        // A reply counts as failed on code "0", the literal string "null", or
                        // missing person info. For example, code "1" with info is treated as
                        // success.
                        if (code == "0" || code == "null" || personInfo == null) {
                            ToastUtil.show(this@LoginPwdActivity, message)
                        } else {
                            LoginPhoneFragment.loginSuccess(this@LoginPwdActivity, personInfo, phone)
                        }
                    }
                }
            })
        }

        findViewById<TextView>(R.id.tv_registe).setOnClickListener {
            startActivity(Intent(this@LoginPwdActivity, RegistActivity::class.java))
        }

        findViewById<TextView>(R.id.tv_change_login_fun).setOnClickListener {
            // Finishing here keeps Back from returning to this screen after switching login
            // method.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        findViewById<EditText>(R.id.et_password).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) KeyboardUtil.hideKeyboard(this, v)
        }

        findViewById<EditText>(R.id.et_phone).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) KeyboardUtil.hideKeyboard(this, v)
        }
    }

    private fun initToolBar() {
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).text = "登录"
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    private fun isPassword(password: String): Boolean {
        // Only length is checked: "12345" fails and "123456" passes, with no rule on which
        // characters are used.
        return password.length >= 6
    }

    private fun isMobileNumber(mobiles: String): Boolean {
        // Requires exactly eleven digits: "12345678901" passes, while "+1234567890" or ten digits
        // fail.
        val regex = "^\\d{11}$"
        return !TextUtils.isEmpty(mobiles) && mobiles.matches(Regex(regex))
    }
}
