/*
 * Lets the user write feedback and a contact, shows the live length of the feedback text, and
 * submits both through PersonalServer when the submit view is tapped. onCreate sets up the
 * toolbar, calls an empty initView, then attaches the listeners. The server callback moves back to
 * the UI thread before it touches any view, and a code of "1" closes the screen.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.server.PersonalServer
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : BaseActivity() {
    private val TAG = "FeedbackActivity"
    // Built on first access, which is the first submit tap, and initContext runs before the
    // instance is returned, so every request has this activity as its context.
    private val mPersonalServer by lazy { PersonalServer().apply { initContext(this@FeedbackActivity) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setStatusBarLightMode(this)
        initToolBar()
        initView()
        initListener()
    }

    private fun initListener() {
        tv_submit.setOnClickListener {
            // Both fields are sent exactly as typed, with no trimming or empty check here, so an
            // empty description reaches the server as an empty string.
            mPersonalServer.sendFeedbackRequest(et_feedback_describe.text.toString(), et_contact.text.toString(),
                object : PersonalServer.OnSendFeedbackListener {
                    override fun response(code: String, message: String) {
                        runOnUiThread {
                            // Only the exact string "1" counts as success; any other code shows
                            // the server's message and leaves the screen open for another try.
                            if (code == "1") {
                                ToastUtil.show(this@FeedbackActivity, "反馈发送成功")
                                finish()
                            } else ToastUtil.show(this@FeedbackActivity, message)
                        }
                    }
                })
        }

        et_feedback_describe.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Counts the whole field rather than the edited span, so pasting 5 characters into
                // a 12-character text shows 17.
                tv_current_words.setText(et_feedback_describe.text.length.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        et_feedback_describe.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // 点击EditText其他地方，隐藏键盘
                KeyboardUtil.hideKeyboard(this@FeedbackActivity, v)
            }
        }
        et_contact.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // 点击EditText其他地方，隐藏键盘
                KeyboardUtil.hideKeyboard(this@FeedbackActivity, v)
            }
        }
    }

    private fun initView() {

    }

    private fun initToolBar()
    {
        // With the toolbar title empty, only tv_title shows a heading; setSupportActionBar then
        // installs the toolbar as the action bar.
        tool_bar.setTitle("")
        tv_title.setText(R.string.feedback)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
    }

}
