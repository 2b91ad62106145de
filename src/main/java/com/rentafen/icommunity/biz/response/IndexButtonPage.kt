package com.rentafen.icommunity.biz.response

/**
 * 首页菜单的一页按钮
 */
class IndexButtonPage(var indexButtonList: MutableList<IndexButton> = mutableListOf())
