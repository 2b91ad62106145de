package com.rentafen.icommunity.biz.parameter

/**
 * 审核房屋申请：state 审核结果，type 申请类型
 */
class ApproveParam(var id: String = "", var state: Int = 0, var type: Int = 0, var reason: String = "")
