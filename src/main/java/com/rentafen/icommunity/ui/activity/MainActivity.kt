/*
 * Hosts a two-tab home screen on a view pager that cannot be swiped, so only the tab bar changes
 * pages. onCreate initializes Fresco before inflating the layout, then initLayout fills the pager
 * and highlights tab 0, and initListener wires the tab bar. Tab switches restyle views through
 * parallel ID arrays indexed by page position, and currentSelect records which tab cancelSelect
 * must restore. Back presses use a two-press exit whose flag a timer clears, and permission
 * results are passed to EasyPermissions and to the first page.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.ui.fragment.CommunityFragment
import com.rentafen.icommunity.ui.fragment.PersonalFragment
import com.rentafen.icommunity.ui.view.IconTextView
import com.rentafen.icommunity.util.CommunityGuard
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.toast

import pub.devrel.easypermissions.EasyPermissions

import java.util.Timer
import java.util.TimerTask

class MainActivity : BaseNoSwipeBackActivity() {

    /**
     * Lazy, so the adapter is created only when initLayout first reads it.
     */
    private val mainPagerAdapter by lazy { MainPagerAdapter(supportFragmentManager) }
    /**
     * Index of the highlighted tab. It starts at 0 to match the changeState(0) call in initLayout.
     */
    private var currentSelect = 0
    /**
     * Set by a first back press and cleared by a timer 2000 ms later. A second press while it is
     * true finishes the activity.
     */
    private var isExit = false // 用于判断退出
    private lateinit var fragments: MutableList<Fragment>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fresco must be initialized before any drawee view is inflated, so this call comes before
        // setContentView.
        Fresco.initialize(this)
        setContentView(R.layout.activity_main)

        initLayout()
        initListener()
    }

    /**
     * These arrays are parallel: entry i in each belongs to pager page i (0 community, 1
     * personal). Adding a tab means adding an entry to every array and a fragment in initLayout.
     */
    private val tabViewIds: IntArray =
        intArrayOf(R.id.view_community, R.id.view_personal)
    private val tabTextIds: IntArray =
        intArrayOf(R.id.tv_community, R.id.tv_personal)
    private val tabIconTextIds =
        intArrayOf(R.id.itv_community, R.id.itv_personal)
    private val normalDrawableIds: IntArray = intArrayOf(
        R.mipmap.zhsq_personal_btn_community_normal,
       R.mipmap.zhsq_personal_btn_me_normal
    )

    private val selectedDrawableIds: IntArray = intArrayOf(
        R.mipmap.zhsq_personal_btn_community_selected,
        R.mipmap.zhsq_personal_btn_me_selected
    )

    private val normalTextIds: IntArray = intArrayOf(
        R.string.icon_community_home_page_normal,
       R.string.icon_community_mine_page_normal
    )

    private val selectedTextIds: IntArray = intArrayOf(
        R.string.icon_community_home_page_selected,
        R.string.icon_community_mine_page_selected
    )

    /**
     * 初始化页卡按钮事件监听
     */
    private fun initListener() {
        // Clicking the tab that is already selected does nothing, because setSelect ignores an
        // equal index.
        ll_community.setOnClickListener { setSelect(0) }
        ll_personal.setOnClickListener { setSelect(1) }
        // Opening the door is not a pager page. It logs an analytics event and launches a separate
        // activity.
        ll_open_door.setOnClickListener {

            MobclickAgent.onEvent(this, "nj_open_door")
            startActivity(Intent(this, OpenDoorActivity::class.java))

        }
    }

    /**
     * 初始化布局
     */
    private fun initLayout() {
        // The order of the adds fixes the page indices. onRequestPermissionsResult relies on
        // CommunityFragment being index 0.
        fragments = ArrayList()
        fragments.add(CommunityFragment())
        fragments.add(PersonalFragment())
        // pages must be set before the adapter is attached, because getCount dereferences it with
        // !!.
        mainPagerAdapter.pages = fragments
        viewpager.adapter = mainPagerAdapter
        //设置不滑动
        viewpager.setNoScroll(true)
        viewpager.offscreenPageLimit = 3
        // No cancelSelect is needed here because nothing is highlighted yet and currentSelect is
        // already 0.
        changeState(0)
    }

    /**
     * Back starts or completes the two-press exit. Every key, back included, returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                exitBy2Click()
            }
        }
        return false
    }

    /**
     * 双击退出函数
     */
    private fun exitBy2Click() {
        // Example: a first press at 0 s sets the flag and shows the hint, and a second press at
        // 1.5 s finishes. A second press at 2.5 s finds the flag cleared and shows the hint again.
        if (!isExit) {
            isExit = true // 准备退出
            toast("再按一次退出程序")
            // A new Timer is created on each first press, and its task runs on that timer's own
            // thread.
            val tExit = Timer()
            tExit.schedule(object : TimerTask() {
                override fun run() {
                    isExit = false // 取消退出
                }
            }, 2000) // 2秒后取消退出状态

        } else {
            finish()
        }
    }

    private fun setSelect(index: Int) {
        // The guard stops cancelSelect from resetting a tab that changeState is about to highlight
        // again.
        if (currentSelect != index) {
            cancelSelect()
            changeState(index)
        }

    }

    /**
     * Applies the selected background, icon text and light colours for index, then switches the
     * page. currentSelect is updated last, so the next cancelSelect resets this tab.
     */
    private fun changeState(index: Int) {
        //设置图片为选中的图片
        findViewById<View>(tabViewIds[index]).setBackgroundResource(selectedDrawableIds[index])
        findViewById<IconTextView>(tabIconTextIds[index]).apply {
            setText(selectedTextIds[index])
            setTextColor(this@MainActivity.resources.getColor(R.color.normal_text_light_color))
        }

        findViewById<TextView>(tabTextIds[index]).setTextColor(resources.getColor(R.color.normal_text_light_color))
        //更换当前显示的Fragment
        viewpager.currentItem = index
        currentSelect = index
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
        // Only the first page, CommunityFragment, receives the result. PersonalFragment does not.
        fragments[0].onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }


    /**
     * Reverses changeState for currentSelect with the normal background, normal icon text and hint
     * colour. It must run before currentSelect is overwritten.
     */
    private fun cancelSelect() {
        findViewById<View>(tabViewIds[currentSelect]).setBackgroundResource(normalDrawableIds[currentSelect])
        findViewById<TextView>(tabIconTextIds[currentSelect]).apply {
            setText(normalTextIds[currentSelect])
            setTextColor(this@MainActivity.resources.getColor(R.color.deep_hint_color))
        }
        findViewById<TextView>(tabTextIds[currentSelect]).setTextColor(resources.getColor(R.color.deep_hint_color))
    }


    /**
     * Returns false and shows a hint when the person is unauthenticated (isAuthentication 0), or
     * when the current house is missing or has an empty houseId. Null person info skips the
     * authentication test.
     */
    private fun check(): Boolean {
        val personInfo = CommunityApplication.getInstance().getPersonInfo()
        if (personInfo != null)
            if (personInfo.isAuthentication == 0) {
                CommunityGuard.showAuthHint(this@MainActivity)
                return false
            }

        if (CommunityApplication.getInstance().getCurrentHouse() == null) {
            CommunityGuard.showBindHint(this@MainActivity)
            return false
        }
        val house = CommunityApplication.getInstance().getCurrentHouse()
        if (house?.houseId == "") {
            CommunityGuard.showBindHint(this@MainActivity)
            return false
        }

        return true
    }

    /**
     * Serves the fixed list in pages by position. A null FragmentManager throws at construction,
     * and a null pages throws in getCount or getItem.
     */
    private class MainPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {

        var pages: List<Fragment>? = null

        constructor (fm: FragmentManager?, pages: List<Fragment>?) : this(fm) {
            this.pages = pages
        }

        override fun getCount(): Int {
            return pages!!.size
        }

        override fun getItem(position: Int): Fragment {
            return pages!![position]
        }


    }
}
