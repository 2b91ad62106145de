/*
 * Lock repair request body; images starts null, so callers must assign a list before adding
 * photos.
 */
package com.rentafen.icommunity.biz.parameter

/**
 * 门锁报修：personType 1 户主 2 其他；images 为 base64
 */
class InsertLockRepairParam {
    var houseId: String = ""
    var lockNo: String = ""
    var personType: String = ""
    var phone: String = ""
    var reason: String = ""
    var type: Int = 0
    var userId: String = ""
    var images: MutableList<String>? = null
}
