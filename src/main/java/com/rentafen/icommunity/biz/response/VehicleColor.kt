package com.rentafen.icommunity.biz.response

/**
 * 车身颜色返回结果
 */
class VehicleColor(val colorName: String, val colorRes: Int)
