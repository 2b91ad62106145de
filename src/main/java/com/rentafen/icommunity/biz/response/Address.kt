package com.rentafen.icommunity.biz.response

/**
 * 地址选择项（区域、小区、楼栋、单元、房屋）
 */
class Address(var id: String = "", var name: String = "")
