/*
 * Cohabitant report requests built on JsonServer. Insert posts the param, while detail and list
 * fetch by GET, and each one passes the reply's code and message to its listener. Detail and list
 * never hand the listener null: both failures and absent data give an empty Report or an empty
 * list.
 */
package com.rentafen.icommunity.biz.server

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.parameter.InsertReportParam
import com.rentafen.icommunity.biz.response.Report
import com.rentafen.icommunity.config.ApiUrls

/**
 * Cohabitant reports (declarations)
 */
class ReportServer : JsonServer() {

    interface OnInsertReportListener {
        fun response(status: String, message: String)
    }

    interface OnGetReportDetailListener {
        fun response(code: String, message: String, report: Report)
    }

    interface OnGetReportListListener {
        fun response(code: String, message: String, reports: MutableList<Report>)
    }

    /**
     * Reply data is ignored; only code and message reach the listener.
     */
    fun sendInsertReportRequest(param: InsertReportParam, listener: OnInsertReportListener) =
        post(ApiUrls.saveDeclareUrl, param, { listener.response("0", "网络连接超时，请重试") }) { code, message, _ ->
            listener.response(code, message)
        }

    /**
     * declareDetailUrl + "/" + id; without data the listener gets an empty Report
     */
    fun sendGetReportDetailRequest(id: String, listener: OnGetReportDetailListener) =
        get(ApiUrls.declareDetailUrl + "/" + id, { listener.response("0", "连接超时，请稍后再试", Report()) }) { code, message, data ->
            listener.response(code, message, gson.fromJson(data, Report::class.java) ?: Report())
        }

    /**
     * Gson returns null for the text "null", which is why the ArrayList fallback is used.
     */
    fun sendGetReportListRequest(listener: OnGetReportListListener) =
        get(ApiUrls.declareListUrl, { listener.response("0", "连接超时，请稍后再试", ArrayList()) }) { code, message, data ->
            listener.response(code, message,
                gson.fromJson<MutableList<Report>>(data, object : TypeToken<MutableList<Report>>() {}.type) ?: ArrayList())
        }
}
