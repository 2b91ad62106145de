package com.rentafen.icommunity.biz.parameter

/**
 * 密码登录：loginType 0
 */
class LoginPasswordParam(var phone: String = "", var password: String = "", var loginType: Int = 0)
