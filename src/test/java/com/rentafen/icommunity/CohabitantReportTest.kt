/*
 * Robolectric tests of the cohabitant report. A resident with a bound house opens the form from
 * the personal tab, fills one cohabitant row, submits and confirms. The report is then checked in
 * the backend's declares table, in the history list and on the detail page. Rows are found with
 * RecyclerView.row, which lays the list out first, and dialog buttons are pressed with confirm,
 * which idles the main looper so their listeners run before the next step.
 */
package com.rentafen.icommunity

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.ui.activity.ReportActivity
import com.rentafen.icommunity.ui.activity.ReportDetailActivity
import com.rentafen.icommunity.ui.activity.ReportHistoryActivity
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

@RunWith(RobolectricTestRunner::class)
class CohabitantReportTest {
    @Test
    fun residentReportsCohabitantThenSeesItInHistoryAndDetail() {
        val token = signedInUser("13840000002")
        val house = boundHouse(token)
        // tapMeRow returns the home page; the intent it started is replayed into a built
        // ReportActivity, so the extras the home page added reach the form.
        val form = Robolectric.buildActivity(ReportActivity::class.java, shadowOf(tapMeRow(R.id.ll_report)).nextStartedActivity).setup().get()
        val rows = form.findViewById<RecyclerView>(R.id.rv_cohabitant_list)
        // Tapping row 1's document type opens a chooser. After its positive button, the same row
        // is looked up again by the type text it then shows.
        rows.row(R.id.tv_cohabitant_index, "1")!!.findViewById<View>(R.id.tv_cohabitant_document_type).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).confirm()
        val row = rows.row(R.id.tv_cohabitant_document_type, "身份证")!!
        row.enter(R.id.et_cohabitant_name, "李四")
        row.enter(R.id.et_cohabitant_id_card, "120104199001011234")
        row.enter(R.id.et_cohabitant_phone, "13840000102")
        // Submitting asks for confirmation in an androidx AlertDialog, while the type chooser was
        // a platform AlertDialog, hence the two different casts.
        form.findViewById<View>(R.id.tv_submit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).confirm()
        waitFor("the report to be saved") { form.isFinishing }
        assertEquals(form.getString(R.string.hint_insert_report_cohabitant_success), ShadowToast.getTextOfLatestToast())
        // single fails on zero or several declares rows for the house, so the submit must create
        // exactly one.
        val saved = BackendServer.table("declares").single { it["houseId"].asString == house.houseId }
        // The entered phone is stored in the first entry of the report's users array.
        assertEquals("13840000102", saved["users"].asJsonArray[0].asJsonObject["telphone"].asString)

        val history = Robolectric.buildActivity(ReportHistoryActivity::class.java).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.rv_report_history)
        // The count reaches 1 only after the history request returns; row then lays out the list
        // so the item exists as a child.
        waitFor("the report history") { list.adapter!!.itemCount == 1 }
        // The report's row is found by its person count of 2人.
        val item = list.row(R.id.tv_report_person_num, "2人")!!
        assertEquals(history.getString(R.string.pending), item.findViewById<TextView>(R.id.tv_status).text.toString())
        item.performClick()

        // The history row's click started an intent; replaying it builds the detail page for that
        // report.
        val detail = Robolectric.buildActivity(ReportDetailActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        val people = detail.findViewById<RecyclerView>(R.id.rv_cohabitant_history_list)
        waitFor("the report detail") { people.row(R.id.tv_cohabitant_name, "李四") != null }
        assertEquals(detail.getString(R.string.pending), detail.findViewById<TextView>(R.id.tv_status).text.toString())
        assertEquals("13840000102", people.row(R.id.tv_cohabitant_name, "李四")!!.findViewById<TextView>(R.id.tv_contact_number).text.toString())
    }

    @Test
    fun reportWithoutHouseOffersBinding() {
        signedInUser("13847000001")
        val main = tapMeRow(R.id.ll_report)
        // Without a bound house, the tap starts no activity and instead shows a dialog whose
        // message is the binding hint.
        assertNull(shadowOf(main).nextStartedActivity)
        val hint = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(main.getString(R.string.hint_no_house_bound), hint)
    }

    @Test
    fun rowLockedByMatchIsFreedForTheNextCohabitant() {
        val known = signedInUser("13730000003")
        // A first user registers this name and ID number by calling the backend directly, so the
        // second user's row has a registered person to match.
        BackendServer.call("POST", "userInfo/verifyIdentity/updateUserInfoImg", known, """{"name":"赵六","idNo":"120104199303033456","imgStr":"AAAA"}""")
        signedInUser("13730000004")
        // The form gets a House that carries only houseId 5001, so it opens without going through
        // the home page.
        val form = Robolectric.buildActivity(ReportActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java).putExtra("currentHouse", House().apply { houseId = "5001" })).setup().get()
        val rows = form.findViewById<RecyclerView>(R.id.rv_cohabitant_list)
        val first = rows.row(R.id.tv_cohabitant_index, "1")!!
        first.enter(R.id.et_cohabitant_name, "赵六")
        first.enter(R.id.et_cohabitant_id_card, "120104199303033456")
        // The phone field's focus listener is called directly; gaining focus there starts the
        // lookup of the name and ID number already entered.
        first.findViewById<EditText>(R.id.et_cohabitant_phone).let { it.onFocusChangeListener.onFocusChange(it, true) }
        // A match disables the name field, which marks the row as locked.
        waitFor("the registered match") { !first.findViewById<EditText>(R.id.et_cohabitant_name).isEnabled }
        // A second row is added and then the first is deleted, so the row that now shows index 1
        // must be the new, empty one.
        form.findViewById<View>(R.id.ll_add_cohabitant).performClick()
        rows.row(R.id.tv_cohabitant_index, "1")!!.findViewById<View>(R.id.view_delete).performClick()
        val next = rows.row(R.id.tv_cohabitant_index, "1")!!
        assertEquals("", next.findViewById<EditText>(R.id.et_cohabitant_name).text.toString())
        // Name and phone are both enabled again, so the lock of the deleted row did not carry over
        // to the row that took its place.
        assertTrue(next.findViewById<EditText>(R.id.et_cohabitant_name).isEnabled && next.findViewById<EditText>(R.id.et_cohabitant_phone).isEnabled)
    }
}
