package com.rentafen.icommunity.biz.parameter

/**
 * 访客邀请：日期为 年-月-日
 */
class InviteHouseParam(
    var communityId: String = "",
    var houseId: String = "",
    var startDate: String = "",
    var endDate: String = "",
    var inviteeName: String = "",
    var inviteePhone: String = "",
    var inviteeId: String = ""
)
