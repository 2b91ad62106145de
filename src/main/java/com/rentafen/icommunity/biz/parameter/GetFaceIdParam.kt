package com.rentafen.icommunity.biz.parameter

/**
 * 获取人脸核身id
 */
class GetFaceIdParam(var idNo: String = "", var name: String = "")
