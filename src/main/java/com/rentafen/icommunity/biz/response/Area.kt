package com.rentafen.icommunity.biz.response

/**
 * 区域
 */
class Area(var id: String = "", var name: String = "")
