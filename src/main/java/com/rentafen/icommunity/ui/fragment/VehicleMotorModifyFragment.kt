/*
 * Edits an existing motor vehicle by reusing the add-vehicle screen it extends. The host first
 * passes in the vehicle and an activity view through initBaseVehicle and initBaseActivity, and
 * this must happen before initView or initData read the lateinit fields those calls set. initData
 * builds the color table and asks the server for the vehicle's full detail. It then swaps in the
 * stored vehicle, shows the license photo and calls checkHouse, which loads the user's houses and
 * ticks those already bound. initView prefills the inherited form and initListener validates it
 * and sends a save request carrying the vehicle house id, with every server callback posting back
 * to the main looper and treating any code other than "0" or "null" as success.
 */
package com.rentafen.icommunity.ui.fragment

import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.SaveVehicleParam
import com.rentafen.icommunity.biz.parameter.VehicleHouseDetailParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.Vehicle
import com.rentafen.icommunity.biz.response.VehicleColor
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.VehicleServer
import com.rentafen.icommunity.util.ActivityHelper
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import com.parkingwang.keyboard.view.InputView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The form, house list, adapter, keyboard, color positions and license bitmap all come from
 * VehicleMotorAddFragment; this subclass only changes how they are filled and submitted.
 */
class VehicleMotorModifyFragment : VehicleMotorAddFragment() {

    /**
     * Read when the detail response arrives to show baseVehicle.idea in tv_fail_reason; if
     * initBaseActivity was never called, that callback throws.
     */
    private lateinit var baseActivityView: View
    /**
     * Assigned once in checkHouse; once it is initialized, later house loads no longer re-tick
     * bound houses.
     */
    private lateinit var houseIdList: List<String>
    /**
     * Starts as the vehicle given to initBaseVehicle and is replaced by the server's detail copy
     * in initData, which keeps the original vehicleHouseId.
     */
    private lateinit var baseVehicle: Vehicle

    //获取用户房屋并勾选已绑定的房屋
    private fun checkHouse() {
        houseServer.sendFindUserHouseByTypeRequest(
            "5",
            object : HouseServer.OnFindUserHouseByTypeListener {
                override fun response(code: String, message: String, houses: MutableList<House>?) {
                    Handler(Looper.getMainLooper()).post {
                        if (code != "0" && code != "null") {
                            houses?.let {
                                houseList.clear()
                                houseList.addAll(it)
                                universalAdapter.refresh(houseList as ArrayList<House>)
                                // Flags are appended, one false per house, so houseCheckList lines
                                // up by index with houseList only while it starts empty, as
                                // initData leaves it.
                                for (i in 0 until houseList.size) {
                                    houseCheckList.add(false)
                                }
                                //判断被选中房屋
                                if (this@VehicleMotorModifyFragment::houseIdList.isInitialized || houseList.size == 0) {
                                    return@post
                                }
                                // houseIds is a comma-separated string, so "h1,h3" gives
                                // ["h1","h3"] and only houses whose houseId equals one of those
                                // strings exactly are ticked.
                                houseIdList = baseVehicle.houseIds.split(",")
                                for (i in 0 until houseList.size) {
                                    for (houseId in houseIdList) {
                                        if (houseList[i].houseId == houseId) {
                                            houseCheckList[i] = true
                                        }
                                    }
                                }
                                // A second refresh so the adapter shows the ticks set after the
                                // first one.
                                universalAdapter.refresh(houseList as ArrayList<House>)
                            }
                        } else {
                            ToastUtil.show(activity, message)
                        }
                    }
                }
            })
    }

    //显示车牌颜色和车身颜色
    private fun initVehicleColor() {
        //选中车牌颜色
        when (plateColorPosition) {
            // Plate color positions 1 to 3 each pick a plate background image; any other value
            // leaves the current background.
            1 -> {
                root.findViewById<TextView>(R.id.view_selected)
                    .setBackgroundResource(R.mipmap.zhsq_mycar_icon_ecar)
            }
            2 -> {
                root.findViewById<TextView>(R.id.view_selected)
                    .setBackgroundResource(R.mipmap.zhsq_mycar_icon_blue)
            }
            3 -> {
                root.findViewById<TextView>(R.id.view_selected)
                    .setBackgroundResource(R.mipmap.zhsq_mycar_icon_yellow)
            }
            else -> {
            }
        }
        //选中车牌
        root.findViewById<TextView>(R.id.view_selected).text = ""
        //选中车身颜色
        root.findViewById<TextView>(R.id.tv_vehicle_color).visibility = View.GONE
        // Indexes vehicleColorList by vehicleColorPosition, so the list must already hold that
        // entry; a position of -1 or one past the end throws.
        root.findViewById<LinearLayout>(R.id.ll_selected_color).visibility = View.VISIBLE
        (root.findViewById<View>(R.id.view_selected_color).background as GradientDrawable).setColor(
            resources.getColor(
                vehicleColorList[vehicleColorPosition].colorRes
            )
        )
        root.findViewById<TextView>(R.id.tv_selected_color_name).text =
            vehicleColorList[vehicleColorPosition].colorName
    }


