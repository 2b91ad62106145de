package com.rentafen.icommunity.biz.response

/**
 * 区域
 */
class AreaBean(var id: String = "", var name: String = "")
