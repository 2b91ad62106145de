/*
 * Serializable tenant or cohabitant. sex defaults to -1, so an unset sex can be told apart from 0
 * or 1.
 */
package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * 租户/同住人
 */
class Tenant : Serializable {
    var id: String = ""
    var userName: String = ""
    // 证件类型，从 1 开始
    var certType: String = ""
    var cardId: String = ""
    var telphone: String = ""
    // 性别：0 男 1 女
    var sex: Int = -1
    var register: Boolean = false
    var rentUser: Boolean = false
}
