package com.rentafen.icommunity.biz.parameter

/**
 * 公共区域报修：照片为 base64，无则 ""
 */
class InsertRepairInfoParam(
    var houseId: String = "",
    var repairTypeId: String = "",
    var repairDescription: String = "",
    var photo1: String = "",
    var photo2: String = "",
    var photo3: String = "",
    var communityId: String = ""
)
