/*
 * Checks and submits the electric-bike form held by a VehicleEbikeAddFragment. Owner name, owner
 * phone, plate and both colour choices are checked in that order, and the first failure stops with
 * a toast. After that the plate is upper-cased, a wait dialog is shown, and a coroutine builds a
 * SaveVehicleParam from the form and the checked houses and sends it through the fragment's
 * VehicleServer. The reply is handled on the main thread, where the dialog is dismissed and either
 * the server message is shown or the activity is finished.
 */
package com.rentafen.icommunity.ui.fragment

import android.os.Handler
import android.os.Looper
import android.view.View

import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.SaveVehicleParam
import com.rentafen.icommunity.biz.server.VehicleServer
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil

import kotlinx.android.synthetic.main.fragment_vehicle_ebike_add.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SubmitClickListener(private val fragment: VehicleEbikeAddFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val ownerName = fragment.root.et_owner_name.text.toString()
        val ownerPhone = fragment.root.et_owner_phone.text.toString()
        if (ownerName == "") {
            ToastUtil.show(fragment.activity, R.string.hint_pls_enter_owner_name)
            return
        }
        if (ownerPhone == "") {
            ToastUtil.show(fragment.activity, R.string.hint_pls_enter_owner_phone)
            return
        }
        if (fragment.root.et_electric_bicycle_number_plate.text.toString() == "") {
            ToastUtil.show(fragment.activity, R.string.hint_pls_enter_electric_bicycle_number_plate)
            return
        }
        if (fragment.mPlateColorPosition == -1) {
            ToastUtil.show(fragment.activity, R.string.hint_pls_select_plate_color)
            return
        }
        if (fragment.mVehicleColorPosition == -1) {
            ToastUtil.show(fragment.activity, R.string.hint_pls_select_ebike_color)
            return
        }

        // The upper-cased plate is written back before the coroutine starts, so the coroutine's
        // later read sends that form; for example, "ab123" is sent as "AB123".
        fragment.root.et_electric_bicycle_number_plate.setText(fragment.root.et_electric_bicycle_number_plate.text.toString().toUpperCase())
        DialogUtil.showById(fragment.activity, R.string.hint_vehicle_info_uploading_pls_wait)

        GlobalScope.launch {
            val bindHouseIds = ArrayList<SaveVehicleParam.BindHouseIds>()
            // mHouseCheckList is indexed in step with mHouseList, and only houses whose flag is
            // true are bound. If none are checked, an empty list is sent.
            for (i in 0 until fragment.mHouseList.size) {
                if (fragment.mHouseCheckList[i]) {
                    val communityId = fragment.mHouseList[i].communityId
                    val houseId = fragment.mHouseList[i].houseId
                    bindHouseIds.add(SaveVehicleParam.BindHouseIds(communityId, houseId))
                }
            }

            // Both colours are sent as their list positions in text form; for example, the third
            // colour in a list becomes "2".
            val saveVehicleParam = SaveVehicleParam(
                    "",
                    2,
                    fragment.root.et_electric_bicycle_number_plate.text.toString(),
                    ownerName,
                    ownerPhone,
                    fragment.mVehicleColorPosition.toString(),
                    fragment.mPlateColorPosition.toString(),
                    "",
                    bindHouseIds
            )

            fragment.mVehicleServer.sendSaveVehicleRequest(saveVehicleParam, object : VehicleServer.OnSaveVehicleListener {
                override fun response(code: String, message: String) {
                    // Posting to the main looper lets the dialog, toast and finish calls run on
                    // the UI thread, whatever thread the callback arrives on.
                    Handler(Looper.getMainLooper()).post {
                        DialogUtil.dismiss()
                        // The code "0" and the literal text "null" are treated as failure and show
                        // the server's message. Any other code counts as success.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(fragment.activity, message)
                        } else {
                            ToastUtil.show(fragment.activity, R.string.hint_vehicle_add_success)
                            fragment.activity?.finish()
                        }
                    }
                }
            })
        }
    }
}
