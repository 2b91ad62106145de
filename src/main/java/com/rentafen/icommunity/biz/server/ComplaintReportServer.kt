/*
 * Sends complaint requests for a detail, a type tree, a paged list and a new submission, all
 * through one lazily built OkHttp client, with the application token in a "token" header. Each
 * request is enqueued asynchronously, so listeners are called on OkHttp's background thread, not
 * the main thread. A response first goes through Filter's HTTP status check, then its body is
 * parsed, then Filter checks the body code; only after that is "data" mapped with Gson and passed
 * to the caller's listener. Network failures and bodies that Filter cannot parse reach the
 * listener as code "0" with a fixed message. The Filter calls receive mContext, which stays null
 * until initContext is called.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.biz.parameter.InsertComplaintParam
import com.rentafen.icommunity.biz.response.Complaint
import com.rentafen.icommunity.biz.response.ComplaintType
import com.rentafen.icommunity.biz.response.RepairRecord
import com.rentafen.icommunity.biz.response.RepairType
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Holds one HTTP client and one Gson instance, shared by every request made through this object.
 */
class ComplaintReportServer {
    private val TAG = "ComplainReportServer"
    /**
     * Used only when a submission is posted as JSON.
     */
    private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
    /**
     * Built on first use and then reused by every call, so all requests share its connection pool.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }
    private val gson: Gson by lazy { Gson() }
    /**
     * Passed to each Filter check; it is null until initContext runs.
     */
    private var mContext: Context? = null

    interface OnGetRepairListListener {
        fun response(
            code: String,
            message: String,
            repairRecordList: MutableList<RepairRecord>
        )
    }

    interface OnGetRepairTypeListener {
        fun response(
            code: String,
            message: String,
            repairTypeList: MutableList<RepairType>
        )
    }

    /**
     * Submission only reports the server's code and message, since no data is parsed for it.
     */
    interface OnInsertComplaintListener {
        fun response(code: String, message: String)
    }

    interface OnGetComplaintListListener {
        fun response(
            code: String,
            message: String,
            complaintList: MutableList<Complaint>
        )
    }

    /**
     * The complaint is null when the request fails.
     */
    interface OnGetComplaintDetailListener {
        fun response(code: String, message: String, complaint: Complaint?)
    }

    interface OnGetComplaintDicListListener {
        fun response(
            code: String,
            message: String,
            complaintTypeList: MutableList<ComplaintType>
        )
    }

    /**
     * Call this before sending requests so the Filter checks get a context.
     */
    fun initContext(context: Context) {
        this.mContext = context
    }

