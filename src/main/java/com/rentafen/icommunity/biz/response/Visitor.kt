/*
 * Visitor invitation record; inviteStatus defaults to 0 and the text fields to empty strings.
 */
package com.rentafen.icommunity.biz.response

/**
 * 访客邀请记录：inviteStatus 0/1/2
 */
class Visitor {
    var inviteStatus: Int = 0
    var inviteeName: String = ""
    var houseName: String = ""
    var inviteStartTime: String = ""
    var inviteEndTime: String = ""
    var redirectUrl: String = ""
}
