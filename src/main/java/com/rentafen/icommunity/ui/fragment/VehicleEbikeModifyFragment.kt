/*
 * Edits an existing e-bike record by reusing the add-vehicle form from VehicleEbikeAddFragment and
 * pre-filling it from a stored Vehicle. The host must call initBaseVehicle and initBaseActivity
 * before setup runs, because both lateinit fields are read during setup. initData fetches the
 * vehicle's full detail and replaces baseVehicle with it. It then shows the detail's idea text on
 * the host view and calls checkHouse, which loads the user's houses and ticks the ones listed in
 * houseIds. Every server reply is posted to the main looper before it touches views, and confirm
 * validates the form and sends a save request that closes the activity on success.
 */
package com.rentafen.icommunity.ui.fragment

import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.SaveVehicleParam
import com.rentafen.icommunity.biz.parameter.VehicleHouseDetailParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.Vehicle
import com.rentafen.icommunity.biz.response.VehicleColor
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.VehicleServer
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Takes the house lists, colour lists and positions, adapter and servers from the add fragment,
 * and overrides its setup and confirm action.
 */
class VehicleEbikeModifyFragment : VehicleEbikeAddFragment() {

    /**
     * The vehicle being edited. initBaseVehicle sets it, then initData replaces it with the
     * server's detail copy, which keeps the original vehicleHouseId.
     */
    private lateinit var baseVehicle: Vehicle

    // House ids bound to the vehicle; parsed from baseVehicle the first time the house list arrives
    private var houseIdList: List<String>? = null

    /**
     * Host activity's view that holds tv_fail_reason. It must be set through initBaseActivity
     * before the detail reply arrives.
     */
    private lateinit var baseActivityView: View

