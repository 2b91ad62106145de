/*
 * Follows a new, unverified user from the home screen's house entry through the real-name form and
 * the camera step to the success page. It then checks that the same entry opens My Houses. The
 * camera activity is only created, and its face result is delivered by posting the EventBus
 * message that leads the form on to the success page. The backend's users table is checked for the
 * stored identity.
 */
package com.rentafen.icommunity

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.rentafen.icommunity.biz.eventbus.MessageEvent
import com.rentafen.icommunity.biz.response.FaceCompressResult
import com.rentafen.icommunity.ui.activity.MainActivity
import com.rentafen.icommunity.ui.activity.MyHouseActivity
import com.rentafen.icommunity.ui.activity.RealIdentityActivity
import com.rentafen.icommunity.ui.activity.RealIdentityCameraActivity
import com.rentafen.icommunity.ui.activity.RealIdentitySuccessActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @Test
    fun newUserVerifiesFromTheHintAndThenOpensMyHouses() {
        val phone = "13850000001"
        signedInUser(phone)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // While the user is unverified, the house entry shows an AlertDialog instead of opening My
        // Houses, and its positive button leads to the real-name form.
        main.findViewById<android.view.View>(R.id.ll_house).performClick()
        val hint = ShadowDialog.getLatestDialog() as AlertDialog
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main thread's queued work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val formIntent = shadowOf(main).nextStartedActivity
        assertEquals(RealIdentityActivity::class.java.name, formIntent.component!!.className)

        val form = Robolectric.buildActivity(RealIdentityActivity::class.java, formIntent).setup().get()
        form.findViewById<EditText>(R.id.et_name).setText("张三")
        form.findViewById<android.view.View>(R.id.tv_confirm).performClick()
        // With a name but no ID number, confirm is refused with hint_pls_enter_true_id.
        assertEquals(form.getString(R.string.hint_pls_enter_true_id), ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.et_identity_card).setText("11010119900307663x")
        // Granting CAMERA beforehand lets confirm start the camera screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        form.findViewById<android.view.View>(R.id.tv_confirm).performClick()
        val camera = shadowOf(form).nextStartedActivity
        assertEquals(RealIdentityCameraActivity::class.java.name, camera.component!!.className)

        // No preview surface here: the camera screen runs up to its preview, then posts its result as below
        runCatching { Robolectric.buildActivity(RealIdentityCameraActivity::class.java, camera).create() }
        val face = Bitmap.createBitmap(280, 320, Bitmap.Config.ARGB_8888)
        // The event carries code 1031 and the same 280 by 320 bitmap in both slots of
        // FaceCompressResult.
        EventBus.getDefault().post(MessageEvent(1031, FaceCompressResult(face, face)))
        waitFor("the success page") { shadowOf(form).peekNextStartedActivity() != null }
        val user = BackendServer.table("users").first { it["telphone"].asString == phone }
        assertEquals(1, user["isAuthentication"].asInt)
        // The number was typed with a lower-case x and is stored with an upper-case X, so it is
        // upper-cased on the way to the backend.
        assertEquals("11010119900307663X", user["idCard"].asString)
        assertEquals(RealIdentitySuccessActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)

        // Once verified, the same MainActivity instance opens My Houses with no hint dialog.
        main.findViewById<android.view.View>(R.id.ll_house).performClick()
        assertEquals(MyHouseActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
