/*
 * Request body for checking a card id; all three fields default to empty.
 */
package com.rentafen.icommunity.biz.parameter

/**
 * 查询证件号是否已注册
 */
class IsRegisterParam {
    var houseId: String = ""
    var cardId: String = ""
    var userName: String = ""
}
