package com.rentafen.icommunity.biz.response

/**
 * 预约时段：canCheck 1 不可选
 */
class OrderTimeBean(var value: String = "", var code: String = "", var canCheck: Int = 0)
