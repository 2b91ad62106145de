package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * 新闻
 */
class News(var imgUrl: String = "", var contentUrl: String = "") : Serializable
