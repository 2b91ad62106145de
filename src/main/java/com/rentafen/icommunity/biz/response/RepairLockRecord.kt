/*
 * Serializable lock repair record. subDate and the three proof fields are nullable, so callers
 * must null-check them. The other fields default to empty, type to "1" and status to "0".
 */
package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * 门锁报修记录
 */
class RepairLockRecord : Serializable {
    var id: String = ""
    var applyNo: String = ""
    var createTime: String = ""
    var name: String = ""
    var houseAddress: String = ""
    // 故障类型，从 1 开始
    var type: String = "1"
    var status: String = "0"
    var subDate: String? = null
    var subTime: String = ""
    var dealTime: String = ""
    var reason: String = ""
    var checkTime: String = ""
    var repairDescription: String = ""
    var proof1: String? = null
    var proof2: String? = null
    var proof3: String? = null
}
