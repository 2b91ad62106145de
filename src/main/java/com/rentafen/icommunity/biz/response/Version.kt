package com.rentafen.icommunity.biz.response

/**
 * 版本信息：isUpgrade "1" 强制升级
 */
class Version(var versionNo: String = "", var isUpgrade: String = "0", var fileUrl: String = "")
