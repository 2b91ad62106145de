/*
 * Robolectric tests of the account pages, run against the in-process BackendServer. Each test
 * signs in a user with its own phone number and drives one page through its views. It waits for
 * the asynchronous request to finish, then checks the toast, the next started activity, the app's
 * cached profile and the backend's users table. user() looks rows up by telphone, so the distinct
 * numbers keep each test on its own row.
 */
package com.rentafen.icommunity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.AboutActivity
import com.rentafen.icommunity.ui.activity.LoginActivity
import com.rentafen.icommunity.ui.activity.ModifyNickNameActivity
import com.rentafen.icommunity.ui.activity.ModifyPhoneActivity
import com.rentafen.icommunity.ui.activity.ModifyPwdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * first throws when no row has this telphone, so a bare call to user() also works as an
     * assertion that the number exists.
     */
    private fun user(phone: String) = BackendServer.table("users").first { it["telphone"].asString == phone }

    @Test
    fun nicknameIsSavedAndBlankOneRefusedByServer() {
        val phone = "13810000005"
        signedInUser(phone)
        val page = Robolectric.buildActivity(ModifyNickNameActivity::class.java).setup().get()
        val name = page.findViewById<EditText>(R.id.et_nickname)
        // Two spaces count as no nickname, so the click must raise the prompt toast and leave the
        // page open.
        name.setText("  ")
        page.findViewById<View>(R.id.fl_finish).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "请输入昵称" }
        assertFalse(page.isFinishing)

        name.setText("小区住户")
        page.findViewById<View>(R.id.fl_finish).performClick()
        waitFor("the saving") { page.isFinishing }
        // The new name must reach three places: the application's in-memory profile, the profile
        // kept by ReservoirHelper and the backend's users row.
        assertEquals("小区住户", CommunityApplication.getInstance().personInfo!!.nickName)
        assertEquals("小区住户", ReservoirHelper.getPersonInfo().nickName)
        assertEquals("小区住户", user(phone)["nickName"].asString)
    }

    @Test
    fun passwordChangeWithCodeReturnsToLoginAndUnknownPhoneGetsNoCode() {
        val phone = "13810000006"
        signedInUser(phone)
        val page = Robolectric.buildActivity(ModifyPwdActivity::class.java).setup().get()
        // A code is asked for a number the backend does not know, which must be refused, and then
        // for the signed-in phone, whose code is entered.
        codeRefusedThenSent(page.window.decorView, "13810000096", phone)
        page.findViewById<EditText>(R.id.et_new_pwd).setText("secret9")
        page.findViewById<EditText>(R.id.et_confirm_pwd).setText("secret9")
        page.findViewById<View>(R.id.tv_confirm_modify).performClick()
        // peek leaves the started intent queued, so nextStartedActivity below can still take it.
        waitFor("the change") { shadowOf(page).peekNextStartedActivity() != null }
        val next = shadowOf(page).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals(page.getString(R.string.hint_modify_pwd_success), ShadowToast.getTextOfLatestToast())
        assertEquals("secret9", user(phone)["password"].asString)
        // The change also clears the application's token, which is reset to empty, and the page
        // goes back to LoginActivity.
        assertEquals("", CommunityApplication.getInstance().token)
    }

    @Test
    fun phoneChangeWithCodeSentToNewPhoneReturnsToLogin() {
        val phone = "13810000007"
        val newPhone = "13810000008"
        signedInUser(phone)
        val page = Robolectric.buildActivity(ModifyPhoneActivity::class.java).setup().get()
        page.findViewById<EditText>(R.id.et_old_phone).setText(phone)
        page.findViewById<EditText>(R.id.et_new_phone).setText(newPhone)
        page.findViewById<View>(R.id.tv_get_verification_code).performClick()
        // The code is sent to the new number, so it is read from the backend for newPhone and not
        // for the old phone.
        waitFor("the SMS code") { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        page.findViewById<EditText>(R.id.et_verification_code).setText(BackendServer.smsCode(newPhone))
        page.findViewById<View>(R.id.tv_confirm_modify).performClick()
        waitFor("the change") { shadowOf(page).peekNextStartedActivity() != null }
        val next = shadowOf(page).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals(page.getString(R.string.hint_modify_phone_success), ShadowToast.getTextOfLatestToast())
        // No users row keeps the old number; the following user(newPhone) throws unless a row now
        // carries the new one.
        assertTrue(BackendServer.table("users").none { it["telphone"].asString == phone })
        user(newPhone)
    }

    @Test
    fun aboutPageOffersTheServersVersion() {
        signedInUser("13810000009")
        val page = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // until the version arrives, a tap asks for it again
        waitFor("the version") {
            // Every poll taps the row again, so the loop ends on the first tap after the version
            // reply has arrived and the dialog shows.
            page.findViewById<View>(R.id.ll_version_update).performClick()
            ShadowDialog.getLatestDialog()?.isShowing == true
        }
        assertEquals("V1.1.0", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_version).text.toString())
        // The server's version appears in the dialog, and the red dot on the update row is
        // visible.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.view_update_red_point).visibility)
    }
}
