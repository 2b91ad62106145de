/*
 * Covers the lock screens. An owner books a lock installation through LockApplyActivity, sees it
 * pending in the history, then sees the lock as normal in LockManageActivity and freezes it. A
 * second test checks that a pull-to-refresh clears the shown locks until the answer arrives.
 * Screens reached by a button are built from the intent the previous activity started, and lists
 * are searched by the address row. Holding the BackendServer class lock keeps the refresh
 * unanswered while the list is inspected.
 */
package com.rentafen.icommunity

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rentafen.icommunity.biz.parameter.LockApplyParam
import com.rentafen.icommunity.ui.activity.LockApplyActivity
import com.rentafen.icommunity.ui.activity.LockApplyHistoryActivity
import com.rentafen.icommunity.ui.activity.LockApplySuccessActivity
import com.rentafen.icommunity.ui.activity.LockManageActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockTest {
    @Test
    fun ownerBooksLockInstallationSeesHistoryAndFreezesTheLock() {
        val token = signedInUser("13840000003")
        val house = boundHouse(token)
        val address = house.communityName + house.houseName
        // currentHouse hands the bound house to the manage screen, and the booking screen is
        // started from there.
        val manage = Robolectric.buildActivity(LockManageActivity::class.java, Intent().putExtra("currentHouse", house)).setup().get()
        manage.findViewById<View>(R.id.tv_apply_lock).performClick()
        val apply = Robolectric.buildActivity(LockApplyActivity::class.java, shadowOf(manage).nextStartedActivity).setup().get()

        apply.findViewById<View>(R.id.ll_address).performClick()
        // The address dialog lists houses without a lock, and the one with this house's address is
        // picked.
        val houses = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_content)
        waitFor("the houses without a lock") { houses.row(R.id.tv_house_name, address) != null }
        houses.row(R.id.tv_house_name, address)!!.findViewById<View>(R.id.rl_root).performClick()
        // Reopens the time picker until its day column has more than one value, meaning maxValue
        // above 0. Each failed try dismisses the dialog so that the next one opened is the latest.
        waitFor("the booking days") {
            apply.findViewById<View>(R.id.ll_time_pick).performClick()
            val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            // The day NumberPicker is the first child of the first child of the dialog's custom
            // view.
            val days = (picker.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup).getChildAt(0) as NumberPicker
            days.maxValue > 0 || run { picker.dismiss(); false }
        }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).confirm()
        // The policy box is ticked before submitting.
        apply.findViewById<CheckBox>(R.id.cb_policy).isChecked = true
        apply.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the booking") { apply.isFinishing }
        assertEquals(LockApplySuccessActivity::class.java.name, shadowOf(apply).nextStartedActivity.component!!.className)
        // The slot the picker starts on is saved as 09:00-12:00.
        assertEquals("09:00-12:00", BackendServer.table("lockApplies").single { it["houseId"].asString == house.houseId }["subTime"].asString)

        val history = Robolectric.buildActivity(LockApplyHistoryActivity::class.java).setup().get()
        val applies = history.findViewById<RecyclerView>(R.id.rv_lock_list)
        waitFor("the booking history") { applies.row(R.id.tv_house_address, address) != null }
        // A new booking shows the pending status text in the history.
        assertEquals(history.getString(R.string.pending), applies.row(R.id.tv_house_address, address)!!.findViewById<TextView>(R.id.tv_status).text.toString())

        val locks = Robolectric.buildActivity(LockManageActivity::class.java, Intent().putExtra("currentHouse", house)).setup().get()
        val list = locks.findViewById<RecyclerView>(R.id.rv_lock_list)
        waitFor("the lock list") { list.row(R.id.tv_house_address, address) != null }
        assertEquals(locks.getString(R.string.normal), list.row(R.id.tv_house_address, address)!!.findViewById<TextView>(R.id.tv_status).text.toString())
        // Freezing goes through the row's ll_frozen button and then a confirm dialog, after which
        // the locks table holds status "1".
        list.row(R.id.tv_house_address, address)!!.findViewById<View>(R.id.ll_frozen).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("the lock to be frozen") { BackendServer.table("locks").single { it["houseId"].asString == house.houseId }["status"].asString == "1" }
        // A fresh LockManageActivity is built so that the frozen status is read from the backend
        // again.
        val frozen = Robolectric.buildActivity(LockManageActivity::class.java, Intent().putExtra("currentHouse", house)).setup().get()
        val again = frozen.findViewById<RecyclerView>(R.id.rv_lock_list)
        waitFor("the frozen lock") { again.row(R.id.tv_house_address, address) != null }
        assertEquals(frozen.getString(R.string.frozen), again.row(R.id.tv_house_address, address)!!.findViewById<TextView>(R.id.tv_status).text.toString())
    }

    @Test
    fun pullToRefreshDropsTheShownLocksUntilTheAnswer() {
        val token = signedInUser("13720000006")
        val house = boundHouse(token)
        val address = house.communityName + house.houseName
        val (day, slot) = JsonParser.parseString(BackendServer.call("GET", "order/date", token, null)).asJsonObject["data"].asJsonArray
            .flatMap { d -> d.asJsonObject["orderTimes"].asJsonArray.map { d.asJsonObject["date"].asString to it.asJsonObject } }
            .last { it.second["canCheck"].asInt == 0 } // the other booking takes the first
        // Booking this slot gives the house a lock for the manage list to show.
        BackendServer.call("POST", "lock/add", token, Gson().toJson(LockApplyParam(house.houseId, "13720000006", day, slot["value"].asString, slot["code"].asString)))
        val locks = Robolectric.buildActivity(LockManageActivity::class.java, Intent().putExtra("currentHouse", house)).setup().get()
        val list = locks.findViewById<RecyclerView>(R.id.rv_lock_list)
        waitFor("the lock list") { list.row(R.id.tv_house_address, address) != null }
        synchronized(BackendServer::class.java) { // the stand-in answers the refresh only after this block
            locks.findViewById<SmartRefreshLayout>(R.id.srl_lock_list).pull()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // While the refresh has no answer, the list must no longer show the address.
            assertTrue(list.texts().none { it.text.toString() == address })
        }
        // Once the lock is released the refresh is answered and the row comes back.
        waitFor("the refreshed list") { list.row(R.id.tv_house_address, address) != null }
    }
}
