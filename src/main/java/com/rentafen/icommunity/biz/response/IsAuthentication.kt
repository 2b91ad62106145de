package com.rentafen.icommunity.biz.response

/**
 * 是否已实名认证（调用方不读取字段）
 */
class IsAuthentication
