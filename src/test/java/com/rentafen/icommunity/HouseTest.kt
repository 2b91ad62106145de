/*
 * Drives the house-binding screens end to end under Robolectric against BackendServer, and after
 * each step checks both what the screen shows and the backend's tables. Two view helpers do the
 * clicking: one collects every TextView under a view, and the other clicks the nearest listening
 * ancestor of the text it is given. houseAddForm walks the address dialog one level at a time
 * until the chosen house is reached. Each test signs its users in with their own phone numbers,
 * and later steps act as whichever user was signed in last, unless the app's token is set
 * directly. Tests that let a free house delete their binding at the end.
 */
package com.rentafen.icommunity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.ApproveParam
import com.rentafen.icommunity.biz.parameter.BoundHouseParam
import com.rentafen.icommunity.ui.activity.ApplyManageActivity
import com.rentafen.icommunity.ui.activity.MyApplyActivity
import com.rentafen.icommunity.ui.activity.MyHouseActivity
import com.rentafen.icommunity.ui.activity.MyHouseAddActivity
import com.rentafen.icommunity.ui.activity.SubmitSuccessActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A seed house nobody owns yet (the stand-in's state is shared by all tests in the JVM), searched from the last. */
fun View.texts(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Taps the row or swipe-menu item showing [text]: the nearest view around it that listens for clicks. */
fun View.tap(text: String) {
    // Runs queued main-looper work first, so that rows posted by adapters or dialogs exist before
    // the search starts.
    shadowOf(Looper.getMainLooper()).idle()
    // Matches on the whole text, and first throws if no TextView shows exactly this string.
    var v: View = texts().first { it.text.toString() == text }
    // A row's TextView usually has no listener of its own, so the loop climbs to the row or menu
    // item that has one. If no ancestor listens, the cast fails once the top of the hierarchy is
    // passed.
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
}

/**
 * Every test uses distinct phone numbers, so users made in one test do not show up in another
 * test's lists.
 */
@RunWith(RobolectricTestRunner::class)
class HouseTest {
    @Test
    fun ownerBindsHouseThroughAddressLevelsAndSeesItInMyHouses() {
        val token = signedInUser("13820000001")
        val hid = freeHouse()
        // The house's display name in community 1001 is what the My Houses row shows, so the list
        // is checked by that text.
        val name = JsonParser.parseString(BackendServer.call("GET", "communityHouse/findAllByCommunityId?communityId=1001", token, null))
            .asJsonObject["data"].asJsonArray.map { it.asJsonObject }.first { it["id"].asString == hid }["name"].asString
        // A local function, so that the address walk and the wait for the 业主 user type can be run
        // again at the end.
        fun form() = houseAddForm(hid).also { add ->
            waitFor("the user type") { add.findViewById<TextView>(R.id.tv_id_type).text.toString() == "业主" }
        }
        val add = form()
        // Submitting before a house use is chosen must be refused with the house-use toast.
        add.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals(add.getString(R.string.hint_pls_select_house_use), ShadowToast.getTextOfLatestToast())

        add.findViewById<View>(R.id.ll_house_use).performClick()
        // The house-use dialog reuses the repair-type list layout, and 自住 is picked by its text.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rv_repair_type_list).tap("自住")
        add.findViewById<View>(R.id.tv_submit).performClick()
        // The form finishes, starts SubmitSuccessActivity, and leaves a binding for this house
        // with userTypeValue 0.
        waitFor("the binding") { add.isFinishing }
        assertEquals(SubmitSuccessActivity::class.java.name, shadowOf(add).nextStartedActivity.component!!.className)
        assertTrue(BackendServer.table("bindings").any { it["houseId"].asString == hid && it["userTypeValue"].asInt == 0 })

        val my = Robolectric.buildActivity(MyHouseActivity::class.java).setup().get()
        val houses = my.findViewById<RecyclerView>(R.id.rv_my_house_list)
        waitFor("my houses") { houses.texts().any { it.text.toString() == name } }
        // Exactly one row, because this new user has only the house just bound.
        assertEquals(1, houses.adapter!!.itemCount)
        form() // asking again for the own house offers 业主 again
    }

    @Test
    fun ownerUnbindsHouseFromMyHouses() {
        val token = signedInUser("13820000002")
        val house = boundHouse(token)
        val my = Robolectric.buildActivity(MyHouseActivity::class.java).setup().get()
        val houses = my.findViewById<RecyclerView>(R.id.rv_my_house_list)
        // Waits for both the adapter count and a laid-out child, since the tap needs the row view
        // to exist.
        waitFor("my houses") { houses.adapter!!.itemCount == 1 && houses.childCount == 1 }

        // The unbind text sits inside the first row, and tap climbs from that text to the item
        // that listens for clicks.
        houses.getChildAt(0).tap(my.getString(R.string.unbind))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_delete).performClick()
        // Success is recognised by the toast. The adapter must then be empty, and the binding's id
        // must be gone from bindings.
        waitFor("the unbinding") { ShadowToast.getTextOfLatestToast() == my.getString(R.string.hint_unbound_success) }
        assertEquals(0, houses.adapter!!.itemCount)
        assertTrue(BackendServer.table("bindings").none { it["id"].asString == house.id })
    }

    @Test
    fun ownerApprovesFamilyMembersBindingRequest() {
        // The owner signs in last, so the app acts as the owner until the token is switched
        // further down.
        val member = signedInUser("13820000004")
        val owner = signedInUser("13820000003")
        val hid = boundHouse(owner).houseId
        // the member asks to bind the house as the owner's spouse (relationship 1)
        BackendServer.call("POST", "userHouse/saveOrUpdate", member, Gson().toJson(BoundHouseParam(hid, "1", "1")))

        val manage = Robolectric.buildActivity(ApplyManageActivity::class.java).setup().get()
        val todo = manage.findViewById<RecyclerView>(R.id.rv_apply_todo_list)
        // 配偶 is the label the to-do row shows for relationship 1.
        waitFor("the request in the to-do list") { todo.texts().any { it.text.toString() == "配偶" } }
        assertEquals(1, todo.adapter!!.itemCount)

        todo.getChildAt(0).findViewById<View>(R.id.tv_review).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.view_ok).performClick()
        // Confirming the review dialog before a result is chosen gives the enter-info toast.
        assertEquals(manage.getString(R.string.hint_pls_enter_info), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.ll_apply_comments).performClick()
        dialog.findViewById<View>(R.id.tv_ok).performClick() // the picker starts on 通过
        dialog.findViewById<View>(R.id.view_ok).performClick()
        // The to-do list empties once the approval is answered, and the binding then has
        // userTypeValue 1 and approveResultValue 1.
        waitFor("the approval") { todo.adapter!!.itemCount == 0 }
        assertTrue(BackendServer.table("bindings").any { it["houseId"].asString == hid && it["userTypeValue"].asInt == 1 && it["approveResultValue"].asInt == 1 })

        // With the member's token, MyApplyActivity loads the member's own requests, where the
        // approved one reads apply_pass.
        CommunityApplication.getInstance().token = member
        val mine = Robolectric.buildActivity(MyApplyActivity::class.java).setup().get()
        val applies = mine.findViewById<RecyclerView>(R.id.rv_my_apply_list)
        waitFor("the member's own request") { applies.texts().any { it.text.toString() == mine.getString(R.string.apply_pass) } }
    }

    @Test
    fun tenantOfLetHouseIsSentToLandlordAndEarlySubmitAsksForHouse() {
        val owner = signedInUser("13730000001")
        val hid = freeHouse()
        // The owner binds with "0" as the last BoundHouseParam argument, which makes the house a
        // let one. The user signed in next is the one the form then acts for.
        BackendServer.call("POST", "userHouse/saveOrUpdate", owner, Gson().toJson(BoundHouseParam(hid, "0", "", "0")))
        signedInUser("13730000002")
        val add = houseAddForm(hid)
        add.findViewById<View>(R.id.tv_submit).performClick() // before the user type has arrived
        // While the user type has not loaded, submit reports that no house is selected.
        assertEquals(add.getString(R.string.hint_pls_select_house), ShadowToast.getTextOfLatestToast())
        // For a house that already has an owner, the second user is offered 家属.
        waitFor("the user type") { add.findViewById<TextView>(R.id.tv_id_type).text.toString() == "家属" }
        add.findViewById<View>(R.id.tv_submit).performClick()
        // The toast text is compared word for word.
        assertEquals("该房屋为出租屋，如需绑定，请联系房东进行租客添加或联系已入住租客进行同行报备申请", ShadowToast.getTextOfLatestToast())
        // single also proves that the refused attempt added no second binding for this house.
        val binding = BackendServer.table("bindings").single { it["houseId"].asString == hid }
        BackendServer.call("DELETE", "userHouse/${binding["id"].asString}", owner, null) // the house is free again for other tests
    }

    @Test
    fun myApplicationsScrollWhileARefreshIsUnderWay() {
        val owner = signedInUser("13720000007")
        val hid = boundHouse(owner).houseId
        val member = signedInUser("13720000008")
        // the member asks to bind the house six times, the owner refusing each, then once more
        repeat(7) {
            BackendServer.call("POST", "userHouse/saveOrUpdate", member, Gson().toJson(BoundHouseParam(hid, "1", "1")))
            // single holds because each earlier request was answered, so its approveResultValue is
            // no longer 0, before the next one was posted.
            val asked = BackendServer.table("bindings").single { it["houseId"].asString == hid && it["approveResultValue"].asInt == 0 }
            // Rounds 0 to 5 are answered with result 2, and round 6 stays pending, making seven
            // requests in all.
            if (it < 6) BackendServer.call("POST", "declare/approve", owner, Gson().toJson(ApproveParam(asked["id"].asString, 2, 1, "")))
        }
        val mine = Robolectric.buildActivity(MyApplyActivity::class.java).setup().get()
        val applies = mine.findViewById<RecyclerView>(R.id.rv_my_apply_list)
        // All seven requests have to reach the adapter before the layout is checked.
        waitFor("the member's requests") { applies.adapter!!.itemCount == 7 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // After 100 ms of looper time only part of the seven rows is laid out, so the list is
        // longer than the screen.
        assertTrue(applies.childCount in 1..6) // the later rows are scrolled to
        synchronized(BackendServer::class.java) { // the stand-in answers the refresh only after this block
            // Inside the lock the refresh has started but has no answer yet. The old rows must
            // still scroll and bind, so a refused request's apply_fail text is found far down.
            mine.findViewById<SmartRefreshLayout>(R.id.srl_my_apply_list).pull()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            applies.scrollBy(0, 20000)
            assertTrue(applies.texts().any { it.text.toString() == mine.getString(R.string.apply_fail) })
        }
    }
}

/** The binding form with seed house [hid] (area, city, district, street, estate, building, unit, house) picked through its address levels; its user type is asked for on the last tap. */
fun houseAddForm(hid: String): MyHouseAddActivity {
    // The house name is fetched first because the address path ends with it, and the call uses
    // whichever token the app holds now.
    val name = JsonParser.parseString(BackendServer.call("GET", "communityHouse/findAllByCommunityId?communityId=1001", CommunityApplication.getInstance().token, null))
        .asJsonObject["data"].asJsonArray.map { it.asJsonObject }.first { it["id"].asString == hid }["name"].asString
    return Robolectric.buildActivity(MyHouseAddActivity::class.java).setup().get().also { add ->
        add.findViewById<View>(R.id.ll_area).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_address_list)
        // The path joins the fixed upper levels and the house name. Each tap strips the matched
        // row text, so after the 天津市 row the rest starts with 市辖区.
        var rest = "天津市市辖区南开区长虹街道阳光花园一期$name"
        while (rest.isNotEmpty()) {
            var row = ""
            // a row below the dialog's end is scrolled to
            waitFor("the address rows for $rest") { list.texts().map { it.text.toString() }.firstOrNull { rest.startsWith(it) }?.also { row = it } != null || run { list.scrollBy(0, 300); false } }
            // tap takes the row's text as found, so the same row text is both clicked and removed
            // from the path.
            list.tap(row)
            // The next level's rows replace these in the same list, so the list goes back to the
            // top before they are searched.
            list.scrollToPosition(0)
            rest = rest.removePrefix(row)
        }
    }
}
