/*
 * Queries a door lock's status by posting a GetLockParam as JSON to the lock endpoint with the
 * application's token header, using an asynchronous OkHttp call. The reply passes through Filter's
 * HTTP-status check, body parsing and body-code check, in that order. Only then is its data parsed
 * as an Int and delivered to OnGetLockListener. The listener is called at most once per request,
 * and not at all when a Filter check intercepts the reply or data is absent.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.google.gson.Gson
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.GetLockParam
import com.rentafen.icommunity.config.ApiUrls
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * 门锁相关请求
 */
class LeaseHouseServer(private var mContext: Context) {

    private val TAG = "LeaseHouseServer"

    private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")

    /**
     * Built on first use and shared by every request this instance sends.
     */
    private val okHttpClient by lazy {
        OkHttpClient()
    }
    private val gson by lazy {
        Gson()
    }


    fun sendGetLockRequest(getLockParam: GetLockParam, onGetLockListener: OnGetLockListener) {

        //okhttp
        val requestBody = gson.toJson(getLockParam).let { getLockParamStr ->
            RequestBody.create(jsonMediaType, getLockParamStr)
        }

        val request = Request.Builder()
            .url(ApiUrls.getLockUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(requestBody)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                //没有网络，或者网络超时等错误，都提示网络连接超时
                onGetLockListener.response("0", "\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5", 0)
            }

            // OkHttp runs this on its worker thread, so the listener is not called on the main
            // thread.
            override fun onResponse(call: Call?, response: Response) {
                // An intercepted status closes the response, and the listener gets nothing.
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val responseStr = response.body()?.string()
                // A body that does not parse is passed to onFailure, so the caller sees the same
                // "0" result as a network error.
                val responseJsonObj = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                if (Filter.interceptBodyCode(mContext, responseJsonObj.get("code").toString(), responseJsonObj.get("message").toString())) return

                if (responseJsonObj.get("data") != null) {
                    // The data value must be an integer; for example, a data of 1 gives checkLock
                    // 1.
                    val result = gson.fromJson(responseJsonObj.get("data").toString(), Int::class.java)
                    onGetLockListener.response(
                        responseJsonObj.get("code").toString(),
                        responseJsonObj.get("message").toString(),
                        result
                    )
                }

            }
        })

    }


    interface OnGetLockListener {
        /**
         * 回调方法
         * @param code
         * @param message
         * @param checkLock 门锁查询结果
         */
        fun response(code: String, message: String, checkLock: Int)
    }
}
