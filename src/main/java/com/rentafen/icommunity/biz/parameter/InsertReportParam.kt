/*
 * Cohabitant report body; users starts as an empty read-only list, so callers assign a new list.
 */
package com.rentafen.icommunity.biz.parameter

import com.rentafen.icommunity.biz.response.Tenant

/**
 * 同住人申报
 */
class InsertReportParam {
    var houseId: String = ""
    var rentId: String = ""
    var type: String = ""
    var users: List<Tenant> = listOf()
}
