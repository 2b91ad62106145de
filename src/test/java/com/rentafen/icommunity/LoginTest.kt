/*
 * Drives the sign-in screens under Robolectric against the in-process BackendServer: password
 * login, SMS-code login, the redirect on an unknown token, logout followed by fingerprint login,
 * and a fingerprint dialog recreated without its cipher. Each test starts from the token that
 * signedInUser returns for its own phone number. A new session is judged by two things: the
 * application's token must differ from that starting one, and valid must show that the backend
 * accepts it. Screens are built with Robolectric.buildActivity and clicked through their views.
 * Outcomes are read from toasts, from the finishing state and from the next started intent.
 */
package com.rentafen.icommunity

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import com.google.gson.Gson
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.UpdatePassword
import com.rentafen.icommunity.biz.parameter.VerifyCodeParam
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.LoginActivity
import com.rentafen.icommunity.ui.activity.LoginFingerPromptActivity
import com.rentafen.icommunity.ui.activity.LoginPwdActivity
import com.rentafen.icommunity.ui.activity.MainActivity
import com.rentafen.icommunity.ui.activity.SettingBiometricActivity
import com.rentafen.icommunity.ui.dialog.FingerprintDialogFragment
import com.rentafen.icommunity.ui.fragment.LoginPhoneFragment
import com.rentafen.icommunity.ui.fragment.PersonalFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A token counts as live when the banner-list request made with it returns a reply that holds
     * the literal text "code":"1". The reply is searched as a raw string, not parsed.
     */
    private fun valid(token: String) = BackendServer.call("POST", "banner/getBannerList", token, "{}").contains("\"code\":\"1\"")

    @Test
    fun passwordLoginRefusesWrongPasswordThenOpensHomePage() {
        val phone = "13810000001"
        val old = signedInUser(phone)
        // Requests an SMS code for the phone first, because the password update below passes the
        // code that BackendServer.smsCode holds for that phone.
        BackendServer.call("POST", "userRegister/noLogin/sendMsg", null, Gson().toJson(VerifyCodeParam(phone, "4")))
        // Uses the starting token to set the account's password to secret1, so the login page can
        // be tried with a wrong password and then the right one.
        BackendServer.call("POST", "userRegister/updatePassword", old,
            Gson().toJson(UpdatePassword(phone, "secret1", "secret1", BackendServer.smsCode(phone))))
        val page = Robolectric.buildActivity(LoginPwdActivity::class.java).setup().get()
        page.findViewById<EditText>(R.id.et_phone).setText(phone)
        page.findViewById<EditText>(R.id.et_password).setText("secret2")
        page.findViewById<View>(R.id.btn_login).performClick()
        // A wrong password must bring the refusal toast and leave the page open. isFinishing being
        // false shows that no navigation happened.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertFalse(page.isFinishing)

        page.findViewById<EditText>(R.id.et_password).setText("secret1")
        page.findViewById<View>(R.id.btn_login).performClick()
        // With the right password, the page finishes and starts MainActivity. The new token must
        // differ from old and still pass valid, and the stored username must be the phone.
        waitFor("the login") { page.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        val token = CommunityApplication.getInstance().token
        assertTrue(token != old && valid(token))
        assertEquals(phone, ReservoirHelper.getUsername())
    }

    @Test
    fun smsCodeLoginOpensHomePageAndUnknownPhoneGetsNoCode() {
        val phone = "13810000002"
        val old = signedInUser(phone)
        // Marks the privacy policy as agreed before LoginActivity is built, as StartTest does by
        // clicking agree, so no new PrivacyPolicyDialog is expected over the form.
        ReservoirHelper.setPrivacyPolicyCheck(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The phone-login form sits in the LoginPhoneFragment held by LoginActivity's fragment
        // manager. Its root view is where the numbers are typed.
        val page = login.supportFragmentManager.fragments.first { it is LoginPhoneFragment }.requireView()
        // The first number has no account made for it. The second is the one that signedInUser set
        // up above.
        codeRefusedThenSent(page, "13810000092", phone)
        page.findViewById<View>(R.id.btn_login).performClick()
        waitFor("the login") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val token = CommunityApplication.getInstance().token
        assertTrue(token != old && valid(token))
    }

    @Test
    fun unknownTokenOnHomePageReturnsToLogin() {
        signedInUser("13810000003")
        // Replaces the session token with one the backend never issued, so MainActivity's requests
        // on startup are made with it.
        CommunityApplication.getInstance().token = "expired"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the redirect") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.hint_token_timeout) }
        // The redirect must go to LoginActivity with a status extra of 401 and with
        // FLAG_ACTIVITY_CLEAR_TASK among its flags, tested with a bitwise and. The application's
        // token must also be emptied.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals(401, next.getIntExtra("status", 0))
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", CommunityApplication.getInstance().token)
    }

    @Test
    fun logoutFromMeTabEndsSessionAndFingerprintSignsInAgain() {
        val phone = "13810000004"
        val token = signedInUser(phone)
        // Stores the phone as the username and turns on the fingerprint switch in
        // SettingBiometricActivity. This is the state the fingerprint login at the end of the test
        // starts from.
        ReservoirHelper.setUsername(phone)
        Robolectric.buildActivity(SettingBiometricActivity::class.java).setup().get().findViewById<CompoundButton>(R.id.switch_finger).isChecked = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicking ll_personal shows PersonalFragment, which must display the signed-in phone.
        main.findViewById<View>(R.id.ll_personal).performClick()
        val me = main.supportFragmentManager.fragments.first { it is PersonalFragment }.requireView()
        assertEquals(phone, me.findViewById<TextView>(R.id.tv_phone).text.toString())

        // Logout must start LoginActivity and empty the token. After that, the backend must reject
        // the old token, and the cached person info must no longer carry the phone.
        me.findViewById<View>(R.id.tv_logout).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals("", CommunityApplication.getInstance().token)
        waitFor("the logout") { !valid(token) }
        assertNotEquals(phone, ReservoirHelper.getPersonInfo().telphone)

        // Makes the shadow BiometricManager report that the device can authenticate before
        // LoginFingerPromptActivity is built.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val finger = Robolectric.buildActivity(LoginFingerPromptActivity::class.java).setup().get()
        // Lets one second of main-looper time run so the activity's prompt is shown before the
        // shadow session is made to succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the fingerprint login") { finger.isFinishing }
        val fresh = CommunityApplication.getInstance().token
        // The fingerprint login must yield a token different from the one that was logged out, and
        // the backend must accept it.
        assertTrue(fresh != token && valid(fresh))
    }

    @Test
    fun fingerprintDialogRecreatedWithoutItsCipherCloses() {
        // A bare FragmentActivity hosts FingerprintDialogFragment with an AES/CBC cipher.
        // Recreating the activity restores a new fragment instance on which setCipher was never
        // called. No fragment tagged "finger" may remain once the looper has idled.
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        FingerprintDialogFragment().apply { setCipher(Cipher.getInstance("AES/CBC/PKCS5Padding")) }
            .show(screen.get().supportFragmentManager, "finger")
        // show commits its transaction asynchronously, so the looper is idled before recreating;
        // otherwise the dialog would not yet be added.
        shadowOf(Looper.getMainLooper()).idle()
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("finger"))
    }
}
