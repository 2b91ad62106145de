package com.rentafen.icommunity.biz.parameter

/**
 * 修改房屋用途：0 自住 1 出租
 */
class UpdateHouseParam(var houseId: String = "", var housePurpose: Int = 0)
