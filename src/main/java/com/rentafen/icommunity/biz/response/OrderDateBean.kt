package com.rentafen.icommunity.biz.response

/**
 * 可预约日期及其时段
 */
class OrderDateBean(var date: String = "", var orderTimes: MutableList<OrderTimeBean> = mutableListOf())
