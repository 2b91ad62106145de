package com.rentafen.icommunity.ui.fragment

import com.rentafen.icommunity.biz.response.Banner

//轮播图列表
internal val mBannerListInitializer: () -> ArrayList<Banner> = { arrayListOf() }
