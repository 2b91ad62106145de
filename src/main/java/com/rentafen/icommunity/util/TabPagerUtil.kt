package com.rentafen.icommunity.util

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A pager of fragments under a row of tabs: a tab click turns the page, the shown page's tab is selected
 */
object TabPagerUtil {

    fun bind(fragmentManager: FragmentManager, pager: ViewPager, tabs: List<TextView>, fragments: List<Fragment>, start: Int = 0) {
        pager.adapter = object : FragmentPagerAdapter(fragmentManager) {
            override fun getCount() = fragments.size
            override fun getItem(position: Int) = fragments[position]
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tabs.forEachIndexed { i, tab -> tab.isSelected = i == position }
            }
        })
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { pager.currentItem = i } }
        pager.currentItem = start
        tabs[start].isSelected = true
    }
}
