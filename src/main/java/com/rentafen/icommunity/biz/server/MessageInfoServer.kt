/*
 * Sends three community message requests with OkHttp and turns their JSON replies into Notice or
 * HasUnReadMessage objects for listener callbacks. Each method builds a request that carries the
 * application's token header and enqueues it on one lazily created client. Its callback then runs
 * the reply through Filter: first the HTTP status, then body parsing, then the body's code and
 * message. Only when none of these checks stops it does the matching listener get the results.
 * Filter receives the context set by initContext, so initContext should be called before any
 * request is sent; until then Filter gets null.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.biz.parameter.MessageInfoParam
import com.rentafen.icommunity.biz.response.HasUnReadMessage
import com.rentafen.icommunity.biz.response.Notice
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

class MessageInfoServer {
    private val TAG = "MessageInfoServer"
    /**
     * Shared by all three callbacks; stays null until initContext is called.
     */
    private var mContext: Context? = null

    fun initContext(context: Context) {
        this.mContext = context
    }

    private val mediaType: MediaType? = MediaType.parse("application/json; charset=utf-8")
    /**
     * Created on the first request and reused by every call of this instance, so all requests
     * share its connection pool.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * 查询最新的消息
     */
    fun sendFindNewestMessageInfoRequest(communityId: String, onFindNewestMessageInfoListener: OnFindNewestMessageInfoListener) {
        //设置新的参数
        val httpUrl: HttpUrl? = HttpUrl.parse(ApiUrls.newestMessageUrl)
        val builder: HttpUrl.Builder? = httpUrl?.newBuilder()
        // The id is percent-encoded into the query, e.g. communityId 12 adds ?communityId=12 to
        // the newest-message URL.
        builder?.addQueryParameter("communityId", communityId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        // enqueue returns at once; the callback methods run later on an OkHttp worker thread, so
        // listeners are called off the main thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    // The body is never read on this path, so it is closed here to free the
                    // connection.
                    return response.close()
                }
                // string() reads the whole body and closes it, so it can be called only once per
                // response.
                val responseStr: String? = response.body()?.string()
                // A body that Filter cannot parse is sent to onFailure, with the raw text as the
                // exception message.
                val jsonObject = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))

                // String templates turn a missing field into the text "null", so Filter always
                // receives two non-null strings.
                if (Filter.interceptBodyCode(mContext, "${jsonObject.get("code")}", "${jsonObject.get("message")}")) {
                    return
                }

                if (jsonObject.get("data") != null) {
                    //如果不为空，取得物业通知和系统通知
                    val data = JSON.parseObject("${jsonObject.get("data")}")

                    var propertyMsg: Notice? = null
                    if (data.get("PropertyMsg") != null) {
                        propertyMsg = gson.fromJson("${data.get("PropertyMsg")}", Notice::class.java)
                    }

                    var systemMsg: Notice? = null
                    if (data.get("SystemMsg") != null) {
                        systemMsg = gson.fromJson("${data.get("SystemMsg")}", Notice::class.java)
                    }
                    // Either notice stays null when its key is absent, and the listener signature
                    // allows that.
                    onFindNewestMessageInfoListener.response("${jsonObject.get("code")}", "${jsonObject.get("message")}", propertyMsg, systemMsg)
                }

            }

        })
    }

    /**
     * 查询是否有新消息
     */
    fun sendHasNewMessageInfoRequest(communityId: String, onHasNewMessageInfoListener: OnHasNewMessageInfoListener) {
        //设置新的参数
        val httpUrl: HttpUrl? = HttpUrl.parse(ApiUrls.messageInfoUrl)
        val builder: HttpUrl.Builder? = httpUrl?.newBuilder()
        builder?.addQueryParameter("communityId", communityId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }
                val jsonObject = Filter.parseBody(response.body()?.string()) ?: return onFailure(call, IOException())
                if (Filter.interceptBodyCode(mContext, "${jsonObject.get("code")}", "${jsonObject.get("message")}")) {
                    return
                }
                // Without data the listener gets the default "false"
                val hasUnReadMessage = gson.fromJson("${jsonObject.get("data")}", HasUnReadMessage::class.java) ?: HasUnReadMessage()
                onHasNewMessageInfoListener.response("${jsonObject.get("code")}", "${jsonObject.get("message")}", hasUnReadMessage)
            }
        })
    }

    /**
     * 获取消息信息
     */
    fun sendMessageInfoRequest(communityId: String, messageType: String, index: Int, page: Int, onMessageInfoListener: OnMessageInfoListener) {
        // The body carries only communityId and messageType; paging goes into the path instead.
        val json: String = gson.toJson(MessageInfoParam(communityId, messageType))
        val body: RequestBody = RequestBody.create(mediaType, json)
        val request = Request.Builder()
                .url(ApiUrls.messageInfoUrl + "/" + index + "/" + page)
                .header("token", CommunityApplication.getInstance().getToken())
                .post(body)
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }

                val responseStr: String? = response.body()?.string()
                val jsonObject = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))

                if (Filter.interceptBodyCode(mContext, "${jsonObject.get("code")}", "${jsonObject.get("message")}")) {
                    return
                }
                if (jsonObject.get("data") != null) {
                    // A TypeToken subclass keeps the List<Notice> element type that erasure would
                    // drop, so Gson builds Notice objects rather than maps.
                    val type: Type? = object : TypeToken<List<Notice>>() {}.type
                    val list: List<Notice> = gson.fromJson("${jsonObject.get("data")}", type)
                    onMessageInfoListener.response("${jsonObject.get("code")}", "${jsonObject.get("message")}", list)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Network errors and unparseable bodies both end here, so the listener gets code
                // "0", a fixed timeout message and an empty list.
                onMessageInfoListener.response("0", "连接超时，请稍后再试", ArrayList<Notice>())
            }

        })
    }


    /**
     * Receives one page of notices from sendMessageInfoRequest, or an empty list when the request
     * fails.
     */
    interface OnMessageInfoListener {
        fun response(code: String, message: String, noticeList: List<Notice>)
    }

    interface OnHasNewMessageInfoListener {
        fun response(code: String, message: String, hasUnReadMessage: HasUnReadMessage)
    }

    interface OnFindNewestMessageInfoListener {
        fun response(code: String, message: String, propertyNotice: Notice?, systemNotice: Notice?)
    }


}
