package com.rentafen.icommunity.ui.fragment

import com.rentafen.icommunity.biz.server.HouseServer

//房屋接口
internal val mHouseServerInitializer: () -> HouseServer = { HouseServer() }
