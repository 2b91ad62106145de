/*
 * Serializable public-area repair record. The three photo fields default to empty strings, and
 * repairStatus defaults to 0.
 */
package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * 公共区域报修记录
 */
class RepairRecord : Serializable {
    var code: String = ""
    var createTime: String = ""
    var userName: String = ""
    var typeName: String = ""
    var houseName: String = ""
    var houseNum: String = ""
    var repairDescription: String = ""
    // 1 待处理
    var repairStatus: Int = 0
    var result: String = ""
    var photo1Url: String = ""
    var photo2Url: String = ""
    var photo3Url: String = ""
}
