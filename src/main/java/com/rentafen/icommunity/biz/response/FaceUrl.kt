package com.rentafen.icommunity.biz.response

/**
 * 人脸照片上传结果（调用方不读取字段）
 */
class FaceUrl
