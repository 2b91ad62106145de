package com.rentafen.icommunity.biz.response

/**
 * 投诉字典项
 */
class ComplaintType(var id: String? = null, var code: String? = null, var name: String = "")
