package com.rentafen.icommunity.biz.parameter

/**
 * 意见反馈
 */
class FeedbackParam(var content: String = "", var contact: String = "")
