package com.rentafen.icommunity.biz.parameter

/**
 * 上传头像
 */
class SendHeadImageParam(var headImage: String = "")
