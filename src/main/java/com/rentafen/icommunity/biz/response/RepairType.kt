package com.rentafen.icommunity.biz.response

/**
 * 报修类型
 */
class RepairType(var id: String = "", var typeName: String = "")
