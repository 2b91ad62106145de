/*
 * Runs a screen where the user books a lock appointment: they pick a house, enter a phone number,
 * pick a date and time slot, and submit. On creation, initData starts two LockServer requests, one
 * for houses and one for dates, whose callbacks fill houseList, orderDateList, dateList and
 * timeList on the main thread. initView then fills the form from selectedHouse, which initData
 * must have set first. Click handlers read those lists and the shared fields selectedHouse, phone
 * and the two selected indexes. Submitting checks each field in turn, sends the apply request and
 * opens the success screen.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.HouseNoLock
import com.rentafen.icommunity.biz.response.OrderDateBean
import com.rentafen.icommunity.biz.response.OrderTimeBean
import com.rentafen.icommunity.biz.server.LockServer
import com.rentafen.icommunity.ui.dialog.HouseSelectDialog
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil

class LockApplyActivity : BaseActivity() {

    private val TAG = "LockApplyActivity"

    private lateinit var selectedHouse: House
    private val houseList: ArrayList<House> by lazy {
        ArrayList<House>()
    }
    private val orderDateList: ArrayList<OrderDateBean> by lazy {
        ArrayList<OrderDateBean>()
    }
    private val dateList: ArrayList<String> by lazy {
        ArrayList<String>()
    }
    /**
     * Parallel to dateList and orderDateList: entry i holds the slot values of date i, so one
     * picker index selects a date and a second selects a time within it.
     */
    private val timeList: ArrayList<List<String>> by lazy {
        ArrayList<List<String>>()
    }
    /**
     * Both indexes stay -1 until the picker's first confirmation, and submit refuses to proceed
     * while either is -1.
     */
    private var selectedDateIndex: Int = -1
    private var selectedTimeIndex: Int = -1
    private lateinit var pvOptions: OptionsPickerView<String>
    /**
     * Filled from the application's stored phone and then overwritten on every edit of the phone
     * field, so it always reflects the field's trimmed text.
     */
    private var phone = ""
    //是否可以选择房屋
    private var canSelectHouse = true

    private val lockServer: LockServer by lazy {
        LockServer()
    }


    /**
     * initData must run before initView, because initView reads the lateinit selectedHouse that
     * initData assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_apply)
        setStatusBarLightMode(this)
        initToolBar()
        initListener()
        initData()
        initView()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * When canSelectHouse is false, the house comes fixed from the intent and the address row
     * ignores clicks; otherwise an empty House waits for a choice from the dialog.
     */
    private fun initData() {
        lockServer.initContext(this)
        //是否可以选择房屋
        canSelectHouse = intent.getBooleanExtra("canSelectHouse",true)
        if (canSelectHouse){
            selectedHouse = House()
        }else{
            selectedHouse = intent.getSerializableExtra("currentHouse") as House
        }
        // Each server house is copied into a House: id becomes houseId and address becomes
        // houseName. The list is cleared first, so a repeated response replaces entries instead of
        // adding duplicates.
        lockServer.sendGetHouseListRequest(object : LockServer.OnGetHouseListListener {
            override fun response(code: String, message: String, houses: MutableList<HouseNoLock>?) {
                Handler(Looper.getMainLooper()).post(Runnable {
                    // A code of "0" or "null" counts as failure and shows the server message; any
                    // other code counts as success.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@LockApplyActivity, message)
                    } else {
                        if (houses != null) {
                            houseList.clear()
                            houses.forEach {
                                val house = House()
                                house.houseId = it.id
                                house.houseName = it.address
                                houseList.add(house)
                            }
                        }
                    }
                })
            }
        })

        phone = CommunityApplication.getInstance().getPhone()
        // Callbacks are posted to the main looper, so list changes and toasts run on the main
        // thread whichever thread delivers the response.
        lockServer.sendGetDateListRequest(object : LockServer.OnGetDateListListener {
            override fun response(code: String, message: String, orderDates: MutableList<OrderDateBean>?) {
                Handler(Looper.getMainLooper()).post(Runnable {
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@LockApplyActivity, message)
                    } else {
                        if (orderDates != null) {
                            orderDateList.clear()
                            orderDateList.addAll(orderDates)
                            dateList.clear()
                            timeList.clear()
                            // Rebuilds both picker lists from the server dates. A date whose
                            // orderTimes is null still adds an empty time list, which keeps
                            // indexes aligned with orderDateList.
                            orderDateList.forEach {
                                dateList.add(it.date)
                                val list = ArrayList<String>()
                                it.orderTimes?.forEach {
                                    list.add(it.value)
                                }
                                timeList.add(list)
                            }
                        }
                    }
                })
            }
        })
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.ll_address).setOnClickListener {
            if (canSelectHouse){
                openHouseDialog()
            }
        }

        findViewById<EditText>(R.id.et_visitor_phone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                phone = editable.toString().trim()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }
        })
        // The picker is rebuilt on each click, so it shows whatever dateList and timeList hold at
        // that moment, including data that arrived after the screen opened.
        findViewById<FrameLayout>(R.id.ll_time_pick).setOnClickListener {
            initOptionPicker()
            pvOptions.show()
        }
        // Checks run in order: policy agreement, house, phone, chosen slot, slot availability. The
        // first failing check shows a toast and stops the submit.
        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.cb_policy).isChecked) {
                ToastUtil.show(
                    this, R.string.hint_not_agree_1
                )
                return@setOnClickListener
            }
            if (selectedHouse.houseId == "") {
                ToastUtil.show(this, "请选择房屋地址")
                return@setOnClickListener
            }
            if (phone.isEmpty()) {
                ToastUtil.show(this, "请输入手机号")
                return@setOnClickListener
            }

            if (selectedDateIndex == -1 || selectedTimeIndex == -1) {
                ToastUtil.show(this, "选择预约时间")
                return@setOnClickListener
            }

            // A slot whose canCheck is 1 is refused here, even though the picker lets the user
            // choose it.
            if (orderDateList[selectedDateIndex].orderTimes[selectedTimeIndex].canCheck == 1){
                ToastUtil.show(this,"当前时间段不可选")
                return@setOnClickListener
            }

            // The wait dialog stays up until the response callback dismisses it, whether the
            // request succeeds or fails.
            DialogUtil.showById(
                this,
                R.string.hint_wait
            )
            // Sends the slot's value and code taken from orderDateList at the same two indexes
            // used for the label shown in the picker.
            lockServer.sendApplyLockRequest(
                selectedHouse.houseId, phone,
                orderDateList[selectedDateIndex].date,
                orderDateList[selectedDateIndex].orderTimes[selectedTimeIndex].value,
                orderDateList[selectedDateIndex].orderTimes[selectedTimeIndex].code,
                object : LockServer.OnApplyLockListener {
                    override fun response(code: String, message: String) {
                        Handler(Looper.getMainLooper()).post(Runnable {
                            DialogUtil.dismiss()

                            // On success this screen finishes, so back navigation from the success
                            // screen skips the form.
                            if (code == "0" || code == "null") {
                                ToastUtil.show(this@LockApplyActivity, message)
                            } else {
                                startActivity(
                                    Intent(
                                        this@LockApplyActivity,
                                        LockApplySuccessActivity::class.java
                                    )
                                )
                                finish()
                            }
                        })
                    }
                })
        }

        findViewById<TextView>(R.id.tv_lock_policy).setOnClickListener {
            // Uses the current houseId, which may still be unset when no house has been chosen.
            // The response code is not checked, and the url is always opened.
            lockServer.sendGetLockPolicyRequest(
                selectedHouse.houseId,
                object : LockServer.OnGetLockPolicyListener {
                    override fun response(code: String, message: String, url: String) {
                        Handler(Looper.getMainLooper()).post(Runnable {
                            val intent = Intent(
                                this@LockApplyActivity,
                                WebViewActivity::class.java
                            )
                            intent.putExtra(
                                "title",
                                resources.getString(R.string.lock_policy)
                            )
                            // The returned url is embedded as the src query parameter of a fixed
                            // viewer address, not opened directly.
                            intent.putExtra("url", "https://view.officeapps.live.com/op/view.aspx?src=${url}")
                            startActivity(intent)
                        })
                    }

                })
        }
    }

    /**
     * Two-level linked picker: options1 indexes a date and options2 indexes a time within it. For
     * example, options1 = 1 and options2 = 0 shows dateList[1] followed by the first time of that
     * date. options3 is unused.
     */
    private fun initOptionPicker() {
        pvOptions = OptionsPickerBuilder(this, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                val tx = ("options1=" + options1 + ","
                        + "options2=" + options2 + ","
                        + "options3=" + options3)

                selectedDateIndex = options1
                selectedTimeIndex = options2

                val datePick = dateList[selectedDateIndex]
                val timePick = timeList[selectedDateIndex][selectedTimeIndex]

                findViewById<TextView>(R.id.tv_visit_date_start)
                    .setText(datePick + " " + timePick)
                findViewById<TextView>(R.id.tv_visit_date_start)
                    .setTextColor(
                        resources.getColor(
                            R.color.normal_text_color
                        )
                    )
            }
        }).build<String>()
        // Must be called after build so the picker has data. It takes the current list objects,
        // which initData clears and refills in place.
        pvOptions.setPicker(dateList, timeList)
    }

    private fun initToolBar() {
        findViewById<Toolbar>(R.id.tool_bar).setTitle("")
        findViewById<TextView>(R.id.tv_title).setText(R.string.apply_lock)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
    }

    /**
     * Both branches fill in the user's name and phone. Setting the phone text also fires the text
     * watcher and updates phone. The house label is filled only when the house has a community or
     * house name.
     */
    private fun initView() {
        if (selectedHouse.communityName == "" && selectedHouse.houseName == "") {
            findViewById<TextView>(R.id.et_visitor_name)
                .setText(CommunityApplication.getInstance().getUserName())
            findViewById<EditText>(R.id.et_visitor_phone)
                .setText(CommunityApplication.getInstance().getPhone())
        } else {
            findViewById<TextView>(R.id.tv_house_name)
                .setText(selectedHouse.communityName + selectedHouse.houseName)
            findViewById<TextView>(R.id.tv_house_name)
                .setTextColor(
                    resources.getColor(
                        R.color.normal_text_color
                    )
                )
            findViewById<TextView>(R.id.et_visitor_name)
                .setText(CommunityApplication.getInstance().getUserName())
            findViewById<EditText>(R.id.et_visitor_phone)
                .setText(CommunityApplication.getInstance().getPhone())
        }
    }

    /**
     * Passes houseList as it stands when clicked. If the house request has not answered yet, the
     * list is still empty.
     */
    private fun openHouseDialog() {
        val houseSelectDialog = HouseSelectDialog(this, 2002,
            houseList, selectedHouse.houseId, object : HouseSelectDialog.OnHouseSelectedListener {
                override fun onHouseSelected(house: House) {
                    findViewById<TextView>(R.id.tv_house_name).setText(house.houseName)
                    findViewById<TextView>(R.id.tv_house_name)
                        .setTextColor(
                            resources.getColor(
                                R.color.normal_text_color
                            )
                        )
                    // Replacing selectedHouse lets the submit check and the policy request use the
                    // chosen house's id.
                    selectedHouse = house
                }

            })
        houseSelectDialog.show()
    }
}
