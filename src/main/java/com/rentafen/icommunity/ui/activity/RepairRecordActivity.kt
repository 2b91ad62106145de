/*
 * Builds the title bar and binds two tabs to pages in a ViewPager through TabPagerUtil. titleRes
 * and pages() are the hooks a subclass overrides, and the parent's onCreate reads both.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.fragment.RepairHandledFragment
import com.rentafen.icommunity.ui.fragment.RepairUnhandledFragment
import com.rentafen.icommunity.util.TabPagerUtil

/**
 * 报修记录：未处理、已处理两页。The lists load when their page becomes visible (setUserVisibleHint),
 * which the FragmentPagerAdapter of the default behaviour calls.
 */
open class RepairRecordActivity : BaseActivity() {

    /**
     * Read only in onCreate, so an override must be ready before the activity is created.
     */
    open val titleRes = R.string.repair_record

    /**
     * The list order sets the page order: the first fragment sits under the unhandled tab.
     */
    open fun pages(): List<Fragment> = listOf(RepairUnhandledFragment(), RepairHandledFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_record)
        setStatusBarLightMode(this)
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(titleRes)
        findViewById<View>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))

        // The tab order must match pages(), since each tab is paired with the fragment at the same
        // index.
        val tabs = listOf<TextView>(findViewById(R.id.tv_tab_unhandled), findViewById(R.id.tv_tab_handled))
        TabPagerUtil.bind(supportFragmentManager, findViewById(R.id.vp_record), tabs, pages())
    }
}
