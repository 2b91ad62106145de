package com.rentafen.icommunity.biz.response

/**
 * 未装锁的房屋
 */
class HouseNoLock(var id: String = "", var address: String = "")
