/*
 * Help contact entry; type defaults to 0 and every phone field defaults to an empty string.
 */
package com.rentafen.icommunity.biz.response

/**
 * 呼叫帮助联系人
 */
class CallHelp {
    var type: Int = 0
    var typeName: String = ""
    var contactName: String = ""
    var phone: String = ""
    var supervisePhone: String = ""
    var telephoneHospital: String = ""
    var persionPhone: String = ""
}
