/*
 * Complaint submission body; houseId, type and descType start null, and the other fields start
 * empty or 0.
 */
package com.rentafen.icommunity.biz.parameter

/**
 * 提交投诉：证据照片为 base64，无则 ""
 */
class InsertComplaintParam {
    var houseId: String? = null
    var type: String? = null
    var descType: String? = null
    var dealStatus: Int = 0
    var complainDescription: String = ""
    var proof1: String = ""
    var proof2: String = ""
    var proof3: String = ""
}
