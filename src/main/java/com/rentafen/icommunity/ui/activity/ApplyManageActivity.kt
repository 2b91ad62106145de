/*
 * Hosts a two-tab screen that pairs a header tab and a content view with each page of a ViewPager
 * holding the to-do and history fragments. Tab clicks and page swipes both go through changeState,
 * which clears the styling of the tab at currentSelect, then styles the new one, moves the pager
 * and records the index. An entry's position in tvTabIds, contentViewIds and the fragment list
 * must agree, since one index picks from all three.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.fragment.ApplyHistoryFragment
import com.rentafen.icommunity.ui.fragment.ApplyTodoFragment
import com.rentafen.icommunity.ui.view.MyScrollViewPager

class ApplyManageActivity : BaseActivity() {
    /**
     * Index of the styled tab; starts at 0 to match the pager's default page and the first tab
     * made bold in initLayout.
     */
    private var currentSelect = 0
    private val tvTabIds = intArrayOf(
        R.id.tv_apply_todo, R.id.tv_apply_history)
    private val contentViewIds = intArrayOf(
        R.id.view_apply_todo, R.id.view_apply_history)
    private val applyPagerAdapter:
            ApplyPagerAdapter by lazy{ ApplyPagerAdapter(supportFragmentManager) }
    private lateinit var fragments : MutableList<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_manage)
        setStatusBarLightMode(this)
        initToolBar()
        initLayout()
        initListener()
    }

    /**
     * Selecting the index that is already current does nothing, so tapping the active tab or
     * re-selecting its page leaves the styling as it is.
     */
    private fun changeState(index: Int) {
        if (currentSelect != index) {
            cancelSelect()
            setSelect(index)
        }
    }

    /**
     * For index 1 this styles tv_apply_history, shows view_apply_history and moves the pager to
     * the history page.
     */
    private fun setSelect(index: Int) {
        val tv = findViewById<TextView>(tvTabIds[index])
        val viewpager = findViewById<MyScrollViewPager>(R.id.viewpager)
        viewpager.currentItem = index
        currentSelect = index
        // 选项卡选中状态更新
        tv.setTextColor(resources.getColor(R.color.normal_text_color))
        // 15 sp bold marks the selected tab; cancelSelect reverts it to 14 sp and normal weight.
        tv.textSize = 15.0f
        val paint = tv.paint
        paint.isFakeBoldText = true

        /* 根据index显示对应子界面 */
        val view = findViewById<View>(contentViewIds[index])
        view.visibility = View.VISIBLE
        /* 淡入动画 */
        val alphaAnimation = AlphaAnimation(0f, 1f)
        alphaAnimation.duration = 300
        // Fades the content view in over 300 ms each time its tab becomes selected.
        view.animation = alphaAnimation
    }

    private fun initLayout() {
        // Insertion order fixes the page indexes: 0 is to-do, 1 is history.
        fragments = ArrayList()
        fragments.add(ApplyTodoFragment())
        fragments.add(ApplyHistoryFragment())
        // The list has to be set before the adapter is attached, because getCount dereferences it
        // with !!.
        applyPagerAdapter.setFragments(fragments)
        findViewById<MyScrollViewPager>(R.id.viewpager).adapter = applyPagerAdapter
        // With only two pages, a limit of 2 keeps both fragments alive while the other page is
        // shown.
        findViewById<MyScrollViewPager>(R.id.viewpager).offscreenPageLimit = 2
        findViewById<MyScrollViewPager>(R.id.viewpager).currentItem = 0 // 默认展示位置
        val paint = findViewById<TextView>(R.id.tv_apply_todo).paint
        paint.isFakeBoldText = true
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.ll_apply_todo).setOnClickListener {
            changeState(0)
        }
        findViewById<LinearLayout>(R.id.ll_apply_history).setOnClickListener {
            changeState(1)
        }
        // 添加页面切换监听
        findViewById<MyScrollViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                changeState(position)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

    }
    /*初始化ToolBar*/
    private fun initToolBar() {

        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.apply_manage)


        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener { finish() }

        setSupportActionBar(findViewById(R.id.tool_bar))
    }
    /*取消当前选项卡的选中状态*/
    private fun cancelSelect() {
        // Reads currentSelect, so it has to run before setSelect overwrites that index.
        val tv = findViewById<TextView>(tvTabIds[currentSelect])
        tv.setTextColor(resources.getColor(R.color.normal_text_light_color))
        tv.textSize = 14.0f
        val paint = tv.paint
        paint.isFakeBoldText = false
        val view = findViewById<View>(contentViewIds[currentSelect])
        // INVISIBLE rather than GONE keeps the view's space in the layout.
        view.visibility = View.INVISIBLE
    }

    /**
     * Pages come from a fragment list supplied through setFragments or the second constructor;
     * both constructors throw if given a null FragmentManager.
     */
    private class ApplyPagerAdapter : FragmentPagerAdapter {

        private var fragmentList : List<Fragment>? = null

        constructor(fm: FragmentManager?) : super(fm!!)

        constructor(fm: FragmentManager?,fragmentList : List<Fragment>?) : super(fm!!) {
            this.fragmentList = fragmentList
        }

        override fun getCount(): Int {
            return fragmentList!!.size
        }

        override fun getItem(position: Int): Fragment {
            return fragmentList!![position]
        }

        fun getFragments(): List<Fragment>? {
            return fragmentList
        }

        fun setFragments(fragmentList: List<Fragment>?) {
            this.fragmentList = fragmentList
        }
    }
}
