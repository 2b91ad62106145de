/*
 * Exercises the landlord's lease screens. A let house is found in My Rent, a lease is signed with
 * one tenant, two dates and a contract photo, and a lock repair, a change of term and the end of
 * the lease follow, plus two edge cases in the form and the list. Setup calls BackendServer
 * directly with JSON bodies built by Gson, while the screens are driven through Robolectric, with
 * row, enter and confirm reaching into list rows and dialogs. Fresco is initialised in each test
 * because MainActivity is never started. Houses that were only borrowed are released by deleting
 * their binding.
 */
package com.rentafen.icommunity

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.GridView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rentafen.icommunity.biz.parameter.BoundHouseParam
import com.rentafen.icommunity.biz.parameter.LockApplyParam
import com.rentafen.icommunity.biz.response.RentHouse
import com.rentafen.icommunity.ui.activity.MyRentActivity
import com.rentafen.icommunity.ui.activity.RepairLockActivity
import com.rentafen.icommunity.ui.activity.SignContractActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LeaseTest {
    @Test
    fun landlordSignsLeaseOfLetHouseWithLockThenEndsIt() {
        val token = signedInUser("13840000006")
        Fresco.initialize(RuntimeEnvironment.getApplication()) // as MainActivity does on the way here
        val id = freeHouse()
        // Binding with "0" as the last BoundHouseParam argument makes the house a let one, so it
        // appears in MyRentActivity.
        BackendServer.call("POST", "userHouse/saveOrUpdate", token, Gson().toJson(BoundHouseParam(id, "0", "", "0")))
        val house = boundHouse(token, id)
        // Takes the date of the second day returned by order/date, so at least two days must come
        // back.
        val day = JsonParser.parseString(BackendServer.call("GET", "order/date", token, null)).asJsonObject["data"].asJsonArray[1].asJsonObject["date"].asString
        BackendServer.call("POST", "lock/add", token, Gson().toJson(LockApplyParam(house.houseId, "13840000006", day, "14:00-17:00", "2")))
        // Rows are found by this address, the community name followed by the house name.
        val address = house.communityName + house.houseName
        val rents = Robolectric.buildActivity(MyRentActivity::class.java).setup().get()
        val houses = rents.findViewById<RecyclerView>(R.id.rv_house_list)
        waitFor("the let houses") { houses.row(R.id.tv_house_address, address) != null }
        houses.row(R.id.tv_house_address, address)!!.findViewById<View>(R.id.btn_sign_contract).performClick()

        val sign = Robolectric.buildActivity(SignContractActivity::class.java, shadowOf(rents).nextStartedActivity).setup().get()
        val tenants = sign.findViewById<RecyclerView>(R.id.rv_tenant)
        // The tenant's certificate type starts unset. Confirming the dialog's default choice sets
        // 身份证, and that text then identifies the row.
        tenants.row(R.id.tv_tenant_no, "租客1")!!.findViewById<View>(R.id.ll_cert_type).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).confirm()
        val tenant = tenants.row(R.id.tv_cert_type, "身份证")!!
        tenant.enter(R.id.et_tenant_name, "王五")
        tenant.enter(R.id.et_cert_no, "120104199202023456")
        tenant.enter(R.id.et_tenant_phone, "13840000106")
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Sets the picker to 15 January of the current year plus years, so a start of 0 and an end
        // of 1 gives a one-year term.
        fun pickDate(screen: Activity, field: Int, years: Int) {
            screen.findViewById<View>(field).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(year + years, 0, 15)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).confirm()
        }
        pickDate(sign, R.id.ll_date_start, 0)
        pickDate(sign, R.id.ll_date_end, 1)
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "contract.png")
        // A 40 by 40 PNG in the cache directory serves as the photo the album returns.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo.outputStream())
        // With these permissions granted, picking a photo goes straight to the album intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val grid = sign.findViewById<GridView>(R.id.gv_select_photo)
        // Cell 0 is the add-photo cell, and clicking its image opens the dialog for choosing a
        // source.
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.iv_repair_img).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_album).performClick()
        // Answers the album request with the file's URI, the way a gallery app would.
        shadowOf(sign).receiveResult(shadowOf(sign).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        sign.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("the lease to be signed") { sign.isFinishing }
        assertEquals(sign.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast())
        val lease = BackendServer.table("rents").single { it["houseId"].asString == house.houseId }
        assertEquals("王五", lease["users"].asJsonArray[0].asJsonObject["userName"].asString)
        // The stored contract photo is an images/ URL under the backend's base address, not the
        // local file path.
        assertTrue(lease["constractOne"].asString.startsWith(startBackend() + "images/"))

        val rentsAgain = Robolectric.buildActivity(MyRentActivity::class.java).setup().get()
        val again = rentsAgain.findViewById<RecyclerView>(R.id.rv_house_list)
        // A freshly built MyRentActivity shows the lease as 1人 and makes its operate button
        // visible.
        waitFor("the signed lease") { again.row(R.id.tv_rent_people, "1人")?.findViewById<View>(R.id.btn_operate)?.visibility == View.VISIBLE }

        // a lock repair started from the let house is the owner's
        houses.row(R.id.tv_house_address, address)!!.findViewById<View>(R.id.btn_lock_repair).performClick()
        val repair = Robolectric.buildActivity(RepairLockActivity::class.java, shadowOf(rents).nextStartedActivity).setup().get()
        repair.findViewById<EditText>(R.id.et_phone).setText("13840000006")
        repair.findViewById<EditText>(R.id.et_question_describe).setText("门锁无法上锁")
        repair.findViewById<View>(R.id.ll_repair_type).performClick()
        // The repair types reuse the same list layout, and 开门异常 is clicked through its rl_root.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_repair_type_list).row(R.id.tv_type, "开门异常")!!.findViewById<View>(R.id.rl_root).performClick()
        repair.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the lock repair") { repair.isFinishing }
        val saved = BackendServer.table("lockRepairs").single { it["houseId"].asString == house.houseId }
        // The saved repair for this house carries personType "1".
        assertEquals("1", saved["personType"].asString)

        // 修改合同: the stored photo comes back by its http address and goes out again with the longer term
        again.row(R.id.tv_rent_people, "1人")!!.findViewById<View>(R.id.btn_operate).performClick()
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_repair_type_list)
            .row(R.id.tv_type, sign.getString(R.string.modify_contract))!!.findViewById<View>(R.id.rl_root).performClick()
        val modify = Robolectric.buildActivity(SignContractActivity::class.java, shadowOf(rentsAgain).nextStartedActivity).setup().get()
        // The grid holds two cells once the stored photo has been loaded back, the photo itself
        // and the add cell.
        waitFor("the lease's photo") { modify.findViewById<GridView>(R.id.gv_select_photo).adapter.count == 2 }
        // Moves the end date to 15 January of year + 2, which makes the term longer.
        pickDate(modify, R.id.ll_date_end, 2)
        modify.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("the lease to be modified") { modify.isFinishing }
        assertEquals(modify.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast())
        val modified = BackendServer.table("rents").single { it["houseId"].asString == house.houseId }
        // endTime is stored as year-month-day, so month 0 from the picker is saved as 01.
        assertEquals("${year + 2}-01-15", modified["endTime"].asString)
        assertTrue(modified["constractOne"].asString.startsWith(startBackend() + "images/"))

        again.row(R.id.tv_rent_people, "1人")!!.findViewById<View>(R.id.btn_operate).performClick()
        // 退租 from the operate menu ends the lease. The row goes back to 0人 with its sign button,
        // and the rents table no longer holds the lease.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_repair_type_list).row(R.id.tv_type, "退租")!!.findViewById<View>(R.id.rl_root).performClick()
        waitFor("the lease to end") { again.row(R.id.tv_rent_people, "0人")?.findViewById<View>(R.id.btn_sign_contract)?.visibility == View.VISIBLE }
        assertTrue(BackendServer.table("rents").none { it["houseId"].asString == house.houseId })
    }

    @Test
    fun newLeaseWithOnlyAnEndDateAsksForBothDates() {
        signedInUser("13730000006")
        Fresco.initialize(RuntimeEnvironment.getApplication())
        // Opens the signing screen directly with an empty RentHouse and type 0, without going
        // through My Rent.
        val sign = Robolectric.buildActivity(SignContractActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SignContractActivity::class.java)
            .putExtra("rentHouse", RentHouse()).putExtra("type", 0)).setup().get()
        sign.findViewById<View>(R.id.ll_date_end).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).confirm()
        sign.findViewById<View>(R.id.tv_confirm).performClick()
        // Only the end date was confirmed, and submit asks for the time before it checks anything
        // else.
        assertEquals(sign.getString(R.string.hint_pls_select_time), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowOfLetHouseWithoutLockOpensNothingAfterShowingOneWithLock() {
        val token = signedInUser("13730000007")
        Fresco.initialize(RuntimeEnvironment.getApplication())
        val plain = freeHouse()
        // plain is bound with "1" as the last argument and is not let, while locked is let and
        // books the last slot whose canCheck is 0.
        BackendServer.call("POST", "userHouse/saveOrUpdate", token, Gson().toJson(BoundHouseParam(plain, "0", "", "1")))
        val locked = freeHouse()
        BackendServer.call("POST", "userHouse/saveOrUpdate", token, Gson().toJson(BoundHouseParam(locked, "0", "", "0")))
        val slot = JsonParser.parseString(BackendServer.call("GET", "order/date", token, null)).asJsonObject["data"].asJsonArray
            .flatMap { d -> d.asJsonObject["orderTimes"].asJsonArray.map { d.asJsonObject["date"].asString to it.asJsonObject } }
            .last { it.second["canCheck"].asInt == 0 }
        BackendServer.call("POST", "lock/add", token, Gson().toJson(LockApplyParam(locked, "13730000007", slot.first, slot.second["value"].asString, slot.second["code"].asString)))
        val rents = Robolectric.buildActivity(MyRentActivity::class.java).setup()
        val houses = rents.get().findViewById<RecyclerView>(R.id.rv_house_list)
        // At first only the let house is listed, and its row shows the lock area.
        waitFor("the let house with its lock") { houses.row(R.id.tv_rent_people, "0人")?.findViewById<View>(R.id.linear_lock)?.visibility == View.VISIBLE }
        // the owner lets the other house too: it comes first, in the row that showed the lock
        BackendServer.call("POST", "communityHouse/updateHouse", token, """{"houseId":"$plain","housePurpose":"0"}""")
        // Pausing and resuming reloads the list, and the lock-less house now fills the row that
        // showed the lock.
        rents.pause().resume()
        waitFor("the house without lock") { houses.row(R.id.tv_rent_people, "0人")?.findViewById<View>(R.id.btn_apply_lock)?.visibility == View.VISIBLE }
        // That row must show btn_apply_lock, and clicking the row itself must start no activity.
        houses.row(R.id.tv_rent_people, "0人")!!.findViewById<View>(R.id.ll_root).performClick()
        assertNull(shadowOf(rents.get()).nextStartedActivity)
        val binding = BackendServer.table("bindings").single { it["houseId"].asString == plain }
        BackendServer.call("DELETE", "userHouse/${binding["id"].asString}", token, null) // free again for other tests
    }
}
