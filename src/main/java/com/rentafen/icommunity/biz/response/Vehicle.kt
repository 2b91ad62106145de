package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * Serializable, so every field must stay a serializable type; all are String or Int with non-null
 * defaults, and licensePlateColor defaults to "2".
 */
class Vehicle : Serializable {
    // 车辆id
    var id: String = ""
    // 车辆房屋id
    var vehicleHouseId: String = ""
    // 房屋id
    var houseIds: String = ""
    // 审核结果
    var approveResult: String = ""
    // 行驶证图片地址
    val licenseUrl: String = ""
    // 车主姓名
    val ownerName: String = ""
    // 车主手机号
    val ownerPhone: String = ""
    // 车牌号码
    val vehicleNumber: String = ""
    // 车辆状态
    val vehicleStatus: String = ""
    // 车身颜色
    val bodyColor: String = ""
    // 车牌颜色
    val licensePlateColor: String = "2"
    // 审核意见
    val idea: String = ""
    // 车辆绑定类型
    val type: Int = 0
    // 车辆是否已经绑定
    val isBound: Int = 0

}