    /**
     * Fresh empty lists for houses and their flags, so checkHouse fills both from the same
     * starting point and they stay in step.
     */
    override fun initData() {
        houseList = ArrayList()
        houseCheckList = ArrayList()
        //获取车辆颜色资源
        if (vehicleColorList.size == 0) {
            val stringArray = resources.getStringArray(R.array.vehicle_color_name)
            stringArray.toMutableList().let {
                for (i in 0 until it.size) {
                    // Each color resource is found by name from its index, so the third name (i =
                    // 2) pairs with color "vehicle_select_color_2"; getIdentifier returns 0 when
                    // no such resource exists.
                    val identifier = resources.getIdentifier(
                        "vehicle_select_color_$i",
                        "color",
                        activity?.packageName
                    )
                    val colorName = it[i]
                    val color = VehicleColor(colorName, identifier)
                    vehicleColorList.add(color)
                }
            }
        }
        //获取车辆详情
        vehicleServer.sendGetVehicleHouseDetailRequest(
            VehicleHouseDetailParam(baseVehicle.vehicleHouseId),
            object : VehicleServer.OnGetVehicleHouseDetailListener {
                override fun response(code: String, message: String, vehicle: Vehicle) {
                    Handler(Looper.getMainLooper()).post {
                        if (code != "0" && code != "null") {
                            vehicle.apply {
                                // Inside apply, baseVehicle still names the fragment's field, so
                                // the response takes the id the screen was opened with before it
                                // replaces baseVehicle, and the later save sends that same id.
                                vehicleHouseId = baseVehicle.vehicleHouseId
                                baseVehicle = vehicle
                            }
                            root.findViewById<SimpleDraweeView>(R.id.iv_driving_license)
                                .setImageURI(baseVehicle.licenseUrl)
                            // The upload prompt is hidden because a license photo is already
                            // shown.
                            root.findViewById<TextView>(R.id.tv_upload).visibility = View.GONE
                            baseActivityView.findViewById<TextView>(R.id.tv_fail_reason).text =
                                baseVehicle.idea
                            // A detached fragment (the screen was left) loads no photo.
                            ActivityHelper.loadBitmap(
                                activity ?: return@post,
                                baseVehicle.licenseUrl,
                                object : ActivityHelper.BitmapLoadCallback {
                                    override fun onBitmapLoaded(bitmap: Bitmap?) {
                                        bitmap?.let {
                                            // Only a non-null bitmap replaces
                                            // mDrivingLicenseBitmap; after a failed load the
                                            // earlier value stays and is what the save encodes.
                                            mDrivingLicenseBitmap = bitmap
                                        }
                                    }
                                })
                            // Reached only when activity was non-null above, because the early
                            // return also skips this phone fill and the house load.
                            root.findViewById<EditText>(R.id.et_owner_phone).setText(baseVehicle.ownerPhone)
                            checkHouse()
                        } else {
                            ToastUtil.show(activity, message)
                        }
                    }
                }
            })
    }

    /**
     * Runs the parent setup first, then reshapes it for editing: the vehicle type is greyed and
     * fixed, the house list is hidden, the confirm button reads as resubmit, and the stored owner,
     * colors and plate are filled in.
     */
    override fun initView() {
        super.initView()
        //root layout
        root.findViewById<LinearLayout>(R.id.ll_root)
            .setPadding(0, DensityUtil.dip2px(activity, 10f), 0, 0)
        //vehicle type
        root.findViewById<TextView>(R.id.tv_vehicle_type)
            .setTextColor(resources.getColor(R.color.normal_text_color))
        root.findViewById<View>(R.id.view_vehicle_type).visibility = View.GONE
        //house choose list
        root.findViewById<LinearLayout>(R.id.ll_house_list).visibility = View.GONE
        //vehicle type
        root.findViewById<LinearLayout>(R.id.ll_vehicle_type).isClickable = false
        //save
        root.findViewById<TextView>(R.id.tv_confirm).setText(R.string.submit_again)
        //owner name
        root.findViewById<EditText>(R.id.et_owner_name).setText(baseVehicle.ownerName)
        //owner phone
        root.findViewById<EditText>(R.id.et_owner_phone).setText(baseVehicle.ownerPhone)
        //choose select view
        initVehicleColor()

        // Shows the stored plate number in the input view.
        root.findViewById<InputView>(R.id.input_view).updateNumber(baseVehicle.vehicleNumber)
        //update keyboard layout
        if (baseVehicle.licensePlateColor == 1.toString()) {
            popupKeyboard.controller.updateNumberLockType(baseVehicle.vehicleNumber, true)
        } else {
            popupKeyboard.controller.updateNumberLockType(baseVehicle.vehicleNumber, false)
        }
    }