    fun sendGetComplaintDetailRequest(
        id: String,
        onGetComplaintDetailListener: OnGetComplaintDetailListener
    ) {
        // The id is appended as a path segment, so id "42" requests complainDetailUrl followed by
        // "/42".
        val url = HttpUrl.parse("${ApiUrls.complainDetailUrl}/${id}")
        val builder = url?.newBuilder()
        val request = Request.Builder()
            .url(builder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get().build()
        // Runs asynchronously; this method returns before any listener call.
        okHttpClient.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    onGetComplaintDetailListener.response(
                        "0",
                        "连接超时，请稍后再试",
                        null
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // When the status check intercepts, the body is closed and the listener is not
                    // called.
                    if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                    val resultStr = response.body()?.string()
                    // A body that Filter cannot parse is routed to onFailure, so the listener gets
                    // code "0" and the fixed message.
                    val resultJson = Filter.parseBody(resultStr) ?: return onFailure(call, IOException(resultStr))
                    // An intercepted body code ends handling here without a listener call.
                    if (Filter.interceptBodyCode(
                            mContext,
                            resultJson.get("code").toString(), resultJson.get("message").toString()
                        )
                    ) return
                    // Gson maps the "data" object onto a single Complaint.
                    if (resultJson.get("data") != null) {
                        val complaint = gson.fromJson(
                            resultJson.get("data").toString(),
                            Complaint::class.java
                        )
                        onGetComplaintDetailListener.response(
                            resultJson.get("code").toString(),
                            resultJson.get("message").toString(), complaint
                        )
                    }
                }
            })
    }


    /**
     * Fetches the complaint types under one parent node, passed as a query parameter.
     */
    fun sendGetComplaintDicListRequest(
        parentId: String,
        mOnGetComplaintDicListListener: OnGetComplaintDicListListener
    ) {
        val url = HttpUrl.parse(ApiUrls.complainTreeUrl)
        val builder = url?.newBuilder()
        // For example, parentId "5" yields the tree URL with "?parentId=5" appended.
        builder?.addQueryParameter("parentId", parentId)
        val request = Request.Builder()
            .url(builder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get().build()
        okHttpClient.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    mOnGetComplaintDicListListener.response(
                        "0",
                        "连接超时，请稍后再试",
                        ArrayList<ComplaintType>()
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // Same status check as the other requests: on interception, close the body and
                    // stop.
                    if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                    val resultStr = response.body()?.string()
                    val resultJson = Filter.parseBody(resultStr) ?: return onFailure(call, IOException(resultStr))
                    if (Filter.interceptBodyCode(
                            mContext,
                            resultJson.get("code").toString(), resultJson.get("message").toString()
                        )
                    ) return
                    if (resultJson.get("data") != null) {
                        // The anonymous TypeToken keeps the element type, so Gson builds
                        // ComplaintType objects rather than generic maps.
                        val type = object : TypeToken<MutableList<ComplaintType>>() {}.type
                        val complainDicList: MutableList<ComplaintType> = gson.fromJson(
                            resultJson.get("data").toString(),
                            type
                        )
                        mOnGetComplaintDicListListener.response(
                            resultJson.get("code").toString(),
                            resultJson.get("message").toString(), complainDicList
                        )
                    } else {
                        mOnGetComplaintDicListListener.response(
                            "0",
                            "连接超时，请稍后再试",
                            ArrayList<ComplaintType>()
                        )
                    }

                }
            })
    }

    /**
     * get complain list
     */
    fun sendGetComplaintListRequest(
        index: Int,
        page: Int,
        onGetComplaintListListener: OnGetComplaintListListener
    ) {
        // Index and page are appended as two path segments, so index 1 and page 10 post to
        // complainListUrl followed by "/1/10"; the request body is empty and has no media type.
        val request = Request.Builder()
            .url(ApiUrls.complainListUrl + "/" + index + "/" + page)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(RequestBody.create(null, "")).build()

        okHttpClient.newCall(request)
            .enqueue(object : Callback {
                // The listener receives an empty list rather than null, so callers can iterate
                // without a null check.
                override fun onFailure(call: Call, e: IOException) {
                    onGetComplaintListListener.response(
                        "0",
                        "连接超时，请稍后再试", ArrayList<Complaint>()
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                    val resultStr = response.body()?.string()
                    val resultJson = Filter.parseBody(resultStr) ?: return onFailure(call, IOException(resultStr))
                    // Unlike the other requests, an intercepted body code still reaches the
                    // listener here, as code "0", an empty message and an empty list.
                    if (Filter.interceptBodyCode(
                            mContext,
                            resultJson.get("code").toString(), resultJson.get("message").toString()
                        )
                    ) {
                        onGetComplaintListListener.response(
                            "0", "", ArrayList<Complaint>()
                        )
                        return
                    }
                    if (resultJson.get("data") != null) {
                        // The TypeToken captures MutableList<Complaint> so Gson can build typed
                        // list elements.
                        val type = object : TypeToken<MutableList<Complaint>>() {}.type
                        val complainList: MutableList<Complaint> = gson.fromJson(
                            resultJson.get("data").toString(),
                            type
                        )
                        onGetComplaintListListener.response(
                            resultJson.get("code").toString(),
                            resultJson.get("message").toString(),
                            complainList
                        )
                    }
                }
            })
    }


    /**
     * 提交投诉单
     */
    fun sendInsertComplaintRequest(insertComplaintParam: InsertComplaintParam, mOnInsertComplaintListener: OnInsertComplaintListener) {
        // Gson serializes the whole parameter object, and it is posted as UTF-8 JSON.
        val json = gson.toJson(insertComplaintParam)
        val requestBody =
            RequestBody.create(jsonMediaType, json);
        val request = Request.Builder()
            .url(ApiUrls.saveComplainUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(requestBody).build()
        okHttpClient.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // This request's failure message differs from the one the other requests use.
                    mOnInsertComplaintListener.response("0", "网络连接超时，请重试")
                }

                override fun onResponse(call: Call, response: Response) {
                    if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                    val resultStr = response.body()?.string()
                    // As elsewhere, an unparseable body falls through to onFailure, so the
                    // listener sees code "0".
                    val resultJson = Filter.parseBody(resultStr) ?: return onFailure(call, IOException(resultStr))
                    if (Filter.interceptBodyCode(
                            mContext,
                            resultJson.get("code").toString(), resultJson.get("message").toString()
                        )
                    ) return
                    // The server's code and message are passed straight through, and no "data" is
                    // read.
                    mOnInsertComplaintListener.response(
                        resultJson.get("code").toString(), resultJson.get("message").toString()
                    )
                }
            })

    }
}
