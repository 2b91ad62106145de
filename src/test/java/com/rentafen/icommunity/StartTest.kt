/*
 * Checks the first launch: the launcher intent resolves to LoginActivity on its first page, and
 * the privacy dialog appears and does not come back once agreed. The @Before method starts the
 * backend for the test.
 */
package com.rentafen.icommunity

import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.LoginActivity
import com.rentafen.icommunity.ui.dialog.PrivacyPolicyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun backend() {
        startBackend()
    }

    @Test
    fun firstRunOpensLoginPageAndPrivacyDialogUntilAgreed() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertEquals(0, login.findViewById<ViewPager>(R.id.viewpager).currentItem)
        // The dialog is looked for only after 1.1 s of main-looper time have run. It must be a
        // PrivacyPolicyDialog and showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is PrivacyPolicyDialog && dialog.isShowing)

        // Agreeing must close the dialog and store the policy flag as true.
        dialog.findViewById<View>(R.id.tv_agree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(ReservoirHelper.getPrivacyPolicyCheck())

        // A second LoginActivity from the same launch intent runs for two seconds. The latest
        // dialog must still be the first one, so no new dialog was shown.
        Robolectric.buildActivity(LoginActivity::class.java, launch).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
