/*
 * Lock installation request record; status is text and defaults to "0", and the other fields
 * default to empty.
 */
package com.rentafen.icommunity.biz.response

/**
 * 门锁安装申请记录：status 0/1/2
 */
class LockApplyHistory {
    var applyNo: String = ""
    var createTime: String = ""
    var houseAddress: String = ""
    var subDate: String = ""
    var subTime: String = ""
    var status: String = "0"
    var dealTime: String = ""
}
