/*
 * Drives the visitor invitation screens under Robolectric against BackendServer. One test fills
 * VisitorActivity for the user's current house and checks the stored invite, then follows the
 * cancelled share dialog into the history. The other test clears the current house, so each action
 * asks for one until a house is chosen from the user's own bound houses.
 */
package com.rentafen.icommunity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.ui.activity.VisitorActivity
import com.rentafen.icommunity.ui.activity.VisitorHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VisitorTest {
    @Test
    fun visitorIsInvitedAndListedInHistory() {
        // boundHouse also makes the house current, so VisitorActivity starts with it and the
        // invite must carry its houseId.
        val house = signedInUser("13830000011").let { boundHouse(it) }
        val visit = Robolectric.buildActivity(VisitorActivity::class.java).setup().get()
        visit.findViewById<EditText>(R.id.et_visitor_name).setText("访客甲")
        visit.findViewById<EditText>(R.id.et_visitor_phone).setText("13830000012")
        // Picking the end date before any start date only shows a toast.
        visit.findViewById<View>(R.id.ll_visit_date_end).performClick()
        assertEquals(visit.getString(R.string.hint_pls_select_start_date), ShadowToast.getTextOfLatestToast())
        // Each date dialog is confirmed with its preselected date, start first, then end.
        for (id in listOf(R.id.ll_visit_date_start, R.id.ll_visit_date_end)) {
            visit.findViewById<View>(id).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.fl_confirm).performClick()
        }
        assertTrue(visit.findViewById<TextView>(R.id.tv_visit_date_end).text.endsWith("日"))
        visit.findViewById<View>(R.id.tv_submit).performClick()
        // The submit goes over HTTP; the share dialog with view_cancel is awaited before the
        // invite row is read.
        waitFor("the share dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.view_cancel) != null }
        val invite = BackendServer.table("invites").single { it["inviteePhone"].asString == "13830000012" }
        assertEquals(house.houseId, invite["houseId"].asString)
        assertEquals("访客甲", invite["inviteeName"].asString)

        // Dismissing the share dialog finishes the screen and starts the history; that same intent
        // is reused so its extras reach VisitorHistoryActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.view_cancel).performClick()
        assertTrue(visit.isFinishing)
        val next = shadowOf(visit).nextStartedActivity
        assertEquals(VisitorHistoryActivity::class.java.name, next.component!!.className)
        val history = Robolectric.buildActivity(VisitorHistoryActivity::class.java, next).setup().get()
        val rv = history.findViewById<RecyclerView>(R.id.rv_visitor_history_list)
        waitFor("the history") { rv.adapter?.itemCount == 1 }
        assertEquals(View.GONE, history.findViewById<View>(R.id.fl_data_empty).visibility)
    }

    @Test
    fun visitWithoutCurrentHouseAsksForOneThenOffersTheOwnHouses() {
        val token = signedInUser("13730000005")
        val house = boundHouse(token)
        // The binding stays on the server; only the app forgets the current house.
        CommunityApplication.getInstance().currentHouse = null
        val visit = Robolectric.buildActivity(VisitorActivity::class.java).setup().get()
        for (id in listOf(R.id.fl_visitor_history, R.id.fl_contact_list, R.id.tv_submit)) {
            // Cleared before each click so the toast read belongs to that click, not an earlier
            // one.
            ShadowToast.reset()
            visit.findViewById<View>(id).performClick()
            assertEquals(visit.getString(R.string.hint_pls_select_house), ShadowToast.getTextOfLatestToast())
        }
        // The own houses load asynchronously, so the address field is clicked again on every poll
        // until the dialog lists the one bound house.
        waitFor("the own houses") {
            visit.findViewById<View>(R.id.ll_visit_address).performClick()
            ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rv_content)?.adapter?.itemCount == 1
        }
        // row lays the dialog's list out first; clicking its only row chooses that house.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_content).row(0).findViewById<View>(R.id.rl_root).performClick()
        // The label shows the community name and the house name joined with no separator.
        assertEquals(house.communityName + house.houseName, visit.findViewById<TextView>(R.id.tv_house_name).text.toString())
        visit.findViewById<View>(R.id.fl_visitor_history).performClick()
        // With a house chosen, the history opens with that house's id.
        assertEquals(house.houseId, shadowOf(visit).nextStartedActivity.getStringExtra("houseId"))
        BackendServer.call("DELETE", "userHouse/${house.id}", token, null) // the house is free again for other tests
    }
}
