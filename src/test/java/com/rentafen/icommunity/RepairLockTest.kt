/*
 * Files a lock repair through RepairLockActivity for a house that has a booked lock, then finds it
 * in RepairLockRecordActivity's unhandled list and its detail screen. The booking is posted
 * straight to BackendServer as hand-built JSON. The form then picks the house and the first repair
 * type from its dialogs, attaches a photo that can't be decoded, and submits. The stored
 * lockRepairs row supplies the values the record screens must show. pickUnreadablePhoto, declared
 * below the class, drives the album pick.
 */
package com.rentafen.icommunity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.gson.JsonParser
import com.rentafen.icommunity.ui.activity.RepairLockActivity
import com.rentafen.icommunity.ui.activity.RepairLockRecordActivity
import com.rentafen.icommunity.ui.activity.RepairLockRecordDetailActivity
import com.rentafen.icommunity.ui.activity.RepairLockSuccessActivity
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RepairLockTest {
    @Test
    fun lockRepairIsSubmittedAndShownInRecords() {
        val token = signedInUser("13830000031")
        val house = boundHouse(token)
        // the owner books a lock for the house at the last free slot (the booking tests take the first ones)
        val slot = JsonParser.parseString(BackendServer.call("GET", "order/date", token, null)).asJsonObject["data"].asJsonArray
            .flatMap { d -> d.asJsonObject["orderTimes"].asJsonArray.map { d.asJsonObject["date"].asString to it.asJsonObject } }
            .last { it.second["canCheck"].asInt == 0 }
        // Builds the booking by hand: timeCode and subTime come from the slot's code and value
        // fields, and subDate comes from its date.
        BackendServer.call("POST", "lock/add", token, """{"houseId":"${house.houseId}","subDate":"${slot.first}",
            "timeCode":"${slot.second["code"].asString}","subTime":"${slot.second["value"].asString}","phone":"13830000031"}""")

        val form = Robolectric.buildActivity(RepairLockActivity::class.java).setup().get()
        form.findViewById<EditText>(R.id.et_phone).setText("13830000031")
        form.findViewById<EditText>(R.id.et_question_describe).setText("指纹无法开门")
        // The click sits inside the wait's condition, so the house picker is reopened on each
        // check until the latest dialog's list holds exactly one house.
        waitFor("the locked houses") {
            form.findViewById<View>(R.id.ll_house_number).performClick()
            ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rv_content)?.adapter?.itemCount == 1
        }
        // Picks the only house, then the first repair type, by clicking each row's rl_root.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_content).row(0).findViewById<View>(R.id.rl_root).performClick()
        form.findViewById<View>(R.id.ll_repair_type).performClick()
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_repair_type_list).row(0).findViewById<View>(R.id.rl_root).performClick()
        assertEquals("开门异常", form.findViewById<TextView>(R.id.tv_repair_type).text.toString())
        // Pins down that submission still succeeds when the attached photo can't be read.
        form.pickUnreadablePhoto() // left out, and the repair still goes
        form.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the submission") { form.isFinishing }
        assertEquals(RepairLockSuccessActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
        // Finds the stored repair by phone. single fails if the submission stored none or more
        // than one. Its houseId must be the bound house, and both type and personType must be "1".
        val saved = BackendServer.table("lockRepairs").single { it["phone"].asString == "13830000031" }
        assertEquals(house.houseId, saved["houseId"].asString)
        assertEquals("1", saved["type"].asString)
        assertEquals("1", saved["personType"].asString)

        val records = Robolectric.buildActivity(RepairLockRecordActivity::class.java).setup().get()
        // The unhandled list sits in the first fragment of the records screen. Its count is read
        // from SwipeRecyclerView's originAdapter.
        val rv = records.supportFragmentManager.fragments[0].requireView().findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list)
        waitFor("the unhandled lock repairs") { rv.originAdapter?.itemCount == 1 }
        rv.row(0).findViewById<View>(R.id.rl_root).performClick()
        val next = shadowOf(records).nextStartedActivity
        assertEquals(RepairLockRecordDetailActivity::class.java.name, next.component!!.className)
        val detail = Robolectric.buildActivity(RepairLockRecordDetailActivity::class.java, next).setup().get()
        // After 600 ms of main-looper time, the detail must show the saved applyNo, the typed
        // description and the pending state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(saved["applyNo"].asString, detail.findViewById<TextView>(R.id.tv_number).text.toString())
        assertEquals("指纹无法开门", detail.findViewById<TextView>(R.id.tv_question_describe).text.toString())
        assertEquals(detail.getString(R.string.pending), detail.findViewById<TextView>(R.id.tv_repair_state).text.toString())
    }
}

/** Picks in the album, from the photo grid's first cell, a photo that can't be read (its file is gone): it decodes to null, as on a device. */
fun Activity.pickUnreadablePhoto() {
    // Initializes Fresco before the photo grid's cell view is created.
    Fresco.initialize(RuntimeEnvironment.getApplication())
    // Makes Robolectric's BitmapFactory return null for data it can't decode, instead of a
    // placeholder bitmap.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    // Grants the camera and storage permissions in advance, so the photo dialog is reached without
    // a permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    val grid = findViewById<GridView>(R.id.gv_select_photo)
    grid.adapter.getView(0, null, grid).findViewById<View>(R.id.iv_repair_img).performClick()
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_album).performClick()
    // Delivers the album result to the intent the activity started for a result. The result's data
    // is a file URI under cacheDir that was never created.
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK,
        Intent().setData(Uri.fromFile(File(cacheDir, "gone.png"))))
}
