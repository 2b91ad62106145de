/*
 * Shows an edit screen for the Vehicle passed in the launching intent by placing one of two edit
 * fragments, chosen by the vehicle's type, in the view_fragment container. onCreate sets up the
 * toolbar and the error panel's close button first. Each fragment is given the vehicle and the
 * window's decor view before its transaction commits. Back presses go to the motor fragment first,
 * and onDestroy unregisters from the default EventBus and calls DialogUtil.dismiss.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Vehicle
import com.rentafen.icommunity.ui.fragment.VehicleEbikeModifyFragment
import com.rentafen.icommunity.ui.fragment.VehicleMotorModifyFragment
import com.rentafen.icommunity.util.DialogUtil

import org.greenrobot.eventbus.EventBus

class VehicleModifyActivity : BaseActivity() {
    private val TAG = "VehicleModifyActivity"

    /**
     * Lazy, so a fragment is built only when first touched; onCreate touches just the one matching
     * the vehicle type.
     */
    private val mVehicleMotorModifyFragment by lazy { VehicleMotorModifyFragment() }
    private val mVehicleEbikeModifyFragment by lazy { VehicleEbikeModifyFragment() }

    private fun initListener() {
        findViewById<View>(R.id.view_error_cancel).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_error_info).visibility = View.GONE
        }
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        // An empty toolbar title leaves the tv_title text as the only heading.
        toolbar.title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.modify_vehicle)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    override fun onBackPressed() {
        // A true result means the fragment used the press; only false falls through to the default
        // back handling.
        if(!mVehicleMotorModifyFragment.handleBackPress()){
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_modify)
        initToolBar()
        initListener()
        // The extra must be a Vehicle; if it is missing or of another type, this cast throws.
        val vehicle = intent.getSerializableExtra("vehicle") as Vehicle
        // Type 1 shows the motor fragment and type 2 the e-bike one; any other value leaves the
        // container empty.
        when (vehicle.type) {
            1 -> {
                //VehicleMotor
                mVehicleMotorModifyFragment.initBaseVehicle(vehicle)
                mVehicleMotorModifyFragment.initBaseActivity(window.decorView)
                supportFragmentManager.beginTransaction().replace(R.id.view_fragment, mVehicleMotorModifyFragment)
                    .commit()
            }
            2 -> {
                //VehicleEBike
                mVehicleEbikeModifyFragment.initBaseVehicle(vehicle)
                mVehicleEbikeModifyFragment.initBaseActivity(window.decorView)
                supportFragmentManager.beginTransaction().replace(R.id.view_fragment, mVehicleEbikeModifyFragment)
                    .commit()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        DialogUtil.dismiss()
    }
}
