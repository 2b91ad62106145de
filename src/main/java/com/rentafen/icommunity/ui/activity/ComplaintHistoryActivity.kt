package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.fragment.ComplaintListFragment
import com.rentafen.icommunity.util.TabPagerUtil
import kotlinx.android.synthetic.main.activity_complaint_history.*

/**
 * The user's complaints in two tabs: pending (deal status 0) and processed (1)
 */
class ComplaintHistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_history)
        setStatusBarLightMode(this)
        tool_bar.title = ""
        tv_title.setText(R.string.complaint_history)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)

        val tabs = listOf(tv_pending, tv_processed)
        val fragments = listOf(ComplaintListFragment(0), ComplaintListFragment(1))
        // The one-argument adapter tells each page through setUserVisibleHint, which loads its list
        TabPagerUtil.bind(supportFragmentManager, viewpager, tabs, fragments)
    }
}
