/*
 * Drives a phone-number registration screen. It checks the input, asks the server to text a
 * verification code, then submits the registration; on success it stores the session and opens the
 * main screen. All click handling is wired in initListener, which onCreateView calls right after
 * inflating root, because every listener finds its views through root. LoginServer replies are
 * reposted to the main looper before they touch views or show toasts. The field mClock and
 * mHandler drive a resend countdown: a successful code request starts it, and registration success
 * and onDestroy cancel it.
 */
package com.rentafen.icommunity.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.biz.server.LoginServer
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.MainActivity
import com.rentafen.icommunity.ui.activity.WebViewActivity
import com.rentafen.icommunity.ui.view.ClearableEditText
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil
import com.umeng.analytics.MobclickAgent

class RegistFragment : Fragment() {

    private val TAG: String = "RegistFragment"

    private lateinit var root: View

    /**
     * Created lazily on first use. Every access in this class is on the main thread, so the
     * no-argument constructor binds it to the main looper and the countdown ticks run there.
     */
    private val mHandler: Handler by lazy { Handler() }

    /**
     * Seconds left before the code can be resent. It starts at 60 and is put back to 60 when the
     * countdown finishes.
     */
    private var mClock = 60

    // Counts the resend button down once a second, then restores it
    private val mClockRunnable: Runnable by lazy{
        Runnable {
            // Trace from a fresh start: the label first shows 60. Each tick pre-decrements the
            // counter, so the label reads 59, 58 and so on down to 1. The tick after that sees 1
            // and restores the button, about 60 seconds after the code was sent.
            if (mClock == 1) {
                root.findViewById<TextView>(R.id.tv_get_verification_code).setTextColor(resources.getColor(R.color.main_color))
                root.findViewById<TextView>(R.id.tv_get_verification_code).text = "获取验证码"
                root.findViewById<TextView>(R.id.tv_get_verification_code).isEnabled = true
                // Drops any tick still queued, so the countdown stops here until a new code
                // request posts it again.
                mHandler.removeCallbacks(mClockRunnable)
                mClock = 60
            } else {
                root.findViewById<TextView>(R.id.tv_get_verification_code).text = "${(--mClock).toString()}秒后重新获取"
                mHandler.postDelayed(mClockRunnable, 1000)
            }
        }
    }

