/*
 * Complaint tests, plus helpers shared with the other test classes. row lays a RecyclerView out at
 * phone width and finds a row by its text. confirm clicks a dialog button and drains the main
 * looper, waitForReply polls until the request's wait dialog is gone, and tapMeRow opens the
 * personal tab of a new home page and taps one of its rows. The tests file a complaint end to end
 * through both pickers, check the refusal without a type, and check the image shown for a second
 * proof alone.
 */
package com.rentafen.icommunity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.rentafen.icommunity.biz.response.Complaint
import com.rentafen.icommunity.ui.activity.ComplaintDetailActivity
import com.rentafen.icommunity.ui.activity.ComplaintHistoryActivity
import com.rentafen.icommunity.ui.activity.ComplaintReportActivity
import com.rentafen.icommunity.ui.activity.ComplaintReportSuccessActivity
import com.rentafen.icommunity.ui.activity.MainActivity
import com.rentafen.icommunity.ui.fragment.PersonalFragment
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

/** Lays the list out as the screen would and returns the row whose TextView [id] shows [text], or null. */
fun RecyclerView.row(id: Int, text: String): View? {
    // 1080 wide EXACTLY and up to 20000 tall AT_MOST lets the list bind as many rows as fit in
    // that height; rows beyond it never become children and are never matched.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
    // Only laid-out children are searched; the safe calls skip rows without the id view, and the
    // first exact text match wins.
    return (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text }
}

/** Clicks a dialog's button: the dialog hands the click to its listener through the main looper. */
fun View.confirm() {
    performClick()
    // Without idling, the listener posted to the main looper would not yet have run when the next
    // line checks its effect.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until the wait dialog that a request shows is gone. */
fun waitForReply(what: String) = waitFor(what) { ShadowDialog.getLatestDialog()?.isShowing != true }

/** Opens the home page's 我的 tab and taps its row [id]; returns the home page. */
fun tapMeRow(id: Int): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
    main.findViewById<View>(R.id.ll_personal).performClick()
    // The personal tab's fragment is found by type among the activity's fragments; requireView
    // throws if that fragment has no view yet.
    main.supportFragmentManager.fragments.first { it is PersonalFragment }.requireView().findViewById<View>(id).performClick()
}

@RunWith(RobolectricTestRunner::class)
class ComplaintTest {
    /**
     * Opens a field's picker dialog and taps the named entry; the click goes to the entry's
     * rl_root view, not to the row view itself.
     */
    private fun pick(screen: ComplaintReportActivity, field: Int, name: String) {
        screen.findViewById<View>(field).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_repair_type_list)
        list.row(R.id.tv_type, name)!!.findViewById<View>(R.id.rl_root).performClick()
    }

    @Test
    fun residentFilesComplaintThenFindsItInHistoryAndDetail() {
        val token = signedInUser("13840000001")
        boundHouse(token)
        val screen = Robolectric.buildActivity(ComplaintReportActivity::class.java, shadowOf(tapMeRow(R.id.ll_complaint)).nextStartedActivity).setup().get()
        // The type picker can list types only after the types request ends, so the wait dialog
        // must be gone first.
        waitForReply("the complaint types")
        pick(screen, R.id.ll_complaint_type, "环境卫生")
        // Picking a type starts a second request for that type's contents, which the second picker
        // lists.
        waitForReply("the contents of the type")
        pick(screen, R.id.ll_complaint_content, "垃圾未及时清运")
        screen.findViewById<EditText>(R.id.et_complaint_explain).setText("楼下垃圾三天未清运")
        screen.pickUnreadablePhoto() // left out, and the complaint still goes
        screen.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the complaint to be filed") { screen.isFinishing }
        assertEquals(ComplaintReportSuccessActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The row is found by its description and must be the only one; descType holds the content
        // picked in the second picker.
        val saved = BackendServer.table("complaints").single { it["complainDescription"].asString == "楼下垃圾三天未清运" }
        assertEquals("垃圾未及时清运", saved["descType"].asString)

        val history = Robolectric.buildActivity(ComplaintHistoryActivity::class.java).setup().get()
        // The history page's first fragment holds the pending list.
        val pending = history.supportFragmentManager.fragments.first().requireView().findViewById<RecyclerView>(R.id.rv_complaint_list)
        waitFor("the pending complaints") { pending.row(R.id.tv_complaint_explain, "楼下垃圾三天未清运") != null }
        pending.row(R.id.tv_complaint_explain, "楼下垃圾三天未清运")!!.performClick()
        // The click must start the detail activity, and that intent is reused to build the detail
        // page.
        val open = shadowOf(history).nextStartedActivity
        assertEquals(ComplaintDetailActivity::class.java.name, open.component!!.className)

        val detail = Robolectric.buildActivity(ComplaintDetailActivity::class.java, open).setup().get()
        assertEquals("环境卫生", detail.findViewById<TextView>(R.id.tv_type).text.toString())
        assertEquals("垃圾未及时清运", detail.findViewById<TextView>(R.id.tv_complaint_content).text.toString())
        // tv_repair_state shows the pending status string for a new complaint.
        assertEquals(detail.getString(R.string.pending), detail.findViewById<TextView>(R.id.tv_repair_state).text.toString())
    }

    @Test
    fun complaintWithoutTypeIsNotSent() {
        signedInUser("13840000011")
        val screen = Robolectric.buildActivity(ComplaintReportActivity::class.java, shadowOf(tapMeRow(R.id.ll_complaint)).nextStartedActivity).setup().get()
        screen.findViewById<View>(R.id.tv_submit).performClick()
        // With no type picked, the submit shows the selection hint right away, so no wait is
        // needed, and the page stays open.
        assertEquals(screen.getString(R.string.hint_pls_select_complaint_report), ShadowToast.getTextOfLatestToast())
        assertEquals(false, screen.isFinishing)
    }

    @Test
    fun complaintWithOnlyItsSecondProofShowsThatPhotoInTheShownView() {
        signedInUser("13720000001")
        // Fresco is initialized before the detail page inflates its SimpleDraweeViews.
        Fresco.initialize(RuntimeEnvironment.getApplication()) // as the login screens do
        // Only proof2 is set, to an image URL on the started backend; Gson leaves the other fields
        // at their defaults.
        val complaint = Gson().fromJson("""{"id":"0","proof2":"${startBackend()}images/0"}""", Complaint::class.java)
        val detail = Robolectric.buildActivity(ComplaintDetailActivity::class.java, Intent().putExtra("complaint", complaint)).setup().get()
        // Drains the main looper, so any posted view updates happen before the visibilities are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = listOf(R.id.iv_repair_img_1, R.id.iv_repair_img_2, R.id.iv_repair_img_3)
            .map { detail.findViewById<SimpleDraweeView>(it) }.filter { it.visibility == View.VISIBLE }
        // Exactly one of the three image views is visible, and it has a Fresco controller
        // attached, so an image request was set on it.
        assertEquals(1, shown.size)
        assertTrue(shown[0].hasController())
    }
}