    override fun initListener() {
        super.initListener()
        //关闭键盘，车牌颜色选择
        root.findViewById<LinearLayout>(R.id.ll_vehicle_type).setOnClickListener {
            dismissKeyBoard()
        }
        //点击再次提交
        root.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            //车主姓名
            val ownerName = root.findViewById<EditText>(R.id.et_owner_name).text.toString()
            //车主手机号
            val ownerPhone = root.findViewById<EditText>(R.id.et_owner_phone).text.toString()

            // The checks run in a fixed order and stop at the first failure, each with its own
            // toast: owner name, owner phone, plate complete, plate color, body color, then plate
            // length.
            if ("" == ownerName) {
                ToastUtil.show(activity, R.string.hint_pls_enter_owner_name)
                return@setOnClickListener
            }

            if ("" == ownerPhone) {
                ToastUtil.show(activity, R.string.hint_pls_enter_owner_phone)
                return@setOnClickListener
            }

            //检查车牌号输入
            if (!root.findViewById<InputView>(R.id.input_view).isCompleted()) {
                ToastUtil.show(activity, R.string.hint_pls_enter_number_plate)
                return@setOnClickListener
            }
            //检测车牌颜色选择
            if (plateColorPosition == -1) {
                ToastUtil.show(activity, R.string.hint_pls_select_plate_color)
                return@setOnClickListener
            }
            //检查车身颜色选择
            if (vehicleColorPosition == -1) {
                ToastUtil.show(activity, R.string.hint_pls_select_vehicle_color)
                return@setOnClickListener
            }
            //检查输入车牌号
            when (plateColorPosition) {
                // Position 1 requires an 8-character number and positions 2 and 3 require 7; any
                // other position skips the length check.
                1 -> {
                    if (root.findViewById<InputView>(R.id.input_view).number.length != 8) {
                        ToastUtil.show(activity, R.string.hint_pls_enter_number_plate)
                        return@setOnClickListener
                    }
                }
                2, 3 -> {
                    if (root.findViewById<InputView>(R.id.input_view).number.length != 7) {
                        ToastUtil.show(activity, R.string.hint_pls_enter_number_plate)
                        return@setOnClickListener
                    }
                }
                else -> {
                }
            }

            // The waiting dialog stays up until the save callback dismisses it.
            DialogUtil.showById(activity, R.string.hint_vehicle_info_uploading_pls_wait)

            // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so the Base64
            // encoding happens off the main thread and the reply is posted back to the main
            // looper.
            GlobalScope.launch {
                val bindHouseList = arrayListOf<SaveVehicleParam.BindHouseIds>()
                //通过选择获取绑定的房屋信息
                for (i in 0 until houseList.size) {
                    if (houseCheckList[i]) {
                        bindHouseList.add(
                            SaveVehicleParam.BindHouseIds(
                                houseList[i].communityId,
                                houseList[i].houseId
                            )
                        )
                    }
                }
                // Colors are sent as their position numbers, so vehicleColorPosition 4 becomes
                // bodyColor "4"; vehicleType is fixed at 1.
                val param = SaveVehicleParam(
                    //因为是修改信息，所有带有车辆ID
                    vehicleHouseId = baseVehicle.vehicleHouseId,
                    vehicleType = 1,
                    //车牌号
                    licensePlateNumber = root.findViewById<InputView>(R.id.input_view).number,
                    ownerName = ownerName,
                    ownerPhone = ownerPhone,
                    //颜色序号
                    bodyColor = vehicleColorPosition.toString(),
                    //车牌颜色
                    licensePlateColor = plateColorPosition.toString(),
                    //图片的base64
                    vehicleBase64 = BitmapUtil.toBase64(mDrivingLicenseBitmap),
                    //绑定的房屋ids
                    bindHouseIds = null
                )
                vehicleServer.sendSaveVehicleRequest(param,
                    object : VehicleServer.OnSaveVehicleListener {
                        override fun response(code: String, message: String) {
                            Handler(Looper.getMainLooper()).post {
                                // The dialog is dismissed for both outcomes, and only a successful
                                // save closes the hosting activity.
                                DialogUtil.dismiss()
                                if (code != "0" && code != "null") {
                                    ToastUtil.show(activity, R.string.hint_vehicle_modify_success)
                                    activity?.finish()
                                } else {
                                    ToastUtil.show(activity, message)
                                }
                            }

                        }
                    })
            }
        }
    }

    /**
     * 错误提示
     */
    fun initBaseActivity(view: View) {
        // Must be called before the detail response arrives, because that callback writes into
        // this view.
        baseActivityView = view
    }

    /**
     * Must run before initView and initData, which read baseVehicle. The stored plate and body
     * colors are parsed into the inherited positions, and toInt throws NumberFormatException on a
     * non-numeric string.
     */
    fun initBaseVehicle(vehicle: Vehicle) {
        baseVehicle = vehicle
        plateColorPosition = baseVehicle.licensePlateColor.toInt()
        vehicleColorPosition = baseVehicle.bodyColor.toInt()
    }
}