    /**
     * One LoginServer per fragment, shared by the code request and the registration request.
     */
    private val loginServer: LoginServer by lazy{
        LoginServer()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_regist, container, false)
        initListener()
        return root
    }

    /**
     * Removes a queued countdown tick so it cannot run against root after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacks(mClockRunnable)
    }

    /**
     * Sends the "nj_register" analytics event with no label each time the host marks this page
     * visible. The success path later sends the same event id with the label "success".
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            MobclickAgent.onEvent(activity, "nj_register")
        }
    }

    private fun initListener() {
        root.findViewById<TextView>(R.id.tv_get_verification_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The number is read when the button is clicked, so edits made after an earlier
                // request are picked up.
                var phoneNumber = root.findViewById<ClearableEditText>(R.id.et_phone).text.toString()
                if ("" == phoneNumber) {
                    ToastUtil.show(activity, R.string.hint_phone_null)
                    return
                }
                if (!ValidatorUtil.isPhone(phoneNumber)) {
                    ToastUtil.show(context, R.string.hint_phone_error)
                    return
                }

                loginServer.sendGetVerifyCodeRequest(
                        phoneNumber,
                        "0",
                        object : LoginServer.OnGetVerifyCodeListener {
                            override fun response(code: String, message: String) {
                                // Posts to the main looper so the views and toasts below are only
                                // touched on the UI thread, whatever thread LoginServer calls back
                                // on.
                                val handler = Handler(Looper.getMainLooper())
                                handler.post(object : Runnable {
                                    override fun run() {
                                        // Any code other than "0" or the literal string "null"
                                        // counts as success. For example, "1" starts the
                                        // countdown, while "0" shows the server's message instead.
                                        if (code != "0" && code != "null") {
                                            ToastUtil.show(activity, "验证码已发送")
                                            root.findViewById<TextView>(R.id.tv_get_verification_code).setTextColor(resources.getColor(R.color.normal_hint_color))
                                            root.findViewById<TextView>(R.id.tv_get_verification_code).text = "$mClock" + "秒后重新获取"
                                            // Disabling the button blocks repeat requests while
                                            // the countdown runs. The tick at mClock == 1 enables
                                            // it again.
                                            root.findViewById<TextView>(R.id.tv_get_verification_code).isEnabled = false
                                            mHandler.postDelayed(mClockRunnable, 1000)
                                        } else {
                                            ToastUtil.show(context, message)
                                        }
                                    }
                                })
                            }
                        }
                )
            }
        })

        root.findViewById<View>(R.id.view_regist).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                var phoneNumber = root.findViewById<ClearableEditText>(R.id.et_phone).text.toString()
                val verifyCode = root.findViewById<EditText>(R.id.et_verification_code).text.toString()

                if ("" == phoneNumber) {
                    ToastUtil.show(activity, R.string.hint_phone_null)
                    return
                }
                if (!ValidatorUtil.isPhone(phoneNumber)) {
                    ToastUtil.show(context, R.string.hint_phone_error)
                    return
                }
                if ("" == verifyCode) {
                    ToastUtil.show(activity, R.string.hint_verify_code_null)
                    return
                }
                if (!ValidatorUtil.isVerifyCode(verifyCode)) {
                    ToastUtil.show(context, R.string.hint_verify_code_error)
                    return
                }

                // requireView() returns the same view as root, since onCreateView returned root.
                // The agreement box is checked only after the phone and code pass, so field errors
                // are reported first.
                var policy = requireView().findViewById<CheckBox>(R.id.cb_policy)
                if (!policy.isChecked){
                    ToastUtil.show(activity, R.string.hint_not_agree)
                    return
                }

                // This wait dialog is dismissed at the start of the reply handler in both the
                // success and the failure branch.
                DialogUtil.showById(activity, R.string.hint_wait)

                loginServer.sendRegistRequest(
                        phoneNumber,
                        verifyCode,
                        object : LoginServer.OnRegistListener {
                            override fun response(code: String, message: String, info: PersonInfo?) {
                                val handler = Handler(Looper.getMainLooper())
                                handler.post(object : Runnable {
                                    override fun run() {
                                        DialogUtil.dismiss()
                                        if (code != "0" && code != "null") {
                                            // Hides the form and shows the success panel in its
                                            // place while the delayed navigation below waits.
                                            root.findViewById<LinearLayout>(R.id.ll_regist).visibility = (View.GONE)
                                            root.findViewById<View>(R.id.include_regist_success).visibility = (View.VISIBLE)
                                            // The 3000 ms delay keeps the success panel on screen
                                            // before the session is saved and the main screen
                                            // opens.
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                MobclickAgent.onEvent(activity, "nj_register", "success")
                                                // On a success code, info and its token must be
                                                // non-null; otherwise the !! operators throw inside
                                                // this delayed runnable.
                                                CommunityApplication.getInstance().token = (info!!.token!!)
                                                CommunityApplication.getInstance().personInfo = (info!!)
                                                // Persists the profile and uses the phone number as
                                                // the stored username. Both the in-memory and the
                                                // stored session are set before navigating.
                                                ReservoirHelper.setPersonInfo(info!!)
                                                ReservoirHelper.setUsername(phoneNumber)

                                                mHandler.removeCallbacks(mClockRunnable)

                                                // Skipped once the screen was left within the 3
                                                // seconds; the session is stored either way.
                                                activity?.startActivity(Intent(activity, MainActivity::class.java))
                                                activity?.finish()
                                            }, 3000)

                                            // Stops the resend countdown as soon as registration
                                            // succeeds, instead of waiting for the delayed block.
                                            mHandler.removeCallbacks(mClockRunnable)

                                        } else {
                                            // Failure shows the server's message and leaves the
                                            // form visible so the user can retry.
                                            ToastUtil.show(activity, message)
                                        }
                                    }
                                })
                            }
                        }
                )
            }
        })

        // Opens WebViewActivity for the agreement, passing its title and address as the "title"
        // and "url" extras. The privacy-policy handler below uses the same two extras.
        root.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", resources.getString(R.string.user_agreement))
            intent.putExtra("url", ApiUrls.userAgreementUrl)
            startActivity(intent)
        }
        root.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", resources.getString(R.string.privacy_policy))
            intent.putExtra("url", ApiUrls.privacyPolicyUrl)
            startActivity(intent)
        }

        // Hides the soft keyboard when the phone field loses focus. The verification-code field
        // below does the same.
        root.findViewById<ClearableEditText>(R.id.et_phone).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                KeyboardUtil.hideKeyboard(context!!, v)
            }
        }

        root.findViewById<EditText>(R.id.et_verification_code).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                KeyboardUtil.hideKeyboard(context!!, v)
            }
        }
    }
}
