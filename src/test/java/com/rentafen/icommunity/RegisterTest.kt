/*
 * Registers a new user through the register tab of LoginActivity and checks what follows. In the
 * first test, the app reaches the home page with a session, banners and no bound house. In the
 * second, the login screen is torn down right after success, and the username must still be
 * stored. The register helper drives the form up to the success panel. After that, both tests
 * advance the main looper by three seconds.
 */
package com.rentafen.icommunity

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.google.gson.JsonParser
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.LoginActivity
import com.rentafen.icommunity.ui.activity.MainActivity
import com.rentafen.icommunity.ui.fragment.RegistFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /** On the register page: asks for the SMS code, types it in, agrees to the policy and registers, up to the success panel. */
    private fun register(page: View, phone: String) {
        page.findViewById<EditText>(R.id.et_phone).setText(phone)
        page.findViewById<View>(R.id.tv_get_verification_code).performClick()
        waitFor("the SMS code") { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        // The code typed in is the one the backend holds for the phone. It is read only after the
        // sent toast appears.
        page.findViewById<EditText>(R.id.et_verification_code).setText(BackendServer.smsCode(phone))
        page.findViewById<CheckBox>(R.id.cb_policy).isChecked = true
        page.findViewById<View>(R.id.view_regist).performClick()
        waitFor("the registration") { page.findViewById<View>(R.id.include_regist_success).visibility == View.VISIBLE }
    }

    @Test
    fun newUserRegistersWithSmsCodeAndReachesHomePage() {
        // Starts the backend directly, without signedInUser, so no account exists for the phone
        // before it registers. The users table check below confirms the new row.
        startBackend()
        ReservoirHelper.setPrivacyPolicyCheck(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.ll_regist).performClick()
        // Clicking ll_regist moves the ViewPager to page 1, which shows RegistFragment's view.
        assertEquals(1, login.findViewById<ViewPager>(R.id.viewpager).currentItem)
        val page = login.supportFragmentManager.fragments.first { it is RegistFragment }.requireView()

        val phone = "13900001234"
        register(page, phone)
        assertTrue(BackendServer.table("users").any { it["telphone"].asString == phone })

        // Three seconds of looper time pass the success panel. Only after that must MainActivity
        // have been started and the token and username set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val token = CommunityApplication.getInstance().token
        assertTrue(token.isNotEmpty())
        assertEquals(phone, ReservoirHelper.getUsername())

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Counts the banners the backend returns for the new token. With three banners, for
        // example, the carousel adapter waited for below holds five pages.
        val banners = JsonParser.parseString(BackendServer.call("POST", "banner/getBannerList", token, "{}"))
            .asJsonObject["data"].asJsonArray.size()
        // the carousel pads the banners with a copy at each end
        waitFor("the banners") { main.findViewById<ViewPager>(R.id.svp_banner).adapter?.count == banners + 2 }
        // No house has been bound, so the estate label must show hint_not_bound.
        assertEquals(main.getString(R.string.hint_not_bound), main.findViewById<TextView>(R.id.tv_house_estate).text.toString())
    }

    @Test
    fun leavingTheSuccessPanelStillKeepsTheSession() {
        startBackend()
        ReservoirHelper.setPrivacyPolicyCheck(true)
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.ll_regist).performClick()
        val page = screen.get().supportFragmentManager.fragments.first { it is RegistFragment }.requireView()
        val phone = "13740000004"
        register(page, phone)

        // The login screen is destroyed before its three seconds have run. Letting them run
        // afterwards must still leave the phone stored as the username.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(phone, ReservoirHelper.getUsername())
    }
}
