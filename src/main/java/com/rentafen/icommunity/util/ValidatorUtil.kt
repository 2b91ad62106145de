package com.rentafen.icommunity.util

/**
 * Form checks: mainland mobile numbers (11 digits from 1), ID card numbers (15 digits, or 17
 * digits and a digit or X), SMS codes (4 to 6 digits) and passwords (6 to 16 characters)
 */
object ValidatorUtil {

    fun isPhone(phone: String?) = phone != null && Regex("1\\d{10}").matches(phone)

    fun isIdCard(cardId: String?) = cardId != null && Regex("\\d{15}|\\d{17}[\\dXx]").matches(cardId)

    fun isVerifyCode(code: String?) = code != null && Regex("\\d{4,6}").matches(code)

    fun isPasswordValid(password: String?) = password != null && password.length in 6..16
}
