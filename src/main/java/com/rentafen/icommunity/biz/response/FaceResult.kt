package com.rentafen.icommunity.biz.response

/**
 * 人脸核身结果（调用方不读取字段）
 */
class FaceResult
