/*
 * A user's role in a house; all four fields default to 0 or empty.
 */
package com.rentafen.icommunity.biz.response

/**
 * 用户在房屋中的身份：userTypeValue 0 户主 1 成员
 */
class UserType {
    var userTypeValue: Int = 0
    var userTypeName: String = ""
    var moduleType: Int = 0
    var housePurpose: Int = 0
}
