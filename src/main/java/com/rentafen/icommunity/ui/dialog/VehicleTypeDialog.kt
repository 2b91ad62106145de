/*
 * Offers two fixed vehicle choices and a cancel button in a full-width dialog. Each choice reports
 * its integer code to the listener and then closes the dialog. onCreate inflates the layout, wires
 * the buttons, and then positions the window in the same way as RepairPublicTypeDialog.
 */
package com.rentafen.icommunity.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.LinearLayout
import com.rentafen.icommunity.R

class VehicleTypeDialog(private val activity: Activity) :
    Dialog(activity, R.style.ActionSheetDialogStyle) {

    /**
     * Optional; with none set, the choice buttons only close the dialog.
     */
    private var onSelectVehicleTypeListener: OnSelectVehicleTypeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_vehicle_type)

        initListener()

        setViewLocation()
        setCanceledOnTouchOutside(true)
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.btn_motor_vehicle).setOnClickListener {
            // The code is passed before cancel(), so the listener runs while the dialog is still
            // showing.
            onSelectVehicleTypeListener?.onVehicleTypeSelected(1)
            cancel()
        }

        findViewById<LinearLayout>(R.id.btn_electric_bicycle).setOnClickListener {
            onSelectVehicleTypeListener?.onVehicleTypeSelected(2)
            cancel()
        }

        findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener {
            cancel()
        }
    }

    private fun setViewLocation() {
        val metrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        // heightPixels becomes the window's y offset below, for example 1280 on a 1280-pixel-tall
        // display.
        val height = metrics.heightPixels

        val dialogWindow = window
        val p = dialogWindow.attributes // 获取对话框当前的参数值
        p.x = 0 // 新位置X坐标
        p.y = height // 新位置Y坐标
        p.width = ViewGroup.LayoutParams.MATCH_PARENT // 宽度
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT // 高度
        onWindowAttributesChanged(p)
    }

    /**
     * Replaces any earlier listener; only the latest one is told of a choice.
     */
    fun setOnSelectVehicleTypeListener(onSelectVehicleTypeListener: OnSelectVehicleTypeListener) {
        this.onSelectVehicleTypeListener = onSelectVehicleTypeListener
    }

    interface OnSelectVehicleTypeListener {
        /**
         * 车辆类型
         * @param type 1 机动车 2 电瓶车
         */
        fun onVehicleTypeSelected(type: Int)
    }
}
