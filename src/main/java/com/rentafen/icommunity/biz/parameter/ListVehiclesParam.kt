package com.rentafen.icommunity.biz.parameter

/**
 * 房屋车辆列表
 */
class ListVehiclesParam(var houseId: String = "")
