/*
 * Opens a door over Bluetooth LE from OpenDoorActivity, with Android's Bluetooth stack shadowed by
 * Robolectric. The test runs three cases in turn: no door advertising, so the scan times out; a
 * door whose GATT accepts the write; and one that refuses it. A house is bound and a lock booked
 * through BackendServer first. The lock number the backend assigns is then compared with the bytes
 * written to the door's characteristic.
 */
package com.rentafen.icommunity

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rentafen.icommunity.biz.parameter.LockApplyParam
import com.rentafen.icommunity.ui.activity.OpenDoorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class OpenDoorTest {
    /** The door's Bluetooth module in reach, named as BluetoothHelper looks for it, with the service and characteristic it
     *  writes; a door that refuses answers each write with an error. */
    private fun doorInReach(refuses: Boolean): BluetoothDevice {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val door = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(door).setName("EG_864162045125617")
        val service = BluetoothGattService(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        // The interceptor runs when the app connects to the device. It makes the service
        // discoverable and sets an error write result for a refusing door. It then reports the
        // device as connected.
        shadowOf(door).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            if (refuses) shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
            shadowOf(gatt).notifyConnection(door.address)
        }
        // A scan result with an RSSI of -50 puts the door into the next LE scan.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(door, null, -50, 0))
        return door
    }

    @Test
    fun doorOfBoundHouseOpensOverBluetooth() {
        val token = signedInUser("13860000001")
        val house = boundHouse(token)
        // Takes the date of the fourth entry (index 3) of the backend's order/date list as the
        // booking day.
        val day = JsonParser.parseString(BackendServer.call("GET", "order/date", token, null)).asJsonObject["data"].asJsonArray[3].asJsonObject["date"].asString
        BackendServer.call("POST", "lock/add", token, Gson().toJson(LockApplyParam(house.houseId, "13860000001", day, "09:00-12:00", "1")))
        // Reads the lock number stored for this house. single fails if the booking stored no lock
        // or more than one.
        val lockNo = BackendServer.table("locks").single { it["houseId"].asString == house.houseId }["lockNo"].asString
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val page = Robolectric.buildActivity(OpenDoorActivity::class.java).setup().get()

        // no door in reach: the scan ends after its 20 s without it
        page.findViewById<View>(R.id.ll_open).performClick()
        waitFor("the scan") { ShadowToast.getTextOfLatestToast() == "开始扫描" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals("未找到门禁，请点击重试", ShadowToast.getTextOfLatestToast())

        val door = doorInReach(refuses = false)
        page.findViewById<View>(R.id.ll_open).performClick()
        waitFor("the door to open") { ShadowToast.getTextOfLatestToast() == "开门成功" }
        // The door must have exactly one GATT connection recorded, and its latest written bytes
        // are the open command.
        val written = shadowOf(shadowOf(door).bluetoothGatts.single()).latestWrittenBytes
        // the command names the house's lock after the opening byte
        assertEquals(lockNo, String(written, 1, written.size - 1))

        // Sets up the device again at the same address, now refusing writes. The failure toast
        // must follow even though the connection itself succeeds.
        doorInReach(refuses = true)
        page.findViewById<View>(R.id.ll_open).performClick()
        waitFor("the refused write") { ShadowToast.getTextOfLatestToast() == "开门失败，请点击重试" }
    }
}
