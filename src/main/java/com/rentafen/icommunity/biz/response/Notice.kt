/*
 * Serializable notice record, so it can be passed whole; all six fields default to empty strings.
 */
package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * 通知消息
 */
class Notice : Serializable {
    var messageTitle: String = ""
    var messageContent: String = ""
    var messageType: String = ""
    // yyyy-MM-dd HH:mm:ss
    var createTime: String = ""
    var updateTime: String = ""
    var redirectUrl: String = ""
}
