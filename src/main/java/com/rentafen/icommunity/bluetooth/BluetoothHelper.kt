/*
 * Opens a door controller over Bluetooth Low Energy using the FastBle library. initBlueTooth
 * stores the activity, the hex command string and the result listener in shared fields, then scans
 * if Bluetooth is on. Control then passes through callbacks: a scan match stops scanning, saves
 * the MAC and connects, a successful connection raises the MTU, the MTU change writes the command,
 * and the write outcome disconnects and reports. Failures along that chain report false with a
 * message to the listener. initBlueTooth must run first, because the callbacks read the lateinit
 * fields.
 */
package com.rentafen.icommunity.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Intent
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.util.HexUtil
import com.rentafen.icommunity.util.ToastUtil
import java.util.UUID

object BluetoothHelper {

    private val TAG = "BluetoothHelper"

    /**
     * Read by the callbacks for toasts, so any callback firing before initBlueTooth throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity

    private lateinit var mOnBluetoothOpenDoorListener: OnBluetoothOpenDoorListener

    /**
     * Hex text of the door command, handed to ConnectCallback when a device matches.
     */
    private lateinit var mBluetoothData: String

    fun initBlueTooth(
        activity: Activity,
        bluetoothData: String,
        onBluetoothOpenDoorListener: OnBluetoothOpenDoorListener
    ) {
        this.mOnBluetoothOpenDoorListener = onBluetoothOpenDoorListener
        this.mActivity = activity
        this.mBluetoothData = bluetoothData

        // The library is initialised with the application context, then set to retry a failed
        // connection 5 times, 2000 ms apart, and to time out operations after 5000 ms.
        BleManager.getInstance().init(mActivity.application)
        BleManager.getInstance().enableLog(true)
            .setReConnectCount(5, 2000)
            .setOperateTimeout(5000)
        if (BleManager.getInstance().isBlueEnable) {
            ToastUtil.show(mActivity, "蓝牙已打开")
            scan()
        } else {
            ToastUtil.show(mActivity, "您的蓝牙设备尚未打开")
            // When Bluetooth is off, the system enable prompt is started for a result and no scan
            // begins here; scan() is public so it can be started later.
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            mActivity.startActivityForResult(intent, 888)
        }
    }

    /**
     * 按已记录的蓝牙MAC地址扫描设备
     */
    fun scan() {
        // The filter uses the MAC saved by an earlier match. Auto-connect is off because
        // connecting is done explicitly in startConnect.
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setDeviceMac(ReservoirHelper.getBleDeviceMac())
            .setAutoConnect(false)
            .setScanTimeOut(20000)              // 扫描超时时间
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
        BleManager.getInstance().scan(ScanCallback())
    }

    private fun startConnect(device: BleDevice, data: String) {
        BleManager.getInstance().connect(device, ConnectCallback(data))
    }


    /**
     * Carries the command string from the scan match to the write step.
     */
    private class ConnectCallback(private val data: String) : BleGattCallback() {
        override fun onStartConnect() {
            ToastUtil.show(mActivity, "连接中...")
        }

        override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
            mOnBluetoothOpenDoorListener.onResult(false, "连接不成功，请点击重试")
        }

        override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
            ToastUtil.show(mActivity, "连接成功")
            // A 100-byte MTU is requested before writing. The false passed to write disables
            // splitting, so the command goes out as one write and must fit the negotiated size: 97
            // bytes at MTU 100, after the 3-byte ATT header.
            BleManager.getInstance().setMtu(
                bleDevice,
                100,
                object : BleMtuChangedCallback() {
                    override fun onSetMTUFailure(exception: BleException?) {
                        mOnBluetoothOpenDoorListener.onResult(false, "连接不成功，请点击重试")
                    }

                    override fun onMtuChanged(mtu: Int) {
                        val uuid_service = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
                        val uuid_write_cha = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
                        // 开门数据写入完成（门禁应答）后再断开连接并回报结果
                        BleManager.getInstance().write(bleDevice, uuid_service.toString(), uuid_write_cha.toString(),
                            HexUtil.hexToBytes(data), false, object : BleWriteCallback() {
                                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                                    BleManager.getInstance().disconnectAllDevice()
                                    mOnBluetoothOpenDoorListener.onResult(true, "")
                                }

                                override fun onWriteFailure(exception: BleException?) {
                                    BleManager.getInstance().disconnectAllDevice()
                                    mOnBluetoothOpenDoorListener.onResult(false, "开门失败，请点击重试")
                                }
                            })
                    }
                })
        }

        override fun onDisConnected(
            isActiveDisConnected: Boolean,
            device: BleDevice?,
            gatt: BluetoothGatt?,
            status: Int
        ) {
        }
    }

    private class ScanCallback : BleScanCallback() {
        override fun onScanStarted(success: Boolean) {
            if (success) {
                ToastUtil.show(mActivity, "开始扫描")
            } else {
                mOnBluetoothOpenDoorListener.onResult(false, "扫描开启失败")
            }
        }

        override fun onScanning(bleDevice: BleDevice?) {
            bleDevice?.run {
                // Devices are matched by an exact advertised name. Cancelling the scan first stops
                // later matches from starting a second connect, and the saved MAC makes the next
                // scan() filter on this device.
                if (name == "EG_864162045125617") {
                    BleManager.getInstance().cancelScan()
                    ReservoirHelper.setBleDeviceMac(mac)
                    startConnect(bleDevice, mBluetoothData)
                }
            }
        }

        // onScanning 匹配到门禁停止扫描时也会回到这里；扫描结束仍未找到门禁才算失败
        override fun onScanFinished(scanResultList: List<BleDevice>?) {
            if (scanResultList.orEmpty().none { it.name == "EG_864162045125617" }) {
                mOnBluetoothOpenDoorListener.onResult(false, "未找到门禁，请点击重试")
            }
        }
    }

    /**
     * msg is empty on success and a retry hint on failure.
     */
    interface OnBluetoothOpenDoorListener {
        fun onResult(success: Boolean, msg: String)
    }
}
