/*
 * Biometric login setting kept per phone; fingerOpen defaults to false and the strings default to
 * empty.
 */
package com.rentafen.icommunity.biz.response

/**
 * 手机号绑定的生物识别登录设置
 */
class BiometricSetting {
    var biometricToken: String = ""
    var biometricPhone: String = ""
    var biometricHeadImage: String = ""
    var fingerOpen: Boolean = false
}
