/*
 * Pager adapter for the home menu. Each page is a new four-column RecyclerView over that page's
 * buttons, built in instantiateItem and removed in destroyItem. refresh swaps the page list, and
 * because getItemPosition returns POSITION_NONE, a following notifyDataSetChanged rebuilds every
 * page. A button tap opens WebViewActivity with the button's name and link, unless houseList is
 * empty, in which case the bind-house hint shows instead.
 */
package com.rentafen.icommunity.ui.adapter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.IndexButton
import com.rentafen.icommunity.biz.response.IndexButtonPage
import com.rentafen.icommunity.ui.activity.WebViewActivity
import com.rentafen.icommunity.util.CommunityGuard
import kotlinx.android.synthetic.main.item_index_button.view.*

/**
 * 首页菜单：每页最多8个按钮（4列2行），点击按钮打开其页面；未绑定房屋时提示绑定
 */
class IndexButtonPagerAdapter(
    private val activity: Activity,
    private val houseList: ArrayList<House>,
    private var pageList: ArrayList<IndexButtonPage>
) : PagerAdapter() {

    // Only swaps the reference; the caller must call notifyDataSetChanged for the pages to change.
    fun refresh(pageList: ArrayList<IndexButtonPage>) {
        this.pageList = pageList
    }

    override fun getCount(): Int = pageList.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    // Pages are rebuilt on notifyDataSetChanged, since the menu may have changed
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Copied, so the page's adapter does not see later changes to the page object's own list.
        val buttonList = ArrayList<IndexButton>(pageList[position].indexButtonList)
        val recyclerView = RecyclerView(activity)
        // Four columns; the number of rows follows from the button count, so 8 buttons make 2
        // rows.
        recyclerView.layoutManager = GridLayoutManager(activity, 4)
        recyclerView.adapter = UniversalAdapter(buttonList, R.layout.item_index_button, object : UniversalAdapter.OnBindViewListener<IndexButton> {
            override fun onBindView(viewHolder: UniversalAdapter<IndexButton>.ViewHolder, position: Int) {
                // position here is the button index within this page, not the pager page index.
                val indexButton = buttonList[position]
                viewHolder.itemView.iv_index_button.setImageURI(indexButton.imgUrl)
                viewHolder.itemView.tv_index_button.text = indexButton.name
                viewHolder.itemView.setOnClickListener {
                    // houseList is read when a button is tapped, so houses added to that shared
                    // list after the page was built are counted.
                    if (houseList.size == 0) {
                        CommunityGuard.showBindHint(activity)
                        return@setOnClickListener
                    }
                    // WebViewActivity receives the button's name and link under "title" and "url".
                    activity.startActivity(Intent(activity, WebViewActivity::class.java).apply {
                        putExtra("title", indexButton.name)
                        putExtra("url", indexButton.linkUrl)
                    })
                }
            }
        })
        container.addView(recyclerView)
        return recyclerView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
