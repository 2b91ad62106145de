package com.rentafen.icommunity.biz.parameter

/**
 * 帮助问题查询
 */
class HelpQuestionParam(var question: String = "")
