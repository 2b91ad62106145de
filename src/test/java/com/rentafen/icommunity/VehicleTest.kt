/*
 * Drives the three vehicle screens under Robolectric against BackendServer, whose tables persist
 * for the whole JVM run. Each test registers its own phone number and binds it to a house nobody
 * owns. It then fills a form through its views and waits on the main looper until the activity
 * finishes or a toast appears. Results are checked in the server's vehicles table, found by plate
 * with single, so every plate used here must be unique across the run. The e-bike test also reads
 * the list back and deletes from a row. The motor-vehicle test calls the photo picker's listener
 * directly, and the correction test seeds vehicles through the HTTP API before opening the modify
 * form.
 */
package com.rentafen.icommunity

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.parkingwang.keyboard.view.InputView
import com.rentafen.icommunity.biz.response.Vehicle
import com.rentafen.icommunity.ui.activity.VehicleActivity
import com.rentafen.icommunity.ui.activity.VehicleAddActivity
import com.rentafen.icommunity.ui.activity.VehicleModifyActivity
import com.yanzhenjie.recyclerview.SwipeMenuLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** A seed house nobody owns yet: the stand-in's state is shared JVM-wide and only a house's first binder becomes its owner. */
@RunWith(RobolectricTestRunner::class)
class VehicleTest {
    /**
     * Asks the adapter for a fresh view of cell i and clicks its ll_color_root, so the selection
     * goes through whatever click listener getView attaches, without laying the grid out.
     */
    private fun GridView.pick(i: Int) = adapter.getView(i, null, this).findViewById<View>(R.id.ll_color_root).performClick()

