/*
 * Walks a house owner through the life of a family member. It covers the empty list, the add
 * form's missing-photo refusal, a photo picked from the album, the relationship picker and the
 * saved relations row. It then runs a modify and a delete, each checked on screen and in the
 * backend's relations table. After each change the same FamilyActivity controller is paused and
 * resumed, so that activity's list is read again.
 */
package com.rentafen.icommunity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.rentafen.icommunity.ui.activity.FamilyActivity
import com.rentafen.icommunity.ui.activity.FamilyAddActivity
import com.rentafen.icommunity.ui.activity.FamilyModifyActivity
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @Test
    fun ownerAddsListsModifiesAndDeletesFamilyMember() {
        val token = signedInUser("13820000005")
        val house = boundHouse(token)
        val familyCtl = Robolectric.buildActivity(FamilyActivity::class.java, Intent().putExtra("currentHouse", house)).setup()
        val family = familyCtl.get()
        // The empty view shows once the member request returns with no members.
        waitFor("the empty member list") { family.findViewById<View>(R.id.fl_data_empty).visibility == View.VISIBLE }

        family.findViewById<View>(R.id.fl_add).performClick()
        val add = Robolectric.buildActivity(FamilyAddActivity::class.java, shadowOf(family).nextStartedActivity).setup().get()
        // Confirming before any photo is chosen must show the take-photo hint.
        add.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals(add.getString(R.string.hint_pls_take_photo), ShadowToast.getTextOfLatestToast())
        // the photo comes from the album (another app): it answers with a picture's uri
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // With the permissions granted, the photo row opens a chooser dialog; its album button
        // starts the picking activity.
        add.findViewById<View>(R.id.ll_add_photo).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_album).performClick()
        val photo = Uri.fromFile(File("src/main/res/drawable/grid_add_pic.png").absoluteFile)
        // The album's answer is delivered as the result of the intent that button started,
        // carrying the uri of a drawable file from the app's sources.
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivity, Activity.RESULT_OK, Intent().setData(photo))
        add.findViewById<EditText>(R.id.et_name).setText("李梅")
        add.findViewById<EditText>(R.id.et_phone).setText("13820000006")
        // The ID number ends in a lowercase x; the saved row holds it in uppercase.
        add.findViewById<EditText>(R.id.et_identity_card).setText("11010119900307123x")
        add.findViewById<View>(R.id.ll_relationship_with_house_manager).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rv_relationship_list).tap("配偶")
        add.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("the new member") { add.isFinishing }
        val saved = BackendServer.table("relations").single { it["houseId"].asString == house.houseId }
        // Name, type and ID card are compared together; type 1 is what the backend row holds after
        // 配偶 was picked above.
        assertEquals(listOf("李梅", "1", "11010119900307123X"), listOf("userName", "type", "idCard").map { saved[it].asString })

        // Pausing and resuming the same controller makes the open page show the new member.
        familyCtl.pause().resume()
        val members = family.findViewById<RecyclerView>(R.id.rv_family_list)
        waitFor("the member list") { members.texts().any { it.text.toString() == "李梅" } }
        assertTrue(members.texts().any { it.text.toString() == "配偶" })

        // Row 0 is the only member; tap looks inside it for the view showing the modify text.
        members.getChildAt(0).tap(family.getString(R.string.modify))
        val modify = Robolectric.buildActivity(FamilyModifyActivity::class.java, shadowOf(family).nextStartedActivity).setup().get()
        modify.findViewById<EditText>(R.id.et_name).setText("李小梅")
        modify.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("the change") { modify.isFinishing }
        // The row is matched by the id saved at creation, so the change must update that row in
        // place.
        assertEquals("李小梅", BackendServer.table("relations").single { it["id"] == saved["id"] }["userName"].asString)

        familyCtl.pause().resume()
        waitFor("the changed list") { members.texts().any { it.text.toString() == "李小梅" } }
        members.getChildAt(0).tap(family.getString(R.string.delete))
        // Deleting asks for confirmation in a dialog before the request is sent.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_delete).performClick()
        waitFor("the deletion") { ShadowToast.getTextOfLatestToast() == family.getString(R.string.hint_delete_success) }
        // After the success toast the adapter is empty, and the relations row with the saved id is
        // gone from the backend.
        assertEquals(0, members.adapter!!.itemCount)
        assertTrue(BackendServer.table("relations").none { it["id"] == saved["id"] })
    }
}
