/*
 * Wraps the rent-house HTTP calls: each send method builds an OkHttp request carrying the user's
 * token from CommunityApplication, enqueues it, and reports back through its own listener
 * interface. Every response goes through the same steps: Filter.interceptResponseCode on the HTTP
 * status, reading and parsing the body with Filter.parseBody, then Filter.interceptBodyCode on the
 * body's code and message. If any filter step intercepts, the listener is not called. Network
 * errors and unparseable bodies both end in onFailure, which hands the listener code "0" and a
 * timeout message. Call initContext first so the filters get a context rather than null.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.SaveOrUpdateRentHouseParam
import com.rentafen.icommunity.biz.response.RentHouse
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
import java.lang.reflect.Type

class RentServer {

    /**
     * Set only by initContext and passed unchanged to every Filter call; stays null if initContext
     * was never called.
     */
    private var mContext: Context? = null

    private val TAG = "RentServer"

    /**
     * Content type for the two POST methods that send Gson-serialized parameters as the body.
     */
    private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")

    /**
     * One client is shared by all requests of this instance and is built on the first call.
     */
    private val okHttpClient by lazy { OkHttpClient.Builder().build() }

    /**
     * Used both to serialize request parameters and to parse the data part of responses into
     * RentHouse objects.
     */
    private val gson by lazy { Gson() }

    fun initContext(context: Context) {
        mContext = context
    }

    /**
     * 删除同住人
     */
    fun sendDeleteRentUserRequest(houseId: String, userId: String, listener: OnDeleteRentUserListener) {
        val url = ApiUrls.deleteRentUserUrl
        // The ids become path segments, so houseId "12" and userId "7" give
        // "<deleteRentUserUrl>/12/7". HttpUrl.parse returns null if the combined text is not a
        // valid URL.
        val builder = HttpUrl.parse("$url/$houseId/$userId")?.newBuilder()

        val request = Request.Builder()
            .url(builder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()

        // enqueue runs the call off the caller's thread, so both callbacks, and therefore the
        // listener, run on an OkHttp worker thread rather than the main thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // Also reached from onResponse when the body cannot be parsed, so the listener
                // gets the same code "0" message in both cases.
                listener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                // The body is not read on this path, so it is closed here to release the
                // connection; no listener call follows.
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()

                // string() reads the whole body and closes it, so the body can be read only once.
                val json: String? = response.body()?.string()
                // A null parse result routes to onFailure, with the raw body text as the exception
                // message.
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                // Code and message are passed on in their string forms; when the filter
                // intercepts, the listener is left uncalled.
                if (Filter.interceptBodyCode(mContext, jsonObject.get("code").toString(), jsonObject.get("message").toString())) return

                listener.response(jsonObject.get("code").toString(), jsonObject.get("message").toString())
            }
        })
    }

    interface OnDeleteRentUserListener {
        fun response(code: String, message: String)
    }

    /**
     * 添加同住人
     */
    fun sendAddRentUserRequest(saveOrUpdateRentHouseParam: SaveOrUpdateRentHouseParam, listener: OnAddRentUserListener) {
        // The parameter object becomes the JSON body as it is, and its field names are the keys
        // the server sees.
        val json = gson.toJson(saveOrUpdateRentHouseParam)
        val requestBody = RequestBody.create(jsonMediaType, json)

        val request = Request.Builder()
            .url(ApiUrls.insertRentUserUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(requestBody)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()

                val json: String? = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, jsonObject.get("code").toString(), jsonObject.get("message").toString())) return

                listener.response(jsonObject.get("code").toString(), jsonObject.get("message").toString())
            }
        })
    }

    interface OnAddRentUserListener {
        fun response(code: String, message: String)
    }

    /**
     * 退租
     */
    fun sendCheckOutRequest(houseId: String, listener: OnCheckOutListener) {
        val url = ApiUrls.checkOutRentUrl
        // houseId "12" gives "<checkOutRentUrl>/12".
        val builder = HttpUrl.parse("$url/$houseId")?.newBuilder()

        val request = Request.Builder()
            .url(builder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()

                val json: String? = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, jsonObject.get("code").toString(), jsonObject.get("message").toString())) return
                listener.response(jsonObject.get("code").toString(), jsonObject.get("message").toString())
            }
        })
    }

    interface OnCheckOutListener {
        fun response(code: String, message: String)
    }

    /**
     * 根据houseId获取租房信息
     */
    fun sendGetRentHouseDetailRequest(houseId: String, listener: OnGetDetailListener) {
        val url = ApiUrls.rentHouseDetailUrl
        // A fixed "true" segment follows the id, so houseId "12" requests
        // "<rentHouseDetailUrl>/12/true".
        val builder = HttpUrl.parse("$url/$houseId/true")?.newBuilder()

        val request = Request.Builder()
            .url(builder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // An empty RentHouse is passed so the listener never gets null on failure.
                listener.response("0", "连接超时，请稍后再试", RentHouse())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()

                val json: String? = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, jsonObject.get("code").toString(), jsonObject.get("message").toString())) return
                // Without a data field the listener is not called at all, unlike the list request,
                // which falls back to an empty list.
                if (jsonObject.get("data") != null) {
                    // The data value is turned back into JSON text and parsed by Gson into a
                    // single RentHouse.
                    val rentHouse = gson.fromJson<RentHouse>(jsonObject.get("data").toString(), RentHouse::class.java)
                    listener.response(jsonObject.get("code").toString(), jsonObject.get("message").toString(), rentHouse)
                }
            }
        })
    }

    interface OnGetDetailListener {
        fun response(code: String, message: String, rentHouse: RentHouse)
    }

    /**
     * 获取租房信息列表
     */
    fun sendGetRentHouseListRequest(listener: OnGetRentHouseListListener) {
        val request = Request.Builder()
            .url(ApiUrls.queryRentHouseUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(RequestBody.create(null, ""))
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "网络连接超时，请重试", ArrayList())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()

                val json: String? = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, jsonObject.get("code").toString(), jsonObject.get("message").toString())) return

                // The TypeToken subclass keeps the element type of List<RentHouse>, which a plain
                // class literal would lose to erasure.
                val type: Type = object : TypeToken<List<RentHouse>>() {}.type
                if (jsonObject.get("data") != null) {
                    val rentHouseList: List<RentHouse> = gson.fromJson(jsonObject.get("data").toString(), type)
                    listener.response(jsonObject.get("code").toString(), jsonObject.get("message").toString(), rentHouseList)
                } else {
                    // A missing data field is reported as an empty list along with the server's
                    // code and message.
                    listener.response(jsonObject.get("code").toString(), jsonObject.get("message").toString(), ArrayList())
                }
            }
        })
    }

    interface OnGetRentHouseListListener {
        fun response(code: String, message: String, rentHouseList: List<RentHouse>)
    }

    /**
     * 进入签约
     */
    fun sendSaveOrUpdateRentHouseRequest(saveOrUpdateRentHouseParam: SaveOrUpdateRentHouseParam, listener: OnSignContractListener) {
        // Builds the JSON body the same way as the add-user request, but sends it to
        // saveRentHouseUrl.
        val json = gson.toJson(saveOrUpdateRentHouseParam)
        val requestBody = RequestBody.create(jsonMediaType, json)

        val request = Request.Builder()
            .url(ApiUrls.saveRentHouseUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(requestBody)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()

                val json: String? = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, jsonObject.get("code").toString(), jsonObject.get("message").toString())) return

                listener.response(jsonObject.get("code").toString(), jsonObject.get("message").toString())
            }
        })
    }

    /**
     * Listener for sendSaveOrUpdateRentHouseRequest; it gets the code and message from the body,
     * or "0" and a timeout text on failure.
     */
    interface OnSignContractListener {
        fun response(code: String, message: String)
    }

}
