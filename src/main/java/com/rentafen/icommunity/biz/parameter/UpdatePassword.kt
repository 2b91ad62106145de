package com.rentafen.icommunity.biz.parameter

/**
 * 修改密码
 */
class UpdatePassword(var telphone: String = "", var password: String = "", var rePassword: String = "", var code: String = "")
