package com.rentafen.icommunity.biz.parameter

/**
 * 验证码登录：loginType 1
 */
class LoginVerifyCodeParam(var phone: String = "", var code: String = "", var loginType: Int = 1)
