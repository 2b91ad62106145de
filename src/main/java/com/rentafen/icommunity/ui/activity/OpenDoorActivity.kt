/*
 * Reads the current house once when created. Tapping the open button sends an OkHttp GET with the
 * token header and runs Filter's checks on the HTTP code and the body code. The returned data then
 * goes to BluetoothHelper on the UI thread. Results reach the user as toasts. The wait dialog
 * shown at the start is dismissed on network failure and before the Bluetooth step.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.alibaba.fastjson.JSON
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.server.Filter
import com.rentafen.icommunity.biz.server.OkHttpClientProvider
import com.rentafen.icommunity.bluetooth.BluetoothHelper
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * 蓝牙开门：向服务端取当前房屋的开门数据，再经蓝牙写给门禁
 */
class OpenDoorActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_door)
        setStatusBarLightMode(this)
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.open_door)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))

        // The house is captured here, so a house chosen elsewhere while this screen stays open is
        // not seen until the activity is recreated.
        val house = CommunityApplication.getInstance().currentHouse
        // With no house the label stays empty, and a tap only shows the select-house hint.
        findViewById<TextView>(R.id.tv_house).text = house?.let { it.communityName + it.houseName } ?: ""
        findViewById<View>(R.id.ll_open).setOnClickListener {
            if (house == null) ToastUtil.show(this, R.string.hint_pls_select_house) else openDoor(house.houseId)
        }
    }

    /**
     * Only a granted Bluetooth request restarts the scan; any other result is ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 888: BluetoothHelper asked the user to switch Bluetooth on
        if (requestCode == 888 && resultCode == RESULT_OK) BluetoothHelper.scan()
    }

    private fun openDoor(houseId: String) {
        DialogUtil.showById(this, R.string.hint_wait)
        val request = Request.Builder().url(ApiUrls.bluetoothOpenUrl + "?houseId=" + houseId)
            .header("token", CommunityApplication.getInstance().token).get().build()
        OkHttpClientProvider().newCall(request).enqueue(object : Callback {
            // OkHttp runs enqueue callbacks on a background thread, hence the switch to the UI
            // thread before touching the dialog or toasts.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    DialogUtil.dismiss()
                    ToastUtil.show(this@OpenDoorActivity, "网络连接超时，请重试")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // When Filter claims the HTTP code the method stops here, without parsing the body
                // or dismissing the dialog in this code.
                if (Filter.interceptResponseCode(this@OpenDoorActivity, response.code())) return
                // The body is read once and parsed with fastjson; code and message go to Filter,
                // and only data is used after that.
                val json = JSON.parseObject(response.body()?.string())
                if (Filter.interceptBodyCode(this@OpenDoorActivity, json.getString("code"), json.getString("message"))) return
                // The data is the hex command that the door's Bluetooth module takes
                runOnUiThread {
                    DialogUtil.dismiss()
                    BluetoothHelper.initBlueTooth(this@OpenDoorActivity, json.getString("data"),
                        object : BluetoothHelper.OnBluetoothOpenDoorListener {
                            override fun onResult(success: Boolean, msg: String) {
                                // The Bluetooth result may arrive off the UI thread, so the toast
                                // is posted again.
                                runOnUiThread { ToastUtil.show(this@OpenDoorActivity, if (success) "开门成功" else msg) }
                            }
                        })
                }
            }
        })
    }
}
