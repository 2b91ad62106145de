/*
 * Home menu button; isVisible defaults to "1", so a button shows unless told otherwise.
 */
package com.rentafen.icommunity.biz.response

/**
 * 首页菜单按钮：isVisible "0" 不显示；点击打开 linkUrl
 */
class IndexButton {
    var name: String = ""
    var imgUrl: String = ""
    var linkUrl: String = ""
    var isVisible: String = "1"
}
