/*
 * Vehicle save body; bindHouseIds stays null unless set, and each entry pairs a community with a
 * house.
 */
package com.rentafen.icommunity.biz.parameter

/**
 * 保存车辆：vehicleType 1 机动车 2 电动车；颜色为序号
 */
class SaveVehicleParam(
    var vehicleHouseId: String = "",
    var vehicleType: Int = 0,
    var licensePlateNumber: String = "",
    var ownerName: String = "",
    var ownerPhone: String = "",
    var bodyColor: String = "",
    var licensePlateColor: String = "",
    var vehicleBase64: String = "",
    var bindHouseIds: List<BindHouseIds>? = null
) {
    /**
     * One community and house pair that the vehicle is bound to.
     */
    class BindHouseIds(var communityId: String = "", var houseId: String = "")
}
