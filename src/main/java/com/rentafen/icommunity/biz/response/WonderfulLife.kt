package com.rentafen.icommunity.biz.response

/**
 * 精彩生活（新闻）
 */
class WonderfulLife(var title: String = "", var content: String = "", var imgUrl: String = "", var contentUrl: String = "")
