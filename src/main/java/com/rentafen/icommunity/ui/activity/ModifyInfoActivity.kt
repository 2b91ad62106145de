/*
 * Shows the personal-info screen, which has entries for editing the nickname and the avatar. The
 * avatar URL comes from the launching intent's "url" extra and is passed to
 * BrowseAvatarPhotoActivity for a result. When that activity returns the matching codes, the
 * "newurl" extra replaces it, so the next avatar tap opens the updated URL.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle

import com.rentafen.icommunity.R
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_modify_info.*

class ModifyInfoActivity : BaseActivity() {

    private val tag = "ModifyInfoActivity"
    // Assigned in initData during onCreate, before any click listener can read it.
    private lateinit var headUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_info)
        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initListener()
    }



    private fun initToolBar() {

        tool_bar.title = ""
        tv_title.setText(R.string.personal_info)
        fl_back.setOnClickListener {
            finish()
        }
        // 设置为actionbar
        this.setSupportActionBar(tool_bar)
    }

    private fun initData() {
        // The launching intent is expected to carry the "url" extra.
        headUrl = intent.getStringExtra("url")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1021 matches the request code used in browseAvatar. Any other codes, or null data, keep
        // the previous URL.
        if (requestCode == 1021 && resultCode == 1020) {
            if (data != null) {
                headUrl = data.getStringExtra("newurl")
            }
        }
    }

    private fun browseAvatar(url: String) {
        var intent = Intent(this, BrowseAvatarPhotoActivity::class.java)
        intent.putExtra("url", url)
        // The result comes back through onActivityResult under request code 1021.
        startActivityForResult(intent, (1021))
    }

    private fun initListener() {
        ll_modify_nickname.setOnClickListener {
            MobclickAgent.onEvent(this, "nj_update_nick_name")
            startActivity(Intent(this, ModifyNickNameActivity::class.java))
        }

        ll_modify_head.setOnClickListener {
            MobclickAgent.onEvent(this, "nj_update_avatar")
            browseAvatar(headUrl)
        }

    }
}
