package com.rentafen.icommunity.biz.parameter

/**
 * 车辆详情
 */
class VehicleHouseDetailParam(var vehicleHouseId: String = "")
