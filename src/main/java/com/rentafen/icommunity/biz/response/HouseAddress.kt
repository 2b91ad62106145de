package com.rentafen.icommunity.biz.response

/**
 * 房屋地址
 */
class HouseAddress(var id: String = "", var name: String = "")
