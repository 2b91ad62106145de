package com.rentafen.icommunity.biz.parameter

/**
 * 注册
 */
class RegistParam(var phone: String = "", var code: String = "")
