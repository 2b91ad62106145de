package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.RentHouse
import com.rentafen.icommunity.biz.server.RentServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.dialog.MenuDialog
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.android.synthetic.main.activity_my_rent.*

/**
 * The houses the user lets, each with its lease and smart lock (rows bound by HouseViewBinder);
 * the list is reloaded whenever the screen shows again
 */
class MyRentActivity : BaseActivity() {

    val mHouseList by lazy { ArrayList<RentHouse>() }
    private val mRentServer by lazy { RentServer() }
    private val mUniversalAdapter by lazy { UniversalAdapter(mHouseList, R.layout.item_my_rent, HouseViewBinder(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_rent)
        setStatusBarLightMode(this)
        tool_bar.title = ""
        tv_title.setText(R.string.my_rent)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
        mRentServer.initContext(this)
        rv_house_list.layoutManager = LinearLayoutManager(this)
        rv_house_list.adapter = mUniversalAdapter
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        mRentServer.sendGetRentHouseListRequest(object : RentServer.OnGetRentHouseListListener {
            override fun response(code: String, message: String, lockList: List<RentHouse>) {
                Handler(Looper.getMainLooper()).post {
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@MyRentActivity, message)
                        return@post
                    }
                    mHouseList.clear()
                    mHouseList.addAll(lockList)
                    mUniversalAdapter.refresh(mHouseList)
                    fl_data_empty.visibility = if (mHouseList.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })
    }

    /**
     * Ends the lease of the house, then reloads the list
     */
    fun checkOut(house: RentHouse) {
        mRentServer.sendCheckOutRequest(house.houseId, object : RentServer.OnCheckOutListener {
            override fun response(code: String, message: String) {
                Handler(Looper.getMainLooper()).post {
                    if (code == "0" || code == "null") ToastUtil.show(this@MyRentActivity, message) else loadData()
                }
            }
        })
    }

    /**
     * The rented house as the House the lock screens take under "currentHouse"
     */
    fun toHouse(house: RentHouse) = House().apply {
        houseId = house.houseId
        houseName = house.houseAddress
        lockNo = house.lockNo
        // the list holds the user's own lets
        propertyOwner = CommunityApplication.getInstance().personInfo.id
    }
}

/**
 * Books a smart lock installation for the rented house
 */
class ApplyLockListener(private val binder: HouseViewBinder, private val house: RentHouse) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = binder.activity
        activity.startActivity(Intent(activity, LockApplyActivity::class.java)
            .putExtra("currentHouse", activity.toHouse(house)).putExtra("canSelectHouse", false))
    }
}

/**
 * Reports a fault of the rented house's lock
 */
class LockRepairListener(private val binder: HouseViewBinder, private val house: RentHouse) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = binder.activity
        activity.startActivity(Intent(activity, RepairLockActivity::class.java).putExtra("currentHouse", activity.toHouse(house)))
    }
}

/**
 * Signs a new lease contract (type 0) for the house
 */
class SignContractListener(private val binder: HouseViewBinder, private val house: RentHouse) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = binder.activity
        activity.startActivity(Intent(activity, SignContractActivity::class.java).putExtra("rentHouse", house).putExtra("type", 0))
    }
}

/**
 * Menu of a signed lease: add tenants (contract type 1), modify the contract (type 2) or check out.
 * The row position is not needed, since check-out reloads the whole list.
 */
class OperateListener(private val binder: HouseViewBinder, private val house: RentHouse, @Suppress("UNUSED_PARAMETER") position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = binder.activity
        val menu = arrayListOf(activity.getString(R.string.add_tenant), activity.getString(R.string.modify_contract), activity.getString(R.string.check_out))
        val dialog = MenuDialog(activity, menu)
        dialog.setOnSelectMenuListener(object : MenuDialog.OnSelectMenuListener {
            override fun onMenuSelected(menu: String, position: Int) {
                if (position < 2) {
                    activity.startActivity(Intent(activity, SignContractActivity::class.java).putExtra("rentHouse", house).putExtra("type", position + 1))
                } else {
                    activity.checkOut(house)
                }
            }
        })
        dialog.show()
    }
}

/**
 * Opens the lease details of the house
 */
class RootClickListener(private val binder: HouseViewBinder, private val house: RentHouse) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = binder.activity
        activity.startActivity(Intent(activity, RentHouseDetailActivity::class.java).putExtra("rentHouse", house))
    }
}
