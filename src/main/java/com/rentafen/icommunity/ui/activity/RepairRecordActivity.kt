package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.fragment.RepairHandledFragment
import com.rentafen.icommunity.ui.fragment.RepairUnhandledFragment

/**
 * 报修记录：未处理、已处理两页。The lists load when their page becomes visible (setUserVisibleHint),
 * which the FragmentPagerAdapter of the default behaviour calls.
 */
open class RepairRecordActivity : BaseActivity() {

    open val titleRes = R.string.repair_record

    open fun pages(): List<Fragment> = listOf(RepairUnhandledFragment(), RepairHandledFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_record)
        setStatusBarLightMode(this)
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(titleRes)
        findViewById<View>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))

        val fragments = pages()
        val tabs = listOf<TextView>(findViewById(R.id.tv_tab_unhandled), findViewById(R.id.tv_tab_handled))
        val pager = findViewById<ViewPager>(R.id.vp_record)
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = fragments.size
            override fun getItem(position: Int) = fragments[position]
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tabs.forEachIndexed { i, tab -> tab.isSelected = i == position }
            }
        })
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { pager.currentItem = i } }
        tabs[0].isSelected = true
    }
}
