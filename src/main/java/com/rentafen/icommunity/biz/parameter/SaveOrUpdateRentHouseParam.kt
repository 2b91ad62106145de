/*
 * Request body for signing or adding tenants; users starts as an empty read-only list, and the
 * three contract fields default to empty strings.
 */
package com.rentafen.icommunity.biz.parameter

import com.rentafen.icommunity.biz.response.Tenant

/**
 * 签约/添加租户：租期 yyyy-MM-dd，合同照片地址
 */
class SaveOrUpdateRentHouseParam {
    var houseId: String = ""
    var rentId: String = ""
    var startTime: String = ""
    var endTime: String = ""
    var constractOne: String = ""
    var constractTwo: String = ""
    var constractThree: String = ""
    var users: List<Tenant> = listOf()
}
