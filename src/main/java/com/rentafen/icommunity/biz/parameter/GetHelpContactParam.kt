package com.rentafen.icommunity.biz.parameter

/**
 * 呼叫帮助联系人查询
 */
class GetHelpContactParam(var houseId: String = "")
