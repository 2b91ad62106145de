package com.rentafen.icommunity.biz.response

/**
 * 是否有未读消息（"true"/"false"）
 */
class HasUnReadMessage(var hasUnReadMessage: String = "false")
