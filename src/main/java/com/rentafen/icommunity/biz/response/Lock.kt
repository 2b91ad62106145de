package com.rentafen.icommunity.biz.response

/**
 * 门锁：status 0 正常 1 冻结 2 欠费 3 故障
 */
class Lock(var lockNo: String = "", var houseAddress: String = "", var status: String = "0", var dealTime: String = "")
