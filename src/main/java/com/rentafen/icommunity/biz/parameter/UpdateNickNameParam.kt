package com.rentafen.icommunity.biz.parameter

/**
 * 修改昵称
 */
class UpdateNickNameParam(var nickName: String = "")
