/*
 * Wraps the lock-related HTTP endpoints: each send method builds an OkHttp request carrying the
 * app's token header, enqueues it asynchronously and reports the outcome through its own
 * single-method listener interface. Every response runs the same pipeline through Filter: the HTTP
 * status via interceptResponseCode, the body text via parseBody, then the body's code and message
 * via interceptBodyCode. The listener receives data only when none of these steps stops
 * processing. Call initContext before sending requests so Filter gets a non-null context. The
 * client and Gson instances are created lazily and shared by all calls.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.LockApplyParam
import com.rentafen.icommunity.biz.parameter.LockOperateParam
import com.rentafen.icommunity.biz.response.HouseLock
import com.rentafen.icommunity.biz.response.HouseNoLock
import com.rentafen.icommunity.biz.response.Lock
import com.rentafen.icommunity.biz.response.LockApplyHistory
import com.rentafen.icommunity.biz.response.OrderDateBean
import com.rentafen.icommunity.config.ApiUrls
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

class LockServer {

    private val TAG="LockServer"

    /**
     * Content type for the JSON bodies sent by the two POST methods, sendApplyLockRequest and
     * sendLockOperateRequest.
     */
    private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")

    /**
     * Passed to every Filter call. It stays null until initContext runs, so Filter sees null for
     * any response handled before that.
     */
    private var mContext: Context? = null

    /**
     * Built on the first request and reused by every method here, so all calls share one
     * dispatcher and connection pool.
     */
    private val okHttpClient by lazy { OkHttpClient.Builder().build() }

    /**
     * Serializes the POST parameter objects and parses the data field of the list responses.
     */
    private val gson by lazy { Gson() }

    /**
     * Only stores the reference. The callbacks read mContext when a response arrives, not when the
     * request is sent.
     */
    fun initContext(context: Context){
        mContext=context
    }

    /**
     * Fetches the user's houses from myHouseUrl as HouseNoLock items. Like every method here, it
     * returns at once, and the listener runs later on an OkHttp background thread, not the main
     * thread.
     */
    fun sendGetHouseListRequest(listener: OnGetHouseListListener) {
        val request = Request.Builder().url(ApiUrls.myHouseUrl)
                .header("token", CommunityApplication.getInstance().getToken()).get()
                .build()

        // The anonymous Callback captures listener. The same failure, filter and parse steps
        // repeat in every request method below.
        okHttpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // A transport error reaches the listener as code "0", a fixed message and a null
                // list, so callers can tell it apart from server codes.
                listener.response("0", "网络连接超时，请重试", null)
            }

            override fun onResponse(call: Call?, response: Response) {
                // If Filter handles the HTTP status itself, the body is never read, so the
                // response is closed here and the listener is not called.
                if (Filter.interceptResponseCode(mContext, response.code())){
                    return response.close()
                }
                // string() reads the whole body and closes it. A body can be read only once, so
                // the text is kept in this local.
                val responseBody = response.body()?.string()

                // A null from parseBody is routed to onFailure, so the listener gets the same "0"
                // result as a network error. The raw body text becomes the exception message.
                val json = Filter.parseBody(responseBody) ?: return onFailure(call, IOException(responseBody))
                // When Filter handles the body's code and message, for example by acting on the
                // context, processing stops and the listener is not called.
                if (Filter.interceptBodyCode(mContext, json.get("code").toString(), json.get("message").toString())){
                    return
                }

                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds HouseNoLock objects instead of generic maps.
                val type=object : TypeToken<MutableList<HouseNoLock>>() {}.type
                // The listener is called only when a data field is present. Its string form is
                // parsed again by Gson into the typed list.
                if (json.get("data")!=null){
                    val list=gson.fromJson<MutableList<HouseNoLock>>(json.get("data").toString(), type)
                    listener.response(json.get("code").toString(), json.get("message").toString(), list)
                }
            }
        })
    }

    /**
     * Same pipeline as sendGetHouseListRequest, against bindHouseLockUrl, and it yields HouseLock
     * items.
     */
    fun sendGetLockAllListRequest(listener: OnGetLockAllListListener) {
        val request = Request.Builder().url(ApiUrls.bindHouseLockUrl)
                .header("token", CommunityApplication.getInstance().getToken()).get()
                .build()

        okHttpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "网络连接超时，请重试", null)
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())){
                    return response.close()
                }
                val responseBody = response.body()?.string()

                val json = Filter.parseBody(responseBody) ?: return onFailure(call, IOException(responseBody))
                if (Filter.interceptBodyCode(mContext, json.get("code").toString(), json.get("message").toString())){
                    return
                }

                val type=object : TypeToken<MutableList<HouseLock>>() {}.type
                if (json.get("data")!=null){
                    val list=gson.fromJson<MutableList<HouseLock>>(json.get("data").toString(), type)
                    listener.response(json.get("code").toString(), json.get("message").toString(), list)
                }
            }
        })
    }

    /**
     * index and page are appended as path segments. For example, index 2 and page 10 request
     * queryApplyUrl + "/2/10".
     */
    fun sendGetLockApplyHistoryListRequest(index: Int, page: Int, onGetLockApplyHistoryListListener: OnGetLockApplyHistoryListListener) {
        val request = Request.Builder().url(ApiUrls.queryApplyUrl+"/"+index+"/"+page)
                .header("token", CommunityApplication.getInstance().getToken()).get()
                .build()

        okHttpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onGetLockApplyHistoryListListener.response("0", "网络连接超时，请重试", null)
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())){
                    return response.close()
                }
                val responseBody = response.body()?.string()

                val json = Filter.parseBody(responseBody) ?: return onFailure(call, IOException(responseBody))
                if (Filter.interceptBodyCode(mContext, json.get("code").toString(), json.get("message").toString())){
                    return
                }

                // Deserializes into LockApplyHistory entries. Apart from the URL, the type token
                // and the listener, the flow matches the other GET methods.
                val type=object : TypeToken<MutableList<LockApplyHistory>>() {}.type
                if (json.get("data")!=null){
                    val list=gson.fromJson<MutableList<LockApplyHistory>>(json.get("data").toString(), type)
                    onGetLockApplyHistoryListListener.response(json.get("code").toString(), json.get("message").toString(), list)
                }
            }
        })
    }

    /**
     * Uses the same path scheme as the apply history, queryLockListUrl + "/" + index + "/" + page,
     * and yields Lock items.
     */
    fun sendGetLockListRequest(index: Int, page: Int, onGetLockListListener: OnGetLockListListener) {
        val request = Request.Builder().url(ApiUrls.queryLockListUrl+"/"+index+"/"+page)
                .header("token", CommunityApplication.getInstance().getToken()).get()
                .build()

        okHttpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onGetLockListListener.response("0", "网络连接超时，请重试", null)
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())){
                    return response.close()
                }
                val responseBody = response.body()?.string()

                val json = Filter.parseBody(responseBody) ?: return onFailure(call, IOException(responseBody))
                if (Filter.interceptBodyCode(mContext, json.get("code").toString(), json.get("message").toString())){
                    return
                }

                val type=object : TypeToken<MutableList<Lock>>() {}.type
                if (json.get("data")!=null){
                    val list=gson.fromJson<MutableList<Lock>>(json.get("data").toString(), type)
                    onGetLockListListener.response(json.get("code").toString(), json.get("message").toString(), list)
                }
            }
        })
    }

    /**
     * The request body combines the arguments with the logged-in person's id from
     * CommunityApplication and is posted as JSON to addLockUrl.
     */
    fun sendApplyLockRequest(houseId: String, phone: String, subDate: String, subTime: String, timeCode: String, listener: OnApplyLockListener) {
        val param=LockApplyParam(houseId, phone, subDate, subTime, timeCode, CommunityApplication.getInstance().personInfo.id)
        val json = gson.toJson(param)

        val body = RequestBody.create(jsonMediaType, json)
        val request = Request.Builder().url(ApiUrls.addLockUrl)
                .header("token", CommunityApplication.getInstance().getToken()).post(body).build()
        okHttpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // This and sendLockOperateRequest pass only code and message, so their failure
                // result is "0" with a fixed message and no payload.
                listener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())){
                    return response.close()
                }
                val responseBody = response.body()?.string()

                val json = Filter.parseBody(responseBody) ?: return onFailure(call, IOException(responseBody))
                if (Filter.interceptBodyCode(mContext, json.get("code").toString(), json.get("message").toString())){
                    return
                }
                // No data field is read, so the listener receives the server's code and message
                // whenever Filter lets the body through.
                listener.response(json.get("code").toString(), json.get("message").toString())
            }
        })
    }

    /**
     * houseId is sent as the "id" query parameter rather than a path segment. The HttpUrl builder
     * percent-encodes it.
     */
    fun sendGetLockPolicyRequest(houseId: String, listener: OnGetLockPolicyListener) {

        val httpUrl = HttpUrl.parse(ApiUrls.lockProtocolUrl)
        val urlBuilder=httpUrl?.newBuilder()
        urlBuilder?.addQueryParameter("id", houseId)

        val request = Request.Builder().url(urlBuilder?.build())
                .header("token", CommunityApplication.getInstance().getToken()).get()
                .build()

        okHttpClient.newCall(request).enqueue(object: Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                // An empty string is passed instead of null because this listener's third
                // parameter is non-nullable.
                listener.response("0", "网络连接超时，请重试", "")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())){
                    return response.close()
                }
                val responseBody=response.body()?.string()
                val json=Filter.parseBody(responseBody) ?: return onFailure(call, IOException(responseBody))
                if (Filter.interceptBodyCode(mContext, json.get("code").toString(), json.get("message").toString())){
                    return
                }
                // The data field is handed over as its raw string form with no Gson parsing. The
                // listener receives it as url.
                if (json.get("data")!=null){
                    listener.response(json.get("code").toString(), json.get("message").toString(), json.get("data").toString())
                }
            }
        })
    }

    /**
     * lockNo and operate are wrapped in LockOperateParam and posted as JSON to operateLockUrl. The
     * operate value is forwarded unchanged.
     */
    fun sendLockOperateRequest(lockNo: String, operate: Int, listener: OnLockOperateListener) {

        val param=LockOperateParam(lockNo, operate)
        val json = gson.toJson(param)

        val body = RequestBody.create(jsonMediaType, json)
        val request = Request.Builder().url(ApiUrls.operateLockUrl)
                .header("token", CommunityApplication.getInstance().getToken()).post(body).build()
        okHttpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())){
                    return response.close()
                }
                val responseBody = response.body()?.string()

                val json = Filter.parseBody(responseBody) ?: return onFailure(call, IOException(responseBody))
                if (Filter.interceptBodyCode(mContext, json.get("code").toString(), json.get("message").toString())){
                    return
                }
                listener.response(json.get("code").toString(), json.get("message").toString())
            }
        })
    }

    /**
     * Fetches the OrderDateBean list from orderDateUrl. It takes no parameters beyond the token
     * header.
     */
    fun sendGetDateListRequest(listener: OnGetDateListListener) {
        val request = Request.Builder().url(ApiUrls.orderDateUrl)
                .header("token", CommunityApplication.getInstance().getToken()).get()
                .build()

        okHttpClient.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "网络连接超时，请重试", null)
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())){
                    return response.close()
                }
                val responseBody = response.body()?.string()

                val json = Filter.parseBody(responseBody) ?: return onFailure(call, IOException(responseBody))
                if (Filter.interceptBodyCode(mContext, json.get("code").toString(), json.get("message").toString())){
                    return
                }

                val type=object : TypeToken<MutableList<OrderDateBean>>() {}.type
                if (json.get("data")!=null){
                    val list=gson.fromJson<MutableList<OrderDateBean>>(json.get("data").toString(), type)
                    listener.response(json.get("code").toString(), json.get("message").toString(), list)
                }
            }
        })
    }

    /**
     * Every list listener gets a nullable list, because the failure path passes null. A successful
     * parse passes the list Gson built.
     */
    interface OnGetHouseListListener {
        fun response(code: String, message: String, houseList: MutableList<HouseNoLock>?)
    }

    interface OnGetLockAllListListener {
        fun response(code: String, message: String, lockList: MutableList<HouseLock>?)
    }

    interface OnGetLockApplyHistoryListListener {
        fun response(code: String, message: String, lockApplyHistoryList: MutableList<LockApplyHistory>?)
    }

    interface OnGetLockListListener {
        fun response(code: String, message: String, lockList: MutableList<Lock>?)
    }

    /**
     * Receives only the server's code and message for a lock application, or "0" on failure.
     */
    interface OnApplyLockListener {
        fun response(code: String, message: String)
    }

    /**
     * url carries the data field's string form, or an empty string after a failure.
     */
    interface OnGetLockPolicyListener {
        fun response(code: String, message: String, url: String)
    }

    /**
     * Receives the result of an operate request: the server's code and message, or "0" on failure.
     */
    interface OnLockOperateListener {
        fun response(code: String, message: String)
    }

    /**
     * dateList is null only on the failure path. Otherwise it holds the parsed OrderDateBean
     * entries.
     */
    interface OnGetDateListListener {
        fun response(code: String, message: String, dateList: MutableList<OrderDateBean>?)
    }
}
