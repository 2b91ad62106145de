package com.rentafen.icommunity.biz.parameter

/**
 * 添加家庭成员：照片为 base64
 */
class InsertUserRelationParam(
    var houseId: String = "",
    var userName: String = "",
    var telphone: String = "",
    var idCard: String = "",
    var imageBase64: String = "",
    var realImageBase64: String = "",
    var type: String = ""
)