    @Test
    fun ebikeIsAddedListedAndDeleted() {
        // Phone numbers differ per test because registrations stay in the server for the whole
        // run.
        val house = signedInUser("13830000001").let { boundHouse(it) }
        val add = Robolectric.buildActivity(VehicleAddActivity::class.java).setup().get()
        val form = add.findViewById<View>(R.id.ll_root)
        // The houses load over HTTP after setup; one row is expected because this user has bound
        // exactly one house.
        waitFor("the houses") { form.findViewById<RecyclerView>(R.id.rv_house_list).adapter?.itemCount == 1 }
        form.findViewById<EditText>(R.id.et_owner_name).setText("张三")
        // Typed in lower case: the row is looked up as T3A001 below, so the plate must reach the
        // server upper-cased.
        form.findViewById<EditText>(R.id.et_electric_bicycle_number_plate).setText("t3a001")
        form.findViewById<GridView>(R.id.gv_plate_color).pick(0)
        // Cell 2 of the vehicle colour grid comes back as bodyColor "2" in the saved row.
        form.findViewById<GridView>(R.id.gv_vehicle_color).pick(2)
        form.findViewById<View>(R.id.tv_confirm).performClick()
        // A successful save finishes the activity, so isFinishing marks the end of the request,
        // and the success toast is then the latest one.
        waitFor("the save") { add.isFinishing }
        assertEquals(add.getString(R.string.hint_vehicle_add_success), ShadowToast.getTextOfLatestToast())
        // single fails on zero or several matches, so no other test in the run may use this plate.
        val saved = BackendServer.table("vehicles").single { it["vehicleNumber"].asString == "T3A001" }
        // No vehicle type was chosen on this form, and the row holds type 2; the motor-vehicle
        // test gets type 1.
        assertEquals(2, saved["type"].asInt)
        assertEquals("2", saved["bodyColor"].asString)

        val list = Robolectric.buildActivity(VehicleActivity::class.java, Intent().putExtra("currentHouse", house)).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rv_vehicle_list)
        // the e-bike section divider, then the e-bike
        waitFor("the list") { rv.adapter?.itemCount == 2 }
        // row lays the list out at 1080x1920 first, since view holders exist only after layout;
        // position 1 is the e-bike below its section divider.
        val row = rv.row(1) as SwipeMenuLayout
        assertEquals("T3A001", row.findViewById<TextView>(R.id.tv_number_plate).text.toString())
        ((row.getChildAt(2) as ViewGroup).getChildAt(0)).performClick()
        // The first view inside the row's third child is clicked directly, without a swipe, and
        // opens the dialog whose tv_delete confirms.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_delete).performClick()
        // Two items drop to one, the divider alone, and the server row must be gone as well.
        waitFor("the delete") { rv.adapter?.itemCount == 1 }
        assertTrue(BackendServer.table("vehicles").none { it["vehicleNumber"].asString == "T3A001" })
    }

    @Test
    fun motorVehicleIsAddedWithLicencePhoto() {
        signedInUser("13830000003").let { boundHouse(it) }
        Fresco.initialize(RuntimeEnvironment.getApplication()) // as MainActivity does on the way here
        val add = Robolectric.buildActivity(VehicleAddActivity::class.java).setup().get()
        add.findViewById<View>(R.id.tv_vehicle_type).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_motor_vehicle).performClick()
        waitFor("the houses") { add.findViewById<RecyclerView>(R.id.rv_house_list)?.adapter?.itemCount == 1 }
        val form = add.findViewById<View>(R.id.ll_root)
        // Opens the list dialog behind a field and clicks an item by index through the dialog's
        // ListView, using a view made by its adapter.
        fun pick(id: Int, item: Int) {
            form.findViewById<View>(id).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.adapter.getView(item, null, it), item, 0) }
        }
        form.findViewById<EditText>(R.id.et_owner_name).setText("赵六")
        pick(R.id.view_selected, 1)
        pick(R.id.ll_vehicle_color, 3)
        // updateNumber sets the plate straight on the InputView, without its on-screen keyboard;
        // 京A3C001 is then stored as typed.
        form.findViewById<InputView>(R.id.input_view).updateNumber("京A3C001")
        // A real 40x30 JPEG is written to the cache so the upload carries bytes; the stored URL is
        // fetched later and must not be empty.
        val photo = File(add.cacheDir, "licence.jpg")
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
        form.findViewById<View>(R.id.iv_driving_license).performClick()
        // The click only starts PictureSelectorActivity; the chosen photo reaches the form through
        // the listener called next.
        assertEquals(PictureSelectorActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
        // in callback mode the picker hands its choice to the listener (on Android 10+ the path is a content uri)
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { path = "content://media/external/images/media/7"; realPath = photo.path }))
        form.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("the save") { add.isFinishing }
        assertEquals(add.getString(R.string.hint_vehicle_add_success), ShadowToast.getTextOfLatestToast())
        val saved = BackendServer.table("vehicles").single { it["vehicleNumber"].asString == "京A3C001" }
        assertEquals(1, saved["type"].asInt)
        assertEquals("2", saved["licensePlateColor"].asString)
        // startBackend returns the base URL already kept in the system property, so no second
        // server starts; the licence must be stored under its images/ path.
        assertTrue(saved["licenseUrl"].asString.startsWith(startBackend() + "images/"))
        assertTrue(URL(saved["licenseUrl"].asString).readBytes().isNotEmpty())
    }

    @Test
    fun rejectedEbikeIsCorrected() {
        // The token is kept for the direct API calls that seed vehicles.
        val token = signedInUser("13830000002")
        val house = boundHouse(token)
        // Saves a vehicle straight through the HTTP API, bound to the test's house, and returns
        // the response's data element.
        fun save(plate: String) = JsonParser.parseString(BackendServer.call("POST", "vehicle/saveVehicle", token,
            """{"vehicleType":2,"licensePlateNumber":"$plate","ownerName":"王五","ownerPhone":"13830000002",
            "bodyColor":"1","licensePlateColor":"0","bindHouseIds":[{"houseId":"${house.houseId}"}]}""")).asJsonObject["data"]
        // T3B009 is saved to hold that plate, so the form's first attempt collides with it.
        save("T3B009")
        val data = save("T3B002")
        // the stand-in never rejects, so the vehicle is passed as the list passes a rejected one
        val vehicle = Gson().fromJson(data, Vehicle::class.java).apply { approveResult = "2" }
        // The modify screen takes the whole vehicle from the vehicle extra, so its plate field
        // must show T3B002.
        val modify = Robolectric.buildActivity(VehicleModifyActivity::class.java, Intent().putExtra("vehicle", vehicle)).setup().get()
        val plate = modify.findViewById<EditText>(R.id.et_electric_bicycle_number_plate)
        assertEquals("T3B002", plate.text.toString())
        // a plate another vehicle holds is refused with the server's message and the form stays open
        plate.setText("t3b009")
        // The typed t3b009 collides with T3B009 saved above, so the server refuses and its message
        // becomes the toast.
        modify.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "该车辆已登记" }
        assertTrue(!modify.isFinishing)
        plate.setText("t3b003")
        modify.findViewById<View>(R.id.tv_confirm).performClick()
        // t3b003 is free, so this save succeeds and finishes the activity.
        waitFor("the save") { modify.isFinishing }
        assertEquals(modify.getString(R.string.hint_vehicle_modify_success), ShadowToast.getTextOfLatestToast())
        // Looked up by id because the plate has changed; the row must keep its one bound house.
        val saved = BackendServer.table("vehicles").single { it["id"].asString == vehicle.id }
        assertEquals("T3B003", saved["vehicleNumber"].asString)
        assertEquals(listOf(house.houseId), saved["houses"].asJsonArray.map { it.asString })
    }
}
