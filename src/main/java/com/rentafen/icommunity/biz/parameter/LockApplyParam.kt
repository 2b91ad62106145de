package com.rentafen.icommunity.biz.parameter

/**
 * 门锁安装预约
 */
class LockApplyParam(var houseId: String = "", var phone: String = "", var subDate: String = "", var subTime: String = "", var timeCode: String = "", var userId: String = "")
