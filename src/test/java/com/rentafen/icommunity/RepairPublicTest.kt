/*
 * Files a public-area repair through RepairPublicActivity and follows it into the unhandled
 * records and their detail. A second test checks that a record with only its second photo URL
 * shows that photo in the first image slot. The submission test goes through three steps: the
 * form's refusal without a repair type, one non-JSON backend reply, and then a normal reply. It
 * compares the stored repairs row with what the records list and detail display.
 */
package com.rentafen.icommunity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.biz.response.RepairRecord
import com.rentafen.icommunity.ui.activity.RepairPublicActivity
import com.rentafen.icommunity.ui.activity.RepairPublicSuccessActivity
import com.rentafen.icommunity.ui.activity.RepairRecordActivity
import com.rentafen.icommunity.ui.activity.RepairRecordDetailActivity
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class RepairPublicTest {
    @Test
    fun publicRepairIsSubmittedAndShownInRecords() {
        // Passes signedInUser's token straight to boundHouse. The house it returns is the one the
        // stored repair must name.
        val house = signedInUser("13830000021").let { boundHouse(it) }
        val form = Robolectric.buildActivity(RepairPublicActivity::class.java).setup().get()
        form.findViewById<EditText>(R.id.et_question_describe).setText("3号楼楼道灯不亮")
        // Submitting with only a description is checked at once, with no wait: the toast must ask
        // for a repair type.
        form.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals(form.getString(R.string.hint_pls_select_repair_type), ShadowToast.getTextOfLatestToast())

        form.findViewById<View>(R.id.ll_repair_type).performClick()
        val types = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_repair_type_list)
        // The type dialog must hold three types once loaded. Row 2, the third, is the one whose
        // name is asserted below.
        waitFor("the repair types") { types.adapter!!.itemCount == 3 }
        types.row(2).findViewById<View>(R.id.rl_root).performClick()
        assertEquals("公共照明", form.findViewById<TextView>(R.id.tv_repair_type).text.toString())
        // a reply that is not JSON (a gateway's error page) is a failed submission: the form stays
        BackendServer.replyOnce("repair/insertRepairInfo", "<html><body>502 Bad Gateway</body></html>")
        form.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "网络连接超时，请重试" }
        assertFalse(form.isFinishing)
        // The second tap gets the backend's ordinary reply, so the form finishes and opens the
        // success screen.
        form.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the submission") { form.isFinishing }
        assertEquals(RepairPublicSuccessActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
        // Finds the stored repair by its description. Its houseId and typeName must match the
        // bound house and the chosen type.
        val saved = BackendServer.table("repairs").single { it["repairDescription"].asString == "3号楼楼道灯不亮" }
        assertEquals(house.houseId, saved["houseId"].asString)
        assertEquals("公共照明", saved["typeName"].asString)

        val records = Robolectric.buildActivity(RepairRecordActivity::class.java).setup().get()
        val rv = records.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list)
        waitFor("the unhandled records") { rv.originAdapter?.itemCount == 1 }
        val item = rv.row(0)
        // The list row shows the stored repair code as its number, and clicking the row passes the
        // record to the detail screen.
        assertEquals(saved["code"].asString, item.findViewById<TextView>(R.id.tv_number).text.toString())
        item.findViewById<View>(R.id.rl_root).performClick()
        val next = shadowOf(records).nextStartedActivity
        assertEquals(RepairRecordDetailActivity::class.java.name, next.component!!.className)
        val detail = Robolectric.buildActivity(RepairRecordDetailActivity::class.java, next).setup().get()
        assertEquals("3号楼楼道灯不亮", detail.findViewById<TextView>(R.id.tv_question_describe).text.toString())
        assertEquals(detail.getString(R.string.unhandled_state), detail.findViewById<TextView>(R.id.tv_repair_state).text.toString())
    }

    @Test
    fun recordWithOnlyASecondPhotoShowsItInTheSlotMadeVisible() {
        Fresco.initialize(RuntimeEnvironment.getApplication())
        // The record has only photo2Url set, built from the string that startBackend returns plus
        // images/none.
        val record = RepairRecord().apply { photo2Url = startBackend() + "images/none" }
        val detail = Robolectric.buildActivity(RepairRecordDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RepairRecordDetailActivity::class.java).putExtra("repairRecord", record)).setup().get()
        // With the first photo missing, slot 1 must be visible and clickable, and slot 2 must be
        // hidden.
        val shown = detail.findViewById<View>(R.id.iv_repair_img_1)
        assertEquals(View.VISIBLE, shown.visibility)
        assertTrue(shown.hasOnClickListeners())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.iv_repair_img_2).visibility)
    }
}
