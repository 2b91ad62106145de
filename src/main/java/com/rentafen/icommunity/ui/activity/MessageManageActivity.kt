/*
 * Sets up the title bar, then TabPagerUtil pairs the two tab labels with the property and system
 * notice fragments in one ViewPager and opens it on the chosen index.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.fragment.NoticePropertyFragment
import com.rentafen.icommunity.ui.fragment.NoticeSystemFragment
import com.rentafen.icommunity.util.TabPagerUtil

/**
 * 消息通知：物业公告（messageType "1"）、系统公告（"2"）两页；extra "messageType" 选择打开的页
 */
class MessageManageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_manage)
        setStatusBarLightMode(this)
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.message_manage)
        findViewById<View>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))

        val tabs = listOf<TextView>(findViewById(R.id.tv_tab_property), findViewById(R.id.tv_tab_system))
        // Only "2" selects the second page (index 1); any other value, or a missing extra, opens
        // the first.
        TabPagerUtil.bind(supportFragmentManager, findViewById(R.id.vp_message), tabs, listOf(NoticePropertyFragment(), NoticeSystemFragment()),
            if (intent.getStringExtra("messageType") == "2") 1 else 0)
    }
}
