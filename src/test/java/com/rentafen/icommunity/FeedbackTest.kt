/*
 * Checks the feedback page in three steps. An empty submit is refused with a prompt and the page
 * stays open. A send that gets an empty reply from the backend shows the timeout toast and also
 * keeps the page. The next submit succeeds, closes the page and leaves one feedbacks row for the
 * contact.
 */
package com.rentafen.icommunity

import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.rentafen.icommunity.ui.activity.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @Test
    fun feedbackIsSentAndEmptyOneRefused() {
        val phone = "13870000001"
        signedInUser(phone)
        val page = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        page.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "请输入反馈内容" }
        assertFalse(page.isFinishing)

        page.findViewById<EditText>(R.id.et_feedback_describe).setText("电梯夜间噪音大")
        page.findViewById<EditText>(R.id.et_contact).setText(phone)
        // an empty reply is a failed send: the page stays for another try
        BackendServer.replyOnce("feedback/save", "")
        // replyOnce affects only this send; the retry below goes to the backend as usual.
        page.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "连接超时，请稍后再试" }
        assertFalse(page.isFinishing)
        page.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("the feedback") { page.isFinishing }
        assertEquals("反馈发送成功", ShadowToast.getTextOfLatestToast())
        // single requires exactly one row for this contact after the failed send and the retry.
        val saved = BackendServer.table("feedbacks").single { it["contact"].asString == phone }
        assertEquals("电梯夜间噪音大", saved["content"].asString)
    }
}
