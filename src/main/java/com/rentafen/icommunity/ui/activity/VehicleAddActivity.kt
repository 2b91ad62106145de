/*
 * Shows the vehicle forms in the view_fragment container. onCreate wires the e-bike form's
 * motor-selected callback and then shows that form, and the callback swaps in the motor form with
 * a replace transaction. Both forms are made lazily and kept for the activity's life, so showing
 * one again reuses the same instance. Back presses go to the motor form first, and the shared
 * DialogUtil dialog is dismissed when the activity is destroyed.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.fragment.VehicleEbikeAddFragment
import com.rentafen.icommunity.ui.fragment.VehicleMotorAddFragment
import com.rentafen.icommunity.util.DialogUtil
import kotlinx.android.synthetic.main.activity_vehicle_add.*

/**
 * 添加车辆：电动车表单，选择机动车类型时换成机动车表单
 */
class VehicleAddActivity : BaseActivity() {

    private val mVehicleEbikeAddFragment by lazy { VehicleEbikeAddFragment() }
    // Lazy, so the motor form object is made the first time it is shown or the first time
    // onBackPressed asks it to handle Back.
    private val mVehicleMotorAddFragment by lazy { VehicleMotorAddFragment() }

    private val mOnVehicleTypeSelectedListener = object : VehicleEbikeAddFragment.OnVehicleMotorSelectedListener {
        // The type argument is not read; every motor selection shows the same motor form.
        override fun onVehicleMotorSelected(type: Int) {
            showFragment(mVehicleMotorAddFragment)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_add)
        setStatusBarLightMode(this)
        tool_bar.title = ""
        tv_title.setText(R.string.add_vehicle)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)

        // The listener is set before the form is committed, so the callback is in place once the
        // form can be used.
        mVehicleEbikeAddFragment.setOnVehicleTypeSelectedListener(mOnVehicleTypeSelectedListener)
        showFragment(mVehicleEbikeAddFragment)
    }

    private fun showFragment(fragment: Fragment) {
        // replace removes whatever form is in view_fragment, and no back-stack entry is added, so
        // Back does not return to the previous form.
        supportFragmentManager.beginTransaction().replace(R.id.view_fragment, fragment).commit()
    }

    override fun onBackPressed() {
        // The motor form closes its plate keyboard first
        if (!mVehicleMotorAddFragment.handleBackPress()) {
            // The activity handles Back only when the motor form did not consume it.
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the dialog DialogUtil may still be showing, so it does not outlive this window.
        DialogUtil.dismiss()
    }
}
