package com.rentafen.icommunity.biz.parameter

/**
 * 门锁查询（调用方未设置字段）
 */
class GetLockParam
