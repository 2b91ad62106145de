/*
 * Form for registering a motor vehicle: owner name and phone, plate number typed on a plate
 * keyboard, plate type, body colour, a driving-licence photo and the houses to bind it to.
 * onCreateView runs initData, which builds the house lists and starts the house request, then
 * initView, which wraps those lists in the adapter and attaches the keyboard, then initListener.
 * The choices live in fields that submit reads: plateColorPosition, vehicleColorPosition,
 * mDrivingLicenseBitmap and houseCheckList. submit checks them in turn, sends a SaveVehicleParam
 * and closes the activity once the server accepts it.
 */
package com.rentafen.icommunity.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.parkingwang.keyboard.PopupKeyboard
import com.parkingwang.keyboard.view.InputView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.SaveVehicleParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.VehicleColor
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.VehicleServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.PictureImageEngine
import com.rentafen.icommunity.util.ToastUtil

/**
 * 添加机动车：车牌（车牌键盘）、车牌颜色（1 新能源 2 蓝牌 3 黄牌）、车身颜色、行驶证照片、绑定房屋
 */
open class VehicleMotorAddFragment : Fragment() {

    lateinit var root: View
    val houseServer by lazy { HouseServer() }
    val vehicleServer by lazy { VehicleServer() }
    /**
     * Houses returned by the server; houseCheckList holds one flag per house at the same index,
     * and the response handler refills both lists together.
     */
    lateinit var houseList: MutableList<House>
    lateinit var houseCheckList: MutableList<Boolean>
    lateinit var universalAdapter: UniversalAdapter<House>
    // -1 未选择
    var plateColorPosition = -1
    /**
     * Index into vehicleColorList chosen in the colour dialog, or -1; submit sends it as text, so
     * the first colour goes out as "0".
     */
    var vehicleColorPosition = -1
    val vehicleColorList: MutableList<VehicleColor> = ArrayList()
    /**
     * Set only when the chosen file decodes, so submit can tell through isInitialized whether a
     * usable photo exists.
     */
    lateinit var mDrivingLicenseBitmap: Bitmap
    lateinit var popupKeyboard: PopupKeyboard

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_vehicle_motor_add, container, false)
        // initData must run first because it creates houseList, which initView hands to the
        // adapter.
        initData()
        initView()
        initListener()
        return root
    }

    open fun initData() {
        houseList = ArrayList()
        houseCheckList = ArrayList()
        val names = resources.getStringArray(R.array.vehicle_color_name)
        // The list is filled only while it is empty, so a second initData call does not list every
        // colour twice.
        if (vehicleColorList.size == 0) {
            // Colour i of the name array takes the colour resource named vehicle_select_color_i,
            // e.g. the third name uses vehicle_select_color_2.
            names.forEachIndexed { i, name ->
                vehicleColorList.add(VehicleColor(name, resources.getIdentifier("vehicle_select_color_$i", "color", activity?.packageName)))
            }
        }
        houseServer.sendFindUserHouseByTypeRequest("5", object : HouseServer.OnFindUserHouseByTypeListener {
            override fun response(code: String, message: String, houses: MutableList<House>?) {
                // The list and adapter updates are posted to the main thread; by the time the post
                // runs, initView has set universalAdapter.
                Handler(Looper.getMainLooper()).post {
                    // A code of "0" or the text "null" counts as failure and only shows the server
                    // message; any other code with a house list replaces the list.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(activity, message)
                    } else if (houses != null) {
                        houseList.clear()
                        houseList.addAll(houses)
                        // 默认全部勾选
                        houseCheckList.clear()
                        // One true flag per house, so every bound house is selected until the user
                        // taps it off.
                        houses.forEach { houseCheckList.add(true) }
                        universalAdapter.refresh(houseList as ArrayList<House>)
                    }
                }
            }
        })
    }

    open fun initView() {
        houseServer.initContext(activity!!)
        vehicleServer.initContext(activity!!)
        universalAdapter = UniversalAdapter(houseList as ArrayList<House>, R.layout.item_vehicle_house, object : UniversalAdapter.OnBindViewListener<House> {
            override fun onBindView(viewHolder: UniversalAdapter<House>.ViewHolder, position: Int) {
                val check = viewHolder.itemView.findViewById<View>(R.id.view_is_check)
                viewHolder.itemView.findViewById<TextView>(R.id.tv_house_address).text =
                    houseList[position].communityName + houseList[position].houseName
                // Each row shows its mark from houseCheckList; a tap flips that flag and the mark
                // in place without rebinding the list.
                check.visibility = if (houseCheckList[position]) View.VISIBLE else View.INVISIBLE
                viewHolder.itemView.setOnClickListener {
                    houseCheckList[position] = !houseCheckList[position]
                    check.visibility = if (houseCheckList[position]) View.VISIBLE else View.INVISIBLE
                }
            }
        })
        root.findViewById<RecyclerView>(R.id.rv_house_list).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = universalAdapter
        }
        // Owner fields start with the signed-in person's name and phone; with no person info they
        // stay empty and submit asks for them.
        root.findViewById<EditText>(R.id.et_owner_name).setText(CommunityApplication.getInstance().personInfo?.realName)
        root.findViewById<EditText>(R.id.et_owner_phone).setText(CommunityApplication.getInstance().personInfo?.telphone)
        popupKeyboard = PopupKeyboard(activity)
        // The plate keyboard pops up for input_view; dismissKeyBoard and handleBackPress close it
        // through this object.
        popupKeyboard.attach(root.findViewById(R.id.input_view), activity)
    }

    open fun initListener() {
        root.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener { dismissKeyBoard() }
        root.findViewById<LinearLayout>(R.id.ll_vehicle_type).setOnClickListener { dismissKeyBoard() }
        root.findViewById<TextView>(R.id.view_selected).setOnClickListener {
            dismissKeyBoard()
            // Item order maps to the plate codes in the class comment: which 0, 1, 2 becomes
            // plateColorPosition 1, 2, 3 and picks the matching plate picture below.
            AlertDialog.Builder(requireContext()).setItems(arrayOf("新能源", "蓝牌", "黄牌")) { _, which ->
                plateColorPosition = which + 1
                val plate = root.findViewById<TextView>(R.id.view_selected)
                plate.setBackgroundResource(intArrayOf(R.mipmap.zhsq_mycar_icon_ecar, R.mipmap.zhsq_mycar_icon_blue, R.mipmap.zhsq_mycar_icon_yellow)[which])
                // The label is cleared so the chosen plate picture stands alone; the number
                // already typed is then passed to the keyboard with a flag that is true only for
                // the new-energy item.
                plate.text = ""
                // 新能源车牌为8位
                popupKeyboard.controller.updateNumberLockType(root.findViewById<InputView>(R.id.input_view).number, which == 0)
            }.show()
        }
        root.findViewById<LinearLayout>(R.id.ll_vehicle_color).setOnClickListener {
            dismissKeyBoard()
            AlertDialog.Builder(requireContext()).setItems(vehicleColorList.map { it.colorName }.toTypedArray()) { _, which ->
                vehicleColorPosition = which
                root.findViewById<TextView>(R.id.tv_vehicle_color).visibility = View.GONE
                // Swaps the placeholder for a swatch and name; the swatch background is cast to
                // GradientDrawable, so the layout has to give it a shape drawable.
                root.findViewById<LinearLayout>(R.id.ll_selected_color).visibility = View.VISIBLE
                (root.findViewById<View>(R.id.view_selected_color).background as GradientDrawable).setColor(resources.getColor(vehicleColorList[which].colorRes))
                root.findViewById<TextView>(R.id.tv_selected_color_name).text = vehicleColorList[which].colorName
            }.show()
        }
        root.findViewById<SimpleDraweeView>(R.id.iv_driving_license).setOnClickListener {
            dismissKeyBoard()
            // Single selection, so result holds one picture and only result[0] is read.
            PictureSelector.create(this).openGallery(PictureMimeType.ofImage()).imageEngine(PictureImageEngine)
                .selectionMode(PictureConfig.SINGLE)
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: MutableList<LocalMedia>) {
                        // realPath is preferred; path is used when it is null.
                        val path = result[0].realPath ?: result[0].path
                        // If the file fails to decode, mDrivingLicenseBitmap keeps its earlier
                        // value or stays unset, which submit then reports.
                        BitmapFactory.decodeFile(path)?.let { mDrivingLicenseBitmap = it }
                        root.findViewById<SimpleDraweeView>(R.id.iv_driving_license).setImageURI("file://$path")
                        root.findViewById<TextView>(R.id.tv_upload).visibility = View.GONE
                    }

                    override fun onCancel() {}
                })
        }
        root.findViewById<TextView>(R.id.tv_confirm).setOnClickListener { submit() }
    }

    private fun submit() {
        val ownerName = root.findViewById<EditText>(R.id.et_owner_name).text.toString()
        val ownerPhone = root.findViewById<EditText>(R.id.et_owner_phone).text.toString()
        val number = root.findViewById<InputView>(R.id.input_view).number
        // Checks run in this order and the first failure picks the hint; 0 means all passed. The
        // plate length follows plateColorPosition: with 1 (new energy) an 8-character number is
        // needed, with 2 or 3 a 7-character one, so a 7-character number with new energy chosen is
        // refused.
        val hint = when {
            ownerName == "" -> R.string.hint_pls_enter_owner_name
            ownerPhone == "" -> R.string.hint_pls_enter_owner_phone
            !root.findViewById<InputView>(R.id.input_view).isCompleted -> R.string.hint_pls_enter_number_plate
            plateColorPosition == -1 -> R.string.hint_pls_select_plate_color
            vehicleColorPosition == -1 -> R.string.hint_pls_select_vehicle_color
            // 新能源车牌8位，蓝牌、黄牌7位
            number.length != (if (plateColorPosition == 1) 8 else 7) -> R.string.hint_pls_enter_number_plate
            !this::mDrivingLicenseBitmap.isInitialized -> R.string.hint_pls_upload_driving_license
            else -> 0
        }
        if (hint != 0) {
            ToastUtil.show(activity, hint)
            return
        }
        // The wait dialog stays until the save response arrives, where it is dismissed on either
        // outcome.
        DialogUtil.showById(activity, R.string.hint_vehicle_info_uploading_pls_wait)
        // Only houses whose flag is still true are bound; with none checked the list sent is
        // empty.
        val bindHouseIds = houseList.filterIndexed { i, _ -> houseCheckList[i] }
            .map { SaveVehicleParam.BindHouseIds(it.communityId, it.houseId) }
        // Codes go as text, plate type 1 to 3 and colour index from 0; the licence photo goes as
        // Base64 JPEG text at quality 100 from BitmapUtil.
        val param = SaveVehicleParam("", 1, number, ownerName, ownerPhone, vehicleColorPosition.toString(),
            plateColorPosition.toString(), BitmapUtil.toBase64(mDrivingLicenseBitmap), bindHouseIds)
        vehicleServer.sendSaveVehicleRequest(param, object : VehicleServer.OnSaveVehicleListener {
            override fun response(code: String, message: String) {
                Handler(Looper.getMainLooper()).post {
                    DialogUtil.dismiss()
                    // Same failure rule as the house request; on success the hosting activity is
                    // finished, so the form leaves the screen.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(activity, message)
                    } else {
                        ToastUtil.show(activity, R.string.hint_vehicle_add_success)
                        activity?.finish()
                    }
                }
            }
        })
    }

    /**
     * Every tap handler calls this first so the plate keyboard does not stay over dialogs, the
     * picker or the rest of the form.
     */
    fun dismissKeyBoard() {
        popupKeyboard.dismiss(activity)
    }

    /**
     * 返回键先关闭车牌键盘；键盘已关闭时返回 false
     */
    fun handleBackPress(): Boolean {
        // popupKeyboard is only set in initView, so a back press before the view is built must not
        // touch it.
        if (this::popupKeyboard.isInitialized && popupKeyboard.isShown) {
            dismissKeyBoard()
            return true
        }
        return false
    }
}
