package com.rentafen.icommunity.biz.response

/**
 * 已装锁的房屋
 */
class HouseLock(var id: String = "", var address: String = "", var lockNo: String = "", var propertyOwner: String = "")
