package com.rentafen.icommunity.ui.fragment

import com.facebook.drawee.view.SimpleDraweeView

//轮播图视图列表
internal val mBannerViewListInitializer: () -> ArrayList<SimpleDraweeView> = { arrayListOf() }
