/*
 * Profile of the logged-in user; CommunityApplication restores it at start and reads its token,
 * phone and real name.
 */
package com.rentafen.icommunity.biz.response

/**
 * 登录用户信息
 */
class PersonInfo {
    // 用户id
    var id: String = ""
    var token: String = ""
    var telphone: String = ""
    var headImage: String = ""
    var nickName: String = ""
    var realName: String = ""
    // 实名认证：0 未认证 1 已认证
    var isAuthentication: Int = 0
}
