package com.rentafen.icommunity.biz.parameter

/**
 * 通知消息查询
 */
class MessageInfoParam(var communityId: String = "", var messageType: String = "")
