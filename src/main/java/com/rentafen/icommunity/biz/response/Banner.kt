/*
 * Home carousel item; only backgroundUrl may be null, and the other fields default to empty.
 */
package com.rentafen.icommunity.biz.response

/**
 * 首页轮播图
 */
class Banner {
    var imgName: String = ""
    var imgUrl: String = ""
    var linkUrl: String = ""
    var backgroundUrl: String? = null
}
