package com.rentafen.icommunity.biz.response

/**
 * 是否已注册的用户信息
 */
class SimpleUserInfo(var id: String = "", var register: Boolean = false, var telephone: String = "")
