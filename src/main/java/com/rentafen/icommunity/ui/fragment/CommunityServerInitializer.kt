package com.rentafen.icommunity.ui.fragment

import com.rentafen.icommunity.biz.server.CommunityServer

//用户接口
internal val mCommunityServerInitializer: () -> CommunityServer = { CommunityServer() }
