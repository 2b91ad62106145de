/*
 * Screen where the user changes their nickname. onCreate sets up the toolbar, gives PersonalServer
 * its context and wires the listeners. Tapping the finish button sends the typed nickname through
 * PersonalServer and shows a wait dialog. The reply is handled on the main thread: on success the
 * nickname in the application's cached PersonInfo is updated, saved through ReservoirHelper, and
 * the screen closes; on failure the server message is shown and the screen stays open.
 */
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
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.biz.server.PersonalServer
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil

/**
 * 修改昵称页面
 */
class ModifyNickNameActivity : BaseActivity() {

    private val TAG = "ModifyNickNameActivity"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_nickname)
        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initView()
        initListener()

    }

    /**
     * Created on first use; initView calls initContext on it before any click can send a request.
     */
    private val mPersonalServer: PersonalServer by lazy { PersonalServer() }

    private fun initData() {

    }

    private fun initView() {
        mPersonalServer.initContext(this)
    }

    private fun initListener() {
        findViewById<FrameLayout>(R.id.fl_finish).setOnClickListener {
            val nickname = findViewById<EditText>(R.id.et_nickname).text.toString()

            // Only an exactly empty string is rejected, so a nickname of spaces is still sent.
            if (nickname == "") {
                ToastUtil.show(this, R.string.hint_nickname_null)
            } else {
                DialogUtil.showById(this, R.string.hint_wait)
                mPersonalServer.sendUpdateNickNameRequest(
                    findViewById<EditText>(R.id.et_nickname).text.toString(),
                    object : PersonalServer.OnUpdateNickNameListener {
                        override fun response(code: String, message: String, personInfo: PersonInfo) {
                            // Posting to the main looper keeps the dialog, toast and finish on the
                            // UI thread, whatever thread the server calls back on.
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                DialogUtil.dismiss()
                                // A code of "0" or the text "null" counts as failure, so the
                                // message is shown and the user can retry.
                                if (code == "0" || code == "null") {
                                    ToastUtil.show(this@ModifyNickNameActivity, message)
                                } else {
                                    // The cached profile is changed in place and then persisted,
                                    // so other screens reading it see the new nickname.
                                    CommunityApplication.getInstance().personInfo?.nickName = personInfo.nickName
                                    ReservoirHelper.setPersonInfo(CommunityApplication.getInstance().personInfo!!)
                                    finish()
                                }
                            }

                        }
                    }
                )
            }
        }

        // Hides the soft keyboard once the field loses focus.
        findViewById<EditText>(R.id.et_nickname).onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    KeyboardUtil.hideKeyboard(this, view)
                }
            }
    }

    private fun initToolBar() {

        // Clears the toolbar's own title so the heading comes only from tv_title.
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.modify_nickname)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))
    }
}
