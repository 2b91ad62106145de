package com.rentafen.icommunity.biz.parameter

/**
 * 上传实名认证照片
 */
class UpdateUserInfoImgParam(var idNo: String = "", var name: String = "", var imgStr: String = "", var faceId: String = "")
