package com.rentafen.icommunity.biz.parameter

/**
 * 报修记录查询：repairStatus 1 未处理 2 已处理
 */
class GetRepairListParam(var houseId: String = "", var repairStatus: String = "")
