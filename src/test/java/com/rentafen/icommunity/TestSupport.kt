package com.rentafen.icommunity

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.BoundHouseParam
import com.rentafen.icommunity.biz.parameter.RegistParam
import com.rentafen.icommunity.biz.parameter.VerifyCodeParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.store.ReservoirHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the backend stand-in once per JVM and points the app at it (before ApiUrls is first read). */
fun startBackend(): String =
    System.getProperty("icommunity.baseUrl") ?: BackendServer.start().also { System.setProperty("icommunity.baseUrl", it) }

/** OkHttp answers on its own threads and the app posts back to the main looper: idle it until [done], at most 10 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** A new user registered at the stand-in and signed in as the app keeps a session after login; returns the token. */
fun signedInUser(phone: String): String {
    startBackend()
    BackendServer.call("POST", "userRegister/noLogin/sendMsg", null, Gson().toJson(VerifyCodeParam(phone, "0")))
    val reply = BackendServer.call("POST", "userRegister/noLogin/register", null, Gson().toJson(RegistParam(phone, BackendServer.smsCode(phone))))
    val info = Gson().fromJson(JsonParser.parseString(reply).asJsonObject["data"], PersonInfo::class.java)
    CommunityApplication.getInstance().token = info.token
    CommunityApplication.getInstance().personInfo = info
    ReservoirHelper.setPersonInfo(info)
    return info.token
}

/** A seed house that nobody owns yet (the stand-in's state is shared by all tests). */
fun freeHouse(): String = (5001..5020).map { "$it" }.first { id ->
    BackendServer.table("bindings").none { it["houseId"].asString == id && it["userTypeValue"].asInt == 0 }
}

/** Binds the user to a seed house as its owner (the stand-in approves owners at once) and makes it the current house. */
fun boundHouse(token: String, houseId: String = freeHouse()): House {
    BackendServer.call("POST", "userHouse/saveOrUpdate", token, Gson().toJson(BoundHouseParam(houseId, "0", "", "1")))
    val houses = JsonParser.parseString(BackendServer.call("GET", "userHouse/findUserHouseByType?type=5", token, null)).asJsonObject["data"]
    val house = Gson().fromJson(houses.asJsonArray.first { it.asJsonObject["houseId"].asString == houseId }, House::class.java)
    CommunityApplication.getInstance().currentHouse = house
    ReservoirHelper.setHouse(house)
    return house
}

/** Types into the field and leaves it, as the forms copy a field into their rows when focus moves on. */
fun View.enter(id: Int, text: String) = findViewById<EditText>(id).let {
    it.setText(text)
    it.onFocusChangeListener.onFocusChange(it, false)
}

/** Lays the list out on a phone-sized screen. */
fun RecyclerView.layOutOnPhone() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** Lays the list out on a phone-sized screen and returns the row at [position]. */
fun RecyclerView.row(position: Int): View {
    layOutOnPhone()
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** On a page with a phone field and 获取验证码: [unknownPhone] is refused and the button stays usable; then [phone] gets its code, typed in. */
fun codeRefusedThenSent(page: View, unknownPhone: String, phone: String) {
    val getCode = page.findViewById<TextView>(R.id.tv_get_verification_code)
    page.findViewById<EditText>(R.id.et_phone).setText(unknownPhone)
    getCode.performClick()
    waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "该手机号未注册" }
    assertTrue(getCode.isEnabled)

    page.findViewById<EditText>(R.id.et_phone).setText(phone)
    getCode.performClick()
    waitFor("the SMS code") { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
    page.findViewById<EditText>(R.id.et_verification_code).setText(BackendServer.smsCode(phone))
}

/** The pull-down gesture's end: the list's refresh listener runs (autoRefresh doesn't reach it under Robolectric). */
fun SmartRefreshLayout.pull() = (SmartRefreshLayout::class.java.getDeclaredField("mRefreshListener")
    .apply { isAccessible = true }.get(this) as OnRefreshListener).onRefresh(this)
