package com.rentafen.icommunity.biz.parameter

/**
 * 绑定房屋
 */
class BoundHouseParam(
    var houseId: String = "",
    var userTypeValue: String = "",
    var relationship: String = "",
    var housePurpose: String = "",
    var imageBase64: String = "",
    var houseNum: String = "",
    var houseArea: String = ""
)
