package com.rentafen.icommunity.biz.parameter

/**
 * 修改手机号
 */
class UpdateTelPhone(var telphone: String = "", var reTelPhone: String = "", var code: String = "")
