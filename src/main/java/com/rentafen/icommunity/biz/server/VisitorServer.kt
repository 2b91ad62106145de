/*
 * Wraps three visitor-invitation endpoints as asynchronous OkHttp calls, each reporting its
 * outcome through a matching listener interface. Every request carries the application's token
 * header. Each reply passes through Filter for the HTTP status, JSON parsing and the body code, in
 * that order, and only then is the "data" field converted with Gson. Transport and parse failures
 * reach the listener with code "0" and an empty result, while intercepted codes end the callback
 * without calling the listener. initContext should run before any request, since the stored
 * context is what Filter receives, and listener callbacks run on OkHttp's background thread rather
 * than the main thread.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.InviteHouseParam
import com.rentafen.icommunity.biz.response.InviteSuccess
import com.rentafen.icommunity.biz.response.Visitor
import com.rentafen.icommunity.biz.response.VisitorContact
import com.rentafen.icommunity.config.ApiUrls

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class VisitorServer {

    private val TAG = VisitorServer::class.java.simpleName

    /**
     * Content type for the JSON body of the invite post; the two lookups send GET requests with no
     * body.
     */
    private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
    /**
     * The client and the Gson instance are built on first use and then shared by every request
     * from this instance.
     */
    private val okHttpClient by lazy { OkHttpClient() }
    private val gson by lazy { Gson() }

    /**
     * Stays null until initContext is called; it is only passed on to Filter and never used here
     * directly.
     */
    private var mContext: Context? = null

    interface OnInviteHouseListener {
        fun response(code: String, message: String, inviteSuccess: InviteSuccess)
    }

    interface OnFindInvitedByHouseIdListener {
        fun response(code: String, message: String, visitorContactList: MutableList<VisitorContact>)
    }

    interface OnFindInviteHouseByHouseIdListener {
        fun response(code: String, message: String, visitorList: MutableList<Visitor>)
    }

    fun initContext(context: Context) {
        this.mContext = context
    }

    /**
     * Posts the parameter object, serialized to JSON by Gson, to the add-invite endpoint.
     */
    fun sendInviteHouseRequest(inviteHouseParam: InviteHouseParam, mOnInviteHouseListener: OnInviteHouseListener) {
        val jsonString = gson.toJson(inviteHouseParam)
        val requestBody = RequestBody.create(jsonMediaType, jsonString)
        val request = Request.Builder()
                .url(ApiUrls.addInviteHouseUrl)
                .header("token", CommunityApplication.getInstance().token)
                .post(requestBody)
                .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport errors and unparseable bodies both end here, so code "0" with an empty
                // InviteSuccess marks either case.
                mOnInviteHouseListener.response("0", "网络连接超时，请重试", InviteSuccess())
            }

            override fun onResponse(call: Call, response: Response) {
                // When Filter claims the HTTP status, the body is closed unread and the listener
                // is not called.
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val result = response.body()?.string()
                // A body that Filter cannot parse is routed to onFailure, with the raw text as the
                // exception message.
                val jsonObject = Filter.parseBody(result) ?: return onFailure(call, IOException(result))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                // If "data" is absent, the string template yields the text "null", Gson returns
                // null for it, and the else branch sends an empty InviteSuccess instead.
                val data = gson.fromJson("${jsonObject["data"]}", InviteSuccess::class.java)
                if (data != null) {
                    mOnInviteHouseListener.response("${jsonObject["code"]}", "${jsonObject["message"]}", data)
                } else {
                    mOnInviteHouseListener.response("${jsonObject["code"]}", "${jsonObject["message"]}", InviteSuccess())
                }
            }
        })
    }

    /**
     * Fetches the invited contacts for a house, with houseId added by the URL builder as a query
     * parameter.
     */
    fun sendFindInvitedByHouseIdRequest(houseId: String, mOnFindInvitedByHouseIdListener: OnFindInvitedByHouseIdListener) {
        val httpUrl = HttpUrl.parse(ApiUrls.invitedByHouseUrl)?.newBuilder()
        httpUrl?.addQueryParameter("houseId", houseId)
        val request = Request.Builder()
                .url(httpUrl?.build())
                .header("token", CommunityApplication.getInstance().token)
                .get()
                .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mOnFindInvitedByHouseIdListener.response("0", "连接超时，请稍后再试", ArrayList())
            }

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val result = response.body()?.string()
                val jsonObject = Filter.parseBody(result) ?: return onFailure(call, IOException(result))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                // The listener is called only when "data" is present; otherwise the callback ends
                // with no response at all.
                if (jsonObject["data"] != null) {
                    // The TypeToken keeps the element type, so Gson builds VisitorContact items
                    // rather than generic maps.
                    val type = object : TypeToken<MutableList<VisitorContact>>() {}.type
                    val visitorContactList: MutableList<VisitorContact> = gson.fromJson(jsonObject["data"].toString(), type)
                    mOnFindInvitedByHouseIdListener.response("${jsonObject["code"]}", "${jsonObject["message"]}", visitorContactList)
                }
            }
        })
    }

    /**
     * Follows the same flow as the contact lookup, against the invite-history endpoint, and
     * produces Visitor items.
     */
    fun sendFindInviteHouseByHouseIdRequest(houseId: String, mOnFindInviteHouseByHouseIdListener: OnFindInviteHouseByHouseIdListener) {
        val httpUrl = HttpUrl.parse(ApiUrls.inviteHistoryUrl)?.newBuilder()
        httpUrl?.addQueryParameter("houseId", houseId)
        val request = Request.Builder()
                .url(httpUrl?.build())
                .header("token", CommunityApplication.getInstance().token)
                .get()
                .build()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mOnFindInviteHouseByHouseIdListener.response("0", "连接超时，请稍后再试", ArrayList())
            }

            override fun onResponse(call: Call, response: Response) {
                // A status claimed by Filter closes the body and stops here, as in the other two
                // requests.
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val result = response.body()?.string()
                val jsonObject = Filter.parseBody(result) ?: return onFailure(call, IOException(result))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                if (jsonObject["data"] != null) {
                    val type = object : TypeToken<MutableList<Visitor>>() {}.type
                    val visitorList: MutableList<Visitor> = gson.fromJson(jsonObject["data"].toString(), type)
                    mOnFindInviteHouseByHouseIdListener.response("${jsonObject["code"]}", "${jsonObject["message"]}", visitorList)
                }
            }
        })
    }
}
