/*
 * Checks the notice and help screens: property and system notices for a community, the help
 * question list with its detail and search pages, and how the notice lists behave when dragged at
 * their end. Rows are found through the row and texts extensions on RecyclerView. dragAtEnd,
 * declared at the bottom, simulates the pull for the next page. In most tests the current house is
 * a House parsed from JSON with only communityId set. The last test clears it and seeds cached
 * system notices instead.
 */
package com.rentafen.icommunity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.Notice
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.HelpActivity
import com.rentafen.icommunity.ui.activity.HelpSearchActivity
import com.rentafen.icommunity.ui.activity.MessageManageActivity
import com.rentafen.icommunity.ui.activity.QuestionDetailActivity
import com.rentafen.icommunity.ui.activity.WebViewActivity
import com.rentafen.icommunity.ui.fragment.NoticePropertyFragment
import com.rentafen.icommunity.ui.fragment.NoticeSystemFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoticeHelpTest {
    @Test
    fun residentReadsPropertyAndSystemNoticesOfTheCommunity() {
        signedInUser("13840000004")
        // Gives the session a current house whose only field is communityId 1001, parsed with Gson
        // rather than made by binding.
        CommunityApplication.getInstance().currentHouse = Gson().fromJson("{\"communityId\":\"1001\"}", House::class.java)
        // The messageType extra "1" opens MessageManageActivity with both notice fragments already
        // in its fragment manager. That is why the list taken next still finds
        // NoticeSystemFragment after the tab switch.
        val screen = Robolectric.buildActivity(MessageManageActivity::class.java, Intent().putExtra("messageType", "1")).setup().get()
        val pages = screen.supportFragmentManager.fragments
        val property = pages.first { it is NoticePropertyFragment }.requireView().findViewById<RecyclerView>(R.id.rv_notice_property_list)
        waitFor("the property notices") { property.row(R.id.tv_title, "停水通知") != null }
        // Keeps only the TextViews with id tv_title from texts(), so other text in each row is
        // ignored. The titles must appear in exactly this order.
        assertEquals(listOf("电梯年检", "停水通知", "绿化养护"), property.texts().filter { it.id == R.id.tv_title }.map { it.text.toString() })
        // Clicking a notice row opens WebViewActivity with that notice's title as the "title"
        // extra.
        property.row(R.id.tv_title, "电梯年检")!!.performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, open.component!!.className)
        assertEquals("电梯年检", open.getStringExtra("title"))

        // The system tab moves the ViewPager to page 1. The system list must show its own notice
        // and none of the property ones.
        screen.findViewById<View>(R.id.tv_tab_system).performClick()
        assertEquals(1, screen.findViewById<ViewPager>(R.id.vp_message).currentItem)
        val system = pages.first { it is NoticeSystemFragment }.requireView().findViewById<RecyclerView>(R.id.rv_notice_system_list)
        waitFor("the system notices") { system.row(R.id.tv_title, "系统升级") != null }
        assertNull(system.row(R.id.tv_title, "停水通知"))
    }

    @Test
    fun residentFindsHelpQuestionsAndReadsTheAnswer() {
        signedInUser("13840000005")
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val questions = help.findViewById<RecyclerView>(R.id.rv_question_list)
        waitFor("the help questions") { questions.row(R.id.tv_title, "忘记密码怎么办？") != null }
        questions.row(R.id.tv_title, "忘记密码怎么办？")!!.performClick()
        // QuestionDetailActivity is built from the intent that the row click started, so the
        // detail shows what the list handed it.
        val detail = Robolectric.buildActivity(QuestionDetailActivity::class.java, shadowOf(help).nextStartedActivity).setup().get()
        assertEquals("在“修改密码”中通过短信验证码重新设置。", detail.findViewById<TextView>(R.id.tv_context).text.toString())

        help.findViewById<View>(R.id.ll_search).performClick()
        val search = Robolectric.buildActivity(HelpSearchActivity::class.java, shadowOf(help).nextStartedActivity).setup().get()
        // Sends IME_ACTION_SEARCH to the search field after typing the query. The results list
        // must then hold exactly one question.
        search.findViewById<EditText>(R.id.et_search).apply { setText("房屋") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val found = search.findViewById<RecyclerView>(R.id.rv_question_list)
        waitFor("the search results") { found.adapter!!.itemCount == 1 }
        found.row(R.id.tv_title, "如何绑定房屋？")!!.performClick()
        assertEquals(QuestionDetailActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
    }

    @Test
    fun propertyNoticesLoadMoreAgainAfterReturningToTheScreen() {
        signedInUser("13740000002")
        CommunityApplication.getInstance().currentHouse = Gson().fromJson("{\"communityId\":\"1001\"}", House::class.java)
        // The controller is kept, not just the activity, so the screen can be paused and resumed
        // later in the test.
        val screen = Robolectric.buildActivity(MessageManageActivity::class.java, Intent().putExtra("messageType", "1")).setup()
        val property = screen.get().supportFragmentManager.fragments.first { it is NoticePropertyFragment }.requireView()
            .findViewById<RecyclerView>(R.id.rv_notice_property_list)
        waitFor("the property notices") { property.row(R.id.tv_title, "停水通知") != null }
        val noMore = screen.get().getString(R.string.hint_no_more_notice)
        // The first drag at the end asks for the next page. The backend has none, so the no-more
        // toast must appear.
        property.dragAtEnd()
        waitFor("the end of the notices") { ShadowToast.getTextOfLatestToast() == noMore }
        // Clears the recorded toasts so the wait after the resume can't be met by the toast from
        // the first drag.
        ShadowToast.reset()
        // After a pause and a resume, a second drag must ask for the next page again and bring the
        // same toast.
        screen.pause().resume()
        property.dragAtEnd()
        waitFor("the next page asked for again") { ShadowToast.getTextOfLatestToast() == noMore }
    }

    @Test
    fun cachedSystemNoticesWithoutHouseSurviveADragToTheirEnd() {
        signedInUser("13740000003")
        // With no current house and a cached list holding one system notice, the screen opened
        // with messageType "2" must still show that notice after a drag at the end and an idle
        // looper.
        CommunityApplication.getInstance().currentHouse = null
        ReservoirHelper.setSystemNoticeList(listOf(Notice().apply { messageTitle = "系统升级"; messageType = "2" }))
        val screen = Robolectric.buildActivity(MessageManageActivity::class.java, Intent().putExtra("messageType", "2")).setup().get()
        val system = screen.supportFragmentManager.fragments.first { it is NoticeSystemFragment }.requireView()
            .findViewById<RecyclerView>(R.id.rv_notice_system_list)
        system.dragAtEnd()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(system.row(R.id.tv_title, "系统升级"))
    }
}

/** Lays the list out on a phone-sized screen and drags it at its end, as a user does to load the next page. */
fun RecyclerView.dragAtEnd() {
    // Gives the list a size so it has laid-out rows. The calls below are the view's own
    // onScrollStateChanged and onScrolled hooks, which subclasses such as SwipeRecyclerView
    // override; they are not the listeners added with addOnScrollListener. A dy of 1 is a
    // one-pixel downward scroll.
    layOutOnPhone()
    onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING)
    onScrolled(0, 1)
}
