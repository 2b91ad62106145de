package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * 常用访客
 */
class VisitorContact(var userName: String = "", var telphone: String = "", var inviteeId: String = "") : Serializable
