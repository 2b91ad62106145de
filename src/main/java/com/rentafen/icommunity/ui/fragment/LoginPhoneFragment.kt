/*
 * Verification-code login page. The code button checks the phone number, requests a code and
 * starts a 60-second countdown on the button. The login button checks the phone and the code,
 * sends them, and on success hands the result to loginSuccess. Every server reply is posted to one
 * main-looper handler, which also drives the countdown, and onDestroy removes any pending tick.
 * The more-login dialog hides the code and face options and leads to password login or to the
 * fingerprint prompt, whose result codes onActivityResult acts on.
 */
package com.rentafen.icommunity.ui.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.biz.server.LoginServer
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.LoginFingerPromptActivity
import com.rentafen.icommunity.ui.activity.LoginPwdActivity
import com.rentafen.icommunity.ui.activity.MainActivity
import com.rentafen.icommunity.ui.dialog.LoginMoreDialog
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil

/**
 * 验证码登录（登录页第一页）；更多登录方式可转到密码登录或指纹登录
 */
class LoginPhoneFragment : Fragment() {

    private lateinit var root: View
    private val loginServer by lazy { LoginServer() }
    private val mHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Seconds left on the countdown; it is 60 whenever no countdown is running, and the first
     * label shows this value.
     */
    private var mClock = 60

    // Counts the resend button down once a second, then restores it, as on the register page
    private val mClockRunnable: Runnable by lazy {
        // Each tick decrements before showing. Starting from 60, the first tick shows 59 and a
        // later one shows 1. When mClock is 1, the next tick restores the button and resets to 60
        // instead of showing 0.
        Runnable {
            val tvCode = root.findViewById<TextView>(R.id.tv_get_verification_code)
            if (mClock == 1) {
                tvCode.setTextColor(resources.getColor(R.color.main_color))
                tvCode.text = "获取验证码"
                tvCode.isEnabled = true
                mClock = 60
            } else {
                tvCode.text = "${--mClock}秒后重新获取"
                // Re-posts itself one second later; the lazy property lets the runnable refer to
                // itself.
                mHandler.postDelayed(mClockRunnable, 1000)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_login_phone, container, false)
        initListener()
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes a pending tick so the runnable does not keep touching root after the fragment is
        // gone.
        mHandler.removeCallbacks(mClockRunnable)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 4001: the fingerprint login stored the session; 4004: the user chose password login
        when (resultCode) {
            4001 -> {
                // Only the result code is checked, so any request that returns 4001 leads here;
                // home opens and the login activity finishes.
                startActivity(Intent(activity, MainActivity::class.java))
                activity?.finish()
            }
            4004 -> openPasswordLogin()
        }
    }

    private fun openPasswordLogin() {
        // Password login replaces this screen rather than stacking on it.
        startActivity(Intent(activity, LoginPwdActivity::class.java))
        activity?.finish()
    }

    /**
     * The phone number typed, or null after a hint when it is empty or malformed
     */
    private fun phone(): String? {
        // Checked in order, empty first and then format, so each attempt shows at most one hint.
        val phone = root.findViewById<EditText>(R.id.et_phone).text.toString()
        when {
            phone == "" -> ToastUtil.show(activity, R.string.hint_phone_null)
            !ValidatorUtil.isPhone(phone) -> ToastUtil.show(activity, R.string.hint_phone_error)
            else -> return phone
        }
        return null
    }

    private fun initListener() {
        val tvCode = root.findViewById<TextView>(R.id.tv_get_verification_code)
        tvCode.setOnClickListener {
            // When phone() returns null, it has already shown a hint, so the click just stops.
            val phone = phone() ?: return@setOnClickListener
            loginServer.sendGetVerifyCodeRequest(phone, "1", object : LoginServer.OnGetVerifyCodeListener {
                override fun response(code: String, message: String) {
                    mHandler.post {
                        // Failure leaves the button enabled and the countdown unstarted, so the
                        // user can ask again at once.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(activity, message)
                        } else {
                            ToastUtil.show(activity, "验证码已发送")
                            tvCode.setTextColor(resources.getColor(R.color.normal_hint_color))
                            tvCode.text = "${mClock}秒后重新获取"
                            // Disabled while counting, so no second request can start until the
                            // runnable re-enables it.
                            tvCode.isEnabled = false
                            // The first tick comes after one second, so the label shows 60 for
                            // that first second.
                            mHandler.postDelayed(mClockRunnable, 1000)
                        }
                    }
                }
            })
        }

        root.findViewById<View>(R.id.btn_login).setOnClickListener {
            val phone = phone() ?: return@setOnClickListener
            val verifyCode = root.findViewById<EditText>(R.id.et_verification_code).text.toString()
            // Empty and malformed codes get different hints, and both stop before any request is
            // sent.
            if (verifyCode == "") {
                ToastUtil.show(activity, R.string.hint_verify_code_null)
                return@setOnClickListener
            }
            if (!ValidatorUtil.isVerifyCode(verifyCode)) {
                ToastUtil.show(activity, R.string.hint_verify_code_error)
                return@setOnClickListener
            }
            // The wait dialog is closed first thing in the reply, whichever way the reply went.
            DialogUtil.showById(activity, R.string.hint_wait)
            loginServer.sendLoginVerifyCodeRequest(phone, verifyCode, object : LoginServer.OnLoginListener {
                override fun response(code: String, message: String, personInfo: PersonInfo?) {
                    mHandler.post {
                        DialogUtil.dismiss()
                        // A success code that comes without personInfo is treated as a failure
                        // too.
                        if (code == "0" || code == "null" || personInfo == null) {
                            ToastUtil.show(activity, message)
                        } else {
                            // Skipped when the fragment has no activity by the time the reply
                            // runs.
                            activity?.let { loginSuccess(it, personInfo, phone) }
                        }
                    }
                }
            })
        }

        root.findViewById<View>(R.id.tv_more_login_function).setOnClickListener {
            // Subclassed in place so that this page decides which options show and what each one
            // does.
            object : LoginMoreDialog(requireActivity()) {
                // This page is the code login, and face login has no page
                override fun onLoginMoreShown(dialog: Dialog) {
                    dialog.findViewById<View>(R.id.btn_code_login).visibility = View.GONE
                    dialog.findViewById<View>(R.id.btn_face_id_login).visibility = View.GONE
                }

                override fun onCodeLoginClick() {
                }

                override fun onFaceLoginClick() {
                }

                override fun onPasswordLoginClick() {
                    // Leaves this page; openPasswordLogin also finishes the hosting activity.
                    openPasswordLogin()
                }

                override fun onFingerLoginClick() {
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult; the 4000 request code is not checked there.
                    startActivityForResult(Intent(activity, LoginFingerPromptActivity::class.java), 4000)
                }
            }.show()
        }
    }

    companion object {
        /**
         * Keeps the session of a login as the register page does, remembers the account (the
         * biometric settings are looked up by it) and opens the home page
         */
        fun loginSuccess(activity: Activity, info: PersonInfo, phone: String) {
            // The session is set before MainActivity starts, so the home page finds the token and
            // person already in place.
            CommunityApplication.getInstance().token = info.token
            CommunityApplication.getInstance().personInfo = info
            ReservoirHelper.setPersonInfo(info)
            // Stores the phone number as the username, so the account is the one this login used.
            ReservoirHelper.setUsername(phone)
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
        }
    }
}
