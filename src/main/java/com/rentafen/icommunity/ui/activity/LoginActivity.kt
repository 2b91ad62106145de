/*
 * Hosts phone login and registration as two pages of a ViewPager under a two-tab header whose
 * underline views mark the selected page. Tab taps, page swipes and an EventBus message tagged
 * 5001 all go through setSelect. setSelect hides the old underline and calls changeState, which
 * fades in the new underline and moves the pager, keeping currentSelect, underline and page in
 * step. The activity registers with EventBus in onCreate and unregisters in onDestroy. When the
 * stored privacy-policy flag is false, a privacy dialog opens one second after creation.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.eventbus.MessageEvent
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.dialog.PrivacyPolicyDialog
import com.rentafen.icommunity.ui.fragment.LoginPhoneFragment
import com.rentafen.icommunity.ui.fragment.RegistFragment
import com.rentafen.icommunity.util.DialogUtil
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList

class LoginActivity : BaseNoSwipeBackActivity() {
    private val TAG: String = LoginActivity::class.java.getSimpleName()
    private val mPagerAdapter: MyPagerAdapter by lazy { MyPagerAdapter(supportFragmentManager) }
    private val tvs: IntArray = intArrayOf(R.id.tv_login, R.id.tv_regist)
    /**
     * Underline views in pager order: index 0 is login and 1 is registration. changeState and
     * cancelSelect look them up by index.
     */
    private val views: IntArray = intArrayOf(R.id.view_login, R.id.view_regist)
    private lateinit var fragments: MutableList<Fragment> //创建的碎片集合
    private var currentSelect = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)

        setContentView(R.layout.activity_login)
        showPrivacyPolicy()
        initLayout()
        initListener()
        // Calls changeState directly instead of setSelect, because currentSelect already starts at
        // 0 and setSelect would skip the call.
        changeState(0)

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Closes any dialog still held by DialogUtil so it doesn't outlive the activity.
        DialogUtil.dismiss()
    }

    private fun initListener() {
        ll_login.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                setSelect(0)
            }
        })
        ll_regist.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                setSelect(1)
            }
        })
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                setSelect(position)
            }
        })
    }

    // 获取登录的变更广播
    @Subscribe
    fun getSelectLoginFragmentEventBus(msg: MessageEvent<Int>) {
        when (msg.tag) {
            // Only tag 5001 acts, switching back to the login page; messages with any other tag
            // are ignored.
            5001 -> {
                setSelect(0)
            }
        }
    }

    private fun changeState(index: Int) {
        var view = findViewById<View>(views[index])
        view!!.setVisibility(View.VISIBLE)
        val showAction: Animation = AlphaAnimation(0.0f, 1.0f)
        showAction.duration = 300
        view.setAnimation(showAction)
        // currentSelect is set before setCurrentItem, so the onPageSelected callback that the page
        // change triggers reaches setSelect with an equal index and does nothing.
        currentSelect = index
        viewpager.setCurrentItem(index)
    }

    private fun initLayout() {
        fragments = ArrayList()
        fragments.add(LoginPhoneFragment())
        fragments.add(RegistFragment())
        mPagerAdapter.fragments = fragments
        viewpager.setAdapter(mPagerAdapter)
        // A limit equal to the page count (2) keeps both fragments alive when switching tabs.
        viewpager.setOffscreenPageLimit(fragments.size)
        viewpager.setCurrentItem(0)
    }

    private fun cancelSelect() {
        var view = findViewById<View>(views[currentSelect])
        view.setVisibility(View.INVISIBLE)
    }

    private fun setSelect(index: Int) {
        // Selecting the current tab again does nothing, so the underline is not hidden and faded
        // in again.
        if (currentSelect != index) {
            cancelSelect()
            changeState(index)
        }
    }

    private class MyPagerAdapter : FragmentPagerAdapter {
        var fragments: List<Fragment>? = null

        /**
         * Throws if the FragmentManager is null; fragments must be assigned before the adapter is
         * attached to the pager.
         */
        constructor(fm: FragmentManager?) : super(fm!!) {}
        constructor(
            fm: FragmentManager?,
            fragments: List<Fragment>?
        ) : super(fm!!) {
            this.fragments = fragments
        }

        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }
    }

    private fun showPrivacyPolicy(){
        var isFirstShow = ReservoirHelper.getPrivacyPolicyCheck()
        if(!isFirstShow){
            val handler = Handler(Looper.getMainLooper())
            // Posted to the main looper with a 1000 ms delay, so the dialog opens after the layout
            // is set up.
            handler.postDelayed( {
                PrivacyPolicyDialog.show(this)
            }, 1000)
        }
    }

}
