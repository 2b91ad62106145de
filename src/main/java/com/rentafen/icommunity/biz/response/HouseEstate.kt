package com.rentafen.icommunity.biz.response

/**
 * 小区
 */
class HouseEstate(var id: String = "", var name: String = "")
