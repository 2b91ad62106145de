/*
 * Pager adapter over a list of prebuilt image views. createBannerView builds one full-size view
 * for a Banner and loads its imgUrl, while the pages shown are whatever views sit in
 * bannerViewList. The adapter adds and removes those same view objects as pages come and go. A tap
 * on a page calls onBannerClick with the container and the page index.
 */
package com.rentafen.icommunity.ui.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.biz.response.Banner

/**
 * 首页轮播图：每页是一张图，点击时回传页码
 */
class BannerPagerAdapter(
    private val bannerViewList: ArrayList<SimpleDraweeView>,
    private val onBannerClickListener: OnBannerClickListener
) : PagerAdapter() {

    interface OnBannerClickListener {
        fun onBannerClick(container: ViewGroup, position: Int)
    }

    fun createBannerView(activity: Activity, banner: Banner): SimpleDraweeView {
        val view = SimpleDraweeView(activity)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.setImageURI(banner.imgUrl)
        return view
    }

    override fun getCount(): Int = bannerViewList.size

    /**
     * Each page's key object is the view itself, so pages match by identity.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The same view instance comes back each time; destroyItem must remove it before it is
        // added again, since a view can have only one parent.
        val view = bannerViewList[position]
        container.addView(view)
        // position is captured at instantiation, so the click reports the index the view was added
        // at.
        view.setOnClickListener { onBannerClickListener.onBannerClick(container, position) }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