    /**
     * Loads the user's houses into the shared list and adapter, and marks which of them the
     * vehicle is already bound to.
     */
    private fun checkHouse() {
        mHouseServer.sendFindUserHouseByTypeRequest(
            "5",
            object : HouseServer.OnFindUserHouseByTypeListener {
                override fun response(code: String, message: String, houseList: MutableList<House>?) {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            // A code of "0" or the literal text "null" counts as failure: the
                            // message is shown and nothing else changes.
                            if (code == "0" || code == "null") {
                                ToastUtil.show(activity, message)
                                return
                            }

                            houseList?.let {
                                mHouseList.clear()
                                mHouseList.addAll(it)
                                mUniversalAdapter.refresh(mHouseList as ArrayList<House>)

                                // Adds one unchecked flag per house so that mHouseCheckList
                                // indices line up with mHouseList.
                                for (i in 0 until mHouseList.size) {
                                    mHouseCheckList.add(false)
                                }

                                // Runs once, because houseIdList stays non-null afterwards and
                                // later replies do not re-apply the stored selection. Example:
                                // houseIds "12,15" splits into ["12","15"], and the house whose
                                // houseId is "15" gets its flag set to true.
                                if (houseIdList == null && mHouseList.isNotEmpty()) {
                                    houseIdList = baseVehicle.houseIds.split(",")
                                    for (i in mHouseList.indices) {
                                        houseIdList!!.forEach {
                                            if (mHouseList[i].houseId == it) {
                                                mHouseCheckList[i] = true
                                            }
                                        }
                                    }
                                    // Refreshes a second time so the newly ticked flags are shown.
                                    mUniversalAdapter.refresh(mHouseList as ArrayList<House>)
                                }
                            }
                        }
                    })
                }
            })
    }

    /**
     * Swaps the "choose colour" prompts for swatch rows that show the stored plate and body
     * colours. Each view's background must be a GradientDrawable for the tint to apply, and the
     * colour lists must already hold the stored positions.
     */
    private fun initVehicleColor() {
        root.findViewById<TextView>(R.id.tv_plate_color).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.ll_selected_plate_color).visibility = View.VISIBLE
        val viewPlateColor = root.findViewById<View>(R.id.view_selected_plate_color)
        (viewPlateColor.background as GradientDrawable).setColor(
            resources.getColor(
                mPlateColorList[mPlateColorPosition].colorRes
            )
        )
        root.findViewById<TextView>(R.id.tv_selected_plate_color_name).text =
            mPlateColorList[mPlateColorPosition].colorName


        root.findViewById<TextView>(R.id.tv_vehicle_color).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.ll_selected_color).visibility = View.VISIBLE
        val viewColor = root.findViewById<View>(R.id.view_selected_color)
        (viewColor.background as GradientDrawable).setColor(
            resources.getColor(
                mVehicleColorList[mVehicleColorPosition].colorRes
            )
        )
        root.findViewById<TextView>(R.id.tv_selected_color_name).text =
            mVehicleColorList[mVehicleColorPosition].colorName
    }

    /**
     * Builds the colour choices, then starts the chain detail request, house request and form
     * update.
     */
    override fun initData() {
        mHouseList = ArrayList()
        mHouseCheckList = ArrayList()

        val vehicleColorNameArray = resources.getStringArray(R.array.vehicle_color_name)
        val vehicleColorNameList = vehicleColorNameArray.toMutableList()
        // The list is filled only when empty, so running initData again does not duplicate
        // entries. Colour i resolves to the resource named vehicle_select_color_i, and
        // getIdentifier gives 0 when that resource is missing.
        if (mVehicleColorList.size == 0) {
            for (i in 0 until vehicleColorNameList.size) {
                val colorRes = resources.getIdentifier(
                    "vehicle_select_color_$i",
                    "color",
                    activity?.packageName
                )
                val vehicleColor = VehicleColor(vehicleColorNameList[i], colorRes)
                mVehicleColorList.add(vehicleColor)
            }
        }

        // There are only two plate choices, taken from entries 0 and 6 of the vehicle colour names
        // and colours. Plate position 0 therefore shows colour 0, and position 1 shows colour 6.
        if (mPlateColorList.size == 0) {
            mPlateColorList.add(
                VehicleColor(
                    vehicleColorNameList[0],
                    resources.getIdentifier("vehicle_select_color_0", "color", activity?.packageName)
                )
            )
            mPlateColorList.add(
                VehicleColor(
                    vehicleColorNameList[6],
                    resources.getIdentifier("vehicle_select_color_6", "color", activity?.packageName)
                )
            )
        }

        mVehicleServer.sendGetVehicleHouseDetailRequest(
            VehicleHouseDetailParam(baseVehicle.vehicleHouseId),
            object : VehicleServer.OnGetVehicleHouseDetailListener {
                override fun response(code: String, message: String, vehicle: Vehicle) {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            if (code == "0" || code == "null") {
                                ToastUtil.show(activity, message)
                                return
                            }

                            // The detail reply's vehicleHouseId is overwritten with the id already
                            // held, so the later save uses the id the fragment was opened with.
                            vehicle.vehicleHouseId = baseVehicle.vehicleHouseId
                            baseVehicle = vehicle
                            baseActivityView.findViewById<TextView>(R.id.tv_fail_reason).text = baseVehicle.idea
                            root.findViewById<EditText>(R.id.et_owner_phone).setText(baseVehicle.ownerPhone)
                            // Houses load only after baseVehicle holds the detail copy, because
                            // checkHouse reads its houseIds.
                            checkHouse()
                        }
                    })
                }
            })
    }

    override fun initListener() {
        super.initListener()
        // Removes the click handler the add form sets here, so the vehicle type cannot be changed
        // while editing.
        root.findViewById<TextView>(R.id.tv_vehicle_type).setOnClickListener(null)
        root.findViewById<TextView>(R.id.tv_confirm).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val ownerName = root.findViewById<EditText>(R.id.et_owner_name).text.toString()
                val ownerPhone = root.findViewById<EditText>(R.id.et_owner_phone).text.toString()
                // Checks run in form order and stop at the first empty field or unselected colour
                // (position -1), showing that field's hint.
                if (ownerName == "") {
                    ToastUtil.show(activity, R.string.hint_pls_enter_owner_name)
                    return
                }

                if (ownerPhone == "") {
                    ToastUtil.show(activity, R.string.hint_pls_enter_owner_phone)
                    return
                }

                val vehicleNumber = root.findViewById<EditText>(R.id.et_electric_bicycle_number_plate).text.toString()
                if (vehicleNumber == "") {
                    ToastUtil.show(activity, R.string.hint_pls_enter_electric_bicycle_number_plate)
                    return
                }

                if (mPlateColorPosition == -1) {
                    ToastUtil.show(activity, R.string.hint_pls_select_plate_color)
                    return
                }

                if (mVehicleColorPosition == -1) {
                    ToastUtil.show(activity, R.string.hint_pls_select_ebike_color)
                    return
                }

                // The plate field is upper-cased in place before the request reads it back, so
                // "ab123" is sent as "AB123".
                root.findViewById<EditText>(R.id.et_electric_bicycle_number_plate).setText(root.findViewById<EditText>(R.id.et_electric_bicycle_number_plate).text.toString().toUpperCase())
                DialogUtil.showById(activity, R.string.hint_vehicle_info_uploading_pls_wait)

                // The dialog shown above stays up until the save reply is posted back to the main
                // looper.
                GlobalScope.launch {
                    val bindHouseIds = ArrayList<SaveVehicleParam.BindHouseIds>()
                    for (i in 0 until mHouseList.size) {
                        if (mHouseCheckList[i]) {
                            bindHouseIds.add(SaveVehicleParam.BindHouseIds(mHouseList[i].communityId, mHouseList[i].houseId))
                        }
                    }
                    // Sends the held vehicleHouseId with the form values. The colour choices go as
                    // their list positions in string form, so plate position 1 is sent as "1".
                    val saveVehicleParam = SaveVehicleParam(baseVehicle.vehicleHouseId,
                        2, root.findViewById<EditText>(R.id.et_electric_bicycle_number_plate).text.toString(),
                        ownerName, ownerPhone, mVehicleColorPosition.toString(), mPlateColorPosition.toString(),
                        "", null)

                    mVehicleServer.sendSaveVehicleRequest(saveVehicleParam,
                        object : VehicleServer.OnSaveVehicleListener {
                            override fun response(code: String, message: String) {
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        // The dialog is dismissed for both outcomes before the
                                        // code is checked.
                                        DialogUtil.dismiss()

                                        if (code == "0" || code == "null") {
                                            ToastUtil.show(activity, message)
                                            return
                                        }

                                        ToastUtil.show(activity, R.string.hint_vehicle_modify_success)
                                        // On success the activity closes, unless the fragment is
                                        // already detached.
                                        activity?.finish()
                                    }
                                })
                            }
                        })
                }
            }
        })
    }

    /**
     * Adjusts the add form for editing: adds 10dp of top padding, greys out and locks the vehicle
     * type, hides the house list and relabels the button. It then pre-fills the fields from
     * baseVehicle.
     */
    override fun initView() {
        super.initView()
        root.findViewById<LinearLayout>(R.id.ll_root).setPadding(0, DensityUtil.dip2px(activity, 10f), 0,0)
        root.findViewById<TextView>(R.id.tv_vehicle_type).setTextColor(resources.getColor(R.color.normal_text_color))
        root.findViewById<View>(R.id.view_vehicle_type).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.ll_house_list).visibility = View.GONE
        root.findViewById<TextView>(R.id.tv_vehicle_type).isClickable = false
        root.findViewById<TextView>(R.id.tv_confirm).setText(R.string.submit_again)
        root.findViewById<EditText>(R.id.et_owner_name).setText(baseVehicle.ownerName)
        root.findViewById<EditText>(R.id.et_owner_phone).setText(baseVehicle.ownerPhone)
        root.findViewById<EditText>(R.id.et_electric_bicycle_number_plate).setText(baseVehicle.vehicleNumber)

        initVehicleColor()
    }

    fun initBaseActivity(view: View) {
        baseActivityView = view
    }

    /**
     * Must run before initData and initView, which both read baseVehicle and the colour positions
     * set here.
     */
    fun initBaseVehicle(vehicle: Vehicle) {
        baseVehicle = vehicle
        // Both stored colours must be numeric strings, because toInt throws on anything else. They
        // become list indices, so the plate value must be 0 or 1 to match the two plate choices.
        mPlateColorPosition = baseVehicle.licensePlateColor.toInt()
        mVehicleColorPosition = baseVehicle.bodyColor.toInt()
    }

}
