package com.rentafen.icommunity.biz.parameter

/**
 * 获取短信验证码：type 0 注册 3 修改手机号 4 修改密码
 */
class VerifyCodeParam(var phone: String = "", var type: String = "")
