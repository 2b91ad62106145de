/*
 * Offers three kinds of repair and sends each tap to its own screen. onCreate sets up the toolbar,
 * whose back area closes the screen, and then initListener binds the three rows. Home repair opens
 * WebViewActivity with its title and a fixed web address in the "title" and "url" extras. Lock
 * repair and public repair start RepairLockActivity and RepairPublicActivity with no extras.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import com.rentafen.icommunity.R
import kotlinx.android.synthetic.main.activity_repair_selector.*

class RepairSelectorActivity : BaseActivity() {
    private val TAG = "QuestionDetailActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_selector)
        setStatusBarLightMode(this)

        initToolBar()
        initView()
        initListener()
    }

    private fun initView() {

    }

    private fun initListener() {
        ll_repair_home.setOnClickListener() {
            val intent = Intent(this@RepairSelectorActivity, WebViewActivity::class.java)
            intent.putExtra("title", resources.getString(R.string.repair_home))
            intent.putExtra("url", "https://sugs.suning.com/GBbca5l2")
            startActivity(intent)
        }

        ll_repair_lock.setOnClickListener() {
            startActivity(Intent(this@RepairSelectorActivity, RepairLockActivity::class.java))
        }

        ll_repair_public.setOnClickListener() {
            startActivity(Intent(this@RepairSelectorActivity, RepairPublicActivity::class.java))
        }
    }

    private fun initToolBar() {
        // The toolbar's own title is blanked so that only tv_title shows the heading.
        tool_bar.title = ""
        tv_title.setText(R.string.repair)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
    }
}
