package com.rentafen.icommunity.biz.parameter

/**
 * 删除车辆
 */
class VehicleDeleteParam(var vehicleHouseId: String = "", var houseId: String = "")
