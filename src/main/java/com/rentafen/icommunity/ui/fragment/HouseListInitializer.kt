package com.rentafen.icommunity.ui.fragment

import com.rentafen.icommunity.biz.response.House

//房屋列表
internal val mHouseListInitializer: () -> ArrayList<House> = { arrayListOf() }
