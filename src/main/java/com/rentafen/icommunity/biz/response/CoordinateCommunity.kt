package com.rentafen.icommunity.biz.response

/**
 * 协同小区
 */
class CoordinateCommunity(var id: String = "", var name: String = "")
