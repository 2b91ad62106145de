package com.rentafen.icommunity.biz.response

import java.io.Serializable

/**
 * 帮助问答
 */
class Question(var question: String = "", var answer: String = "", var updateTime: String = "") : Serializable
