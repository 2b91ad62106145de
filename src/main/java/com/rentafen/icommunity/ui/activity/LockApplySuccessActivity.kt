/*
 * Shows the screen that follows a successful lock application: a toolbar, a back button and two
 * hint texts built from string resources. onCreate sets the layout before the init calls because
 * each of them looks up views from it. initToolBar installs the toolbar as the action bar, and
 * both the toolbar back area and btn_back close the screen. initView builds the two texts: the
 * first has a tappable link to LockApplyHistoryActivity between two hints, and the second puts a
 * phone string between two other hints.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.server.LockServer
import kotlinx.android.synthetic.main.activity_lock_apply_success.*

class LockApplySuccessActivity : BaseActivity() {
    private val TAG = LockApplySuccessActivity::class.java.simpleName
    // Created only on first access through the lazy delegate.
    private val mLockServer: LockServer by lazy { LockServer() }
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_apply_success)
        setStatusBarLightMode(this)
        initToolBar()
        initListener()
        initView()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initListener() {
        btn_back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
    }

    private fun initToolBar(){
        // Clears the toolbar's own title so the visible heading comes only from tv_title.
        tool_bar.title = ""
        tv_title.setText(R.string.lock_management)
        fl_back.setOnClickListener {
            finish()
        }
        setSupportActionBar(tool_bar)
    }

    private fun initData(){
    }

    private fun initView() {
        //申请记录
        val tv_apply_lock_success_1_builder = SpannableStringBuilder()
        val tv_apply_history_string = resources.getString(R.string.lock_apply_history)
        val tv_apply_history_span = SpannableString(tv_apply_history_string)
        // The link covers the whole history string. SPAN_EXCLUSIVE_EXCLUSIVE keeps the suffix
        // appended later from becoming clickable.
        tv_apply_history_span.setSpan(object : ClickableSpan(){
            override fun onClick(view: View) {
                val intent: Intent = Intent(this@LockApplySuccessActivity, LockApplyHistoryActivity::class.java)
                startActivity(intent)
            }
        }, 0, tv_apply_history_string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Appending a SpannableString keeps its ClickableSpan, so the text reads hint 1, history
        // link, hint 2, and only the middle part responds to taps.
        tv_apply_lock_success_1_builder.append(resources.getString(R.string.hint_apply_lock_success_1))
        tv_apply_lock_success_1_builder.append(tv_apply_history_span)
        tv_apply_lock_success_1_builder.append(resources.getString(R.string.hint_apply_lock_success_2))
        tv_apply_lock_success_1.setText(tv_apply_lock_success_1_builder)
        // ClickableSpan only gets taps when the TextView uses LinkMovementMethod; without this
        // line the history link would render but do nothing.
        tv_apply_lock_success_1.movementMethod = LinkMovementMethod.getInstance()

        //电话
        val tv_apply_lock_success_2_builder = SpannableStringBuilder()
        val tv_apply_phone_string = "000-00000000"
        val tv_apply_phone_span = SpannableString(tv_apply_phone_string)
        tv_apply_lock_success_2_builder.append(resources.getString(R.string.hint_apply_lock_success_3))
        // This span has no ClickableSpan attached, so the number is added as plain text.
        tv_apply_lock_success_2_builder.append(tv_apply_phone_span)
        tv_apply_lock_success_2_builder.append(resources.getString(R.string.hint_apply_lock_success_4))
        tv_apply_lock_success_2.setText(tv_apply_lock_success_2_builder)
        tv_apply_lock_success_2.movementMethod = LinkMovementMethod.getInstance()

    }
}
