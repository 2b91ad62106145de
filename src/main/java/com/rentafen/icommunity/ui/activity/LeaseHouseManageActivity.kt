/*
 * Shows lease and lock service entries for the house passed in the intent, and opens the matching
 * mini-program page when an entry is tapped. initData must run before initView and initListener,
 * because both read the lateinit mCurrentHouse. The signed-in person's phone number is hashed once
 * with MD5Util and passed to every launch. The house's memberType decides both which entries are
 * visible and which launcher a tap uses.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.util.MD5Util
import com.rentafen.icommunity.util.MiniProgramUtil
import kotlinx.android.synthetic.main.activity_lease_house_manage.*

class LeaseHouseManageActivity : BaseActivity(){

    private val TAG = "LeaseHouseActivity"
    // Set from the "currentHouse" extra; the cast throws if that extra is absent or is not a
    // House.
    private lateinit var mCurrentHouse: House
    private lateinit var mTelphone: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lease_house_manage)
        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initView()
        initListener()
    }

    private fun initListener() {
        this.view_lease_manage.setOnClickListener {
            // memberType 0 uses the primary launch and 4 the secondary; any other value makes the
            // tap do nothing. The last argument is the entry view's bizType.
            if (mCurrentHouse.memberType == 0) {
                MiniProgramUtil.launchGatePrimary(this, mTelphone, "", MiniProgramUtil.BIZ_TYPE_LEASE_MANAGE)
            } else if (mCurrentHouse.memberType == 4) {
                MiniProgramUtil.launchGateSecondary(this, mTelphone, "", MiniProgramUtil.BIZ_TYPE_LEASE_MANAGE)
            }
        }
        // Uses the same memberType dispatch as the entry above, with the lock-application bizType.
        this.view_lock_application.setOnClickListener {
            if (mCurrentHouse.memberType == 0) {
                MiniProgramUtil.launchGatePrimary(this, mTelphone, "", MiniProgramUtil.BIZ_TYPE_LOCK_APPLICATION)
            } else if (mCurrentHouse.memberType == 4) {
                MiniProgramUtil.launchGateSecondary(this, mTelphone, "", MiniProgramUtil.BIZ_TYPE_LOCK_APPLICATION)
            }
        }
        this.view_lease_house_manage.setOnClickListener {
            if (mCurrentHouse.memberType == 0) {
                MiniProgramUtil.launchGatePrimary(this, mTelphone, "", MiniProgramUtil.BIZ_TYPE_LEASE_HOUSE_MANAGE)
            } else if (mCurrentHouse.memberType == 4) {
                MiniProgramUtil.launchGateSecondary(this, mTelphone, "", MiniProgramUtil.BIZ_TYPE_LEASE_HOUSE_MANAGE)
            }
        }
        // Uses the same dispatch with the lock-repair bizType. Unlike the other three entries,
        // initView never changes this entry's visibility, so it keeps whatever the layout gives
        // it.
        this.view_lock_repair.setOnClickListener {
            if (mCurrentHouse.memberType == 0) {
                MiniProgramUtil.launchGatePrimary(this, mTelphone, "", MiniProgramUtil.BIZ_TYPE_LOCK_REPAIR)
            } else if (mCurrentHouse.memberType == 4) {
                MiniProgramUtil.launchGateSecondary(this, mTelphone, "", MiniProgramUtil.BIZ_TYPE_LOCK_REPAIR)
            }
        }
    }

    private fun initToolBar() {
        tool_bar.setTitle("")
        tv_title.setText(R.string.lease_manage)
        fl_back.setOnClickListener { finish() }

        setSupportActionBar(tool_bar)
    }

    private fun initView() {
        // The three entries become visible only for memberType 0. For memberType 4, and for any
        // other value, they keep their layout visibility, even though their taps still dispatch
        // for type 4.
        if (mCurrentHouse.memberType == 0) {
            view_lease_manage.visibility = View.VISIBLE
            view_lock_application.visibility = View.VISIBLE
            view_lease_house_manage.visibility = View.VISIBLE
        }
    }

    private fun initData() {
        mCurrentHouse = intent.getSerializableExtra("currentHouse") as House
        // personInfo is asserted non-null, so opening this screen while the application has no
        // personInfo throws a NullPointerException; only the MD5 hash of the phone number is kept.
        mTelphone = MD5Util.md5(CommunityApplication.getInstance().personInfo!!.telphone)
    }
}
