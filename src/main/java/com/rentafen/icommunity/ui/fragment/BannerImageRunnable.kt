package com.rentafen.icommunity.ui.fragment

import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R

/** 改变背景图片的线程 **/
class BannerImageRunnable(private val fragment: CommunityFragment, private val position: Int) : Runnable {

    override fun run() {
        // Skips when the banner list was emptied or shortened before this delayed post ran;
        // position is a banner index.
        if (fragment.mBannerList.size > position) {
            fragment.root.findViewById<SimpleDraweeView>(R.id.iv_current).setImageURI(fragment.mBannerList[position].backgroundUrl)
        }
    }
}
