/*
 * Serializable rented house with its lease, lock state and tenants. users starts as an empty
 * mutable list, so tenants can be added in place.
 */
package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * 出租房屋
 */
class RentHouse : Serializable {
    var houseId: String = ""
    var rentId: String = ""
    var houseAddress: String = ""
    var houseArea: String = ""
    /**
     * Room and occupant counts are plain ints, which read 0 when not filled.
     */
    var rentRoom: Int = 0
    var userCount: Int = 0
    // 租期，yyyy-MM-dd
    var startTime: String = ""
    var endTime: String = ""
    // 合同照片地址
    var constractOne: String = ""
    var constractTwo: String = ""
    var constractThree: String = ""
    var lockNo: String = ""
    // 门锁状态：0 正常
    var lockStatus: Int = 0
    // 电量、信号强度（百分比）
    var power: Int = 0
    var indication: Int = 0
    var users: MutableList<Tenant> = mutableListOf()
}
