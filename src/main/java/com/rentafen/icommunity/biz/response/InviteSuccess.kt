/*
 * Holds the share URL returned when requesting an owner's invite code.
 */
package com.rentafen.icommunity.biz.response

/**
 * 获取业主邀请码返回内容
 */
class InviteSuccess {

    val shareUrl: String = ""
}
