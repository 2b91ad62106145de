/*
 * Tests the home page's house header and menu tiles. The expected tiles come straight from the
 * backend's module query, filtered to isVisible 1, and are compared in order with the texts in the
 * tile pager. A second test checks that the pager is gone without a house and comes back once a
 * house is bound and the page is paused and resumed.
 */
package com.rentafen.icommunity

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.google.gson.JsonParser
import com.rentafen.icommunity.ui.activity.MainActivity
import com.rentafen.icommunity.ui.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeHouseTest {
    @Test
    fun homePageShowsBoundHouseAndItsVisibleMenuTiles() {
        val token = signedInUser("13820000007")
        val house = boundHouse(token)
        // Calls the module query directly with the user's token to get the full list, hidden
        // modules included.
        val modules = JsonParser.parseString(BackendServer.call("POST", "community/module/queryModules?houseId=${house.houseId}", token, "{}"))
            .asJsonObject["data"].asJsonArray.map { it.asJsonObject }
        val visible = modules.filter { it["isVisible"].asString == "1" }.map { it["name"].asString }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the house") { main.findViewById<TextView>(R.id.tv_house_address).text.toString() == house.houseName }
        assertEquals("阳光花园", main.findViewById<TextView>(R.id.tv_house_estate).text.toString())
        val tiles = main.findViewById<ViewPager>(R.id.vp_index_button_page)
        // Order matters: the pager's texts must equal the visible names in the backend's order.
        waitFor("the menu tiles") { tiles.texts().map { it.text.toString() } == visible }
        // At least one module is hidden, so the equality above also proves that hidden modules are
        // left out.
        assertTrue(visible.size < modules.size)

        // Tapping the second visible tile opens a WebViewActivity whose title extra is that tile's
        // name.
        tiles.tap(visible[1])
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(visible[1], web.getStringExtra("title"))
    }

    @Test
    fun menuHiddenWithoutHouseShowsAgainOnceAHouseIsBound() {
        val token = signedInUser("13740000001")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tiles = screen.get().findViewById<ViewPager>(R.id.vp_index_button_page)
        waitFor("the empty menu") { tiles.visibility == View.GONE }
        boundHouse(token)
        // Pausing and resuming the same page makes it load the menu of the newly bound house.
        screen.pause().resume()
        waitFor("the menu of the bound house") { tiles.adapter!!.count > 0 }
        assertEquals(View.VISIBLE, tiles.visibility)
    }
}
