package com.rentafen.icommunity.biz.parameter

/**
 * 门锁冻结/解冻：operate 0 解冻 1 冻结
 */
class LockOperateParam(var lockNo: String = "", var operate: Int = 0)
