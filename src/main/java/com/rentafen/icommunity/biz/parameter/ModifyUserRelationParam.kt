package com.rentafen.icommunity.biz.parameter

/**
 * 修改家庭成员：未换照片时为 ""
 */
class ModifyUserRelationParam(
    var id: String = "",
    var userName: String = "",
    var telphone: String = "",
    var imageBase64: String = "",
    var baseFileBase64: String = "",
    var type: String = ""
)
