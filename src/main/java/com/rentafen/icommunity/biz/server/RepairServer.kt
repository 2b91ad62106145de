/*
 * Wraps the repair HTTP endpoints: listing repair records, submitting repairs, listing repair
 * types, and listing or fetching lock repairs. Each send method builds an OkHttp request carrying
 * the application's token header, enqueues it on one shared lazily built client, and reports
 * through a small listener interface. Every callback follows the same path: check the HTTP status
 * with Filter, read and parse the body, check the body's code and message with Filter, then hand
 * code, message and any decoded data to the listener. Call initContext first so that Filter
 * receives a Context rather than null.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.GetRepairListParam
import com.rentafen.icommunity.biz.parameter.InsertLockRepairParam
import com.rentafen.icommunity.biz.parameter.InsertRepairInfoParam
import com.rentafen.icommunity.biz.response.RepairLockRecord
import com.rentafen.icommunity.biz.response.RepairRecord
import com.rentafen.icommunity.biz.response.RepairType
import com.rentafen.icommunity.config.ApiUrls
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class RepairServer {

    /**
     * Stays null until initContext runs; every callback passes it to Filter's
     * interceptResponseCode and interceptBodyCode.
     */
    private var mContext: Context? = null
    private val TAG = "RepairServer"

    /**
     * Content type for the POST bodies, which are the Gson JSON form of the parameter objects.
     */
    private val jsonMediaType: MediaType? = MediaType.parse("application/json; charset=utf-8")

    /**
     * Built on first use and then shared by all requests from this instance.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    private val gson: Gson by lazy { Gson() }


    /**
     * In every listener below, a code of "0" means the request failed or its body could not be
     * parsed, and the list argument is then empty. Otherwise code and message are the server's
     * values, turned into text.
     */
    interface OnGetRepairListListener {
        fun response(code: String, message: String, repairRecordList: MutableList<RepairRecord>)
    }

    interface OnGetRepairTypeListener {
        fun response(code: String, message: String, repairTypeList: MutableList<RepairType>)
    }

    interface OnInsertRepairInfoListener {
        fun response(code: String, message: String)
    }

    interface OnGetRepairLockListListener {
        fun response(code: String, message: String, repairRecordList: MutableList<RepairLockRecord>)
    }

    /**
     * The record is null on failure, and also when Gson yields null from the data text.
     */
    interface OnGetRepairLockDetailListener {
        fun response(code: String, message: String, repairRecord: RepairLockRecord?)
    }

    /**
     * Stores the Context that the callbacks pass to Filter. Requests sent before this call pass
     * null.
     */
    fun initContext(context: Context) {
        mContext = context
    }

    /**
     * Posts houseId and repairStatus as JSON and puts the paging values in the path rather than
     * the body.
     */
    fun sendGetRepairListRequest(houseId: String, repairStatus: String, index: Int, page: Int, mOnGetRepairListListener: OnGetRepairListListener) {
        val getRepairListParam = GetRepairListParam(houseId, repairStatus)
        val json = gson.toJson(getRepairListParam)

        val body = RequestBody.create(jsonMediaType, json)
        // With index 1 and page 10 the URL becomes repairListUrl followed by "/1/10".
        val request = Request.Builder()
            .url(ApiUrls.repairListUrl + "/" + index + "/" + page)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(body)
            .build()

        // OkHttp runs these callbacks on its own background thread, so listeners that touch views
        // must switch threads themselves.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Every transport failure gets this fixed message and an empty list, whatever the
                // exception says.
                mOnGetRepairListListener.response("0", "连接超时，请稍后再试", ArrayList<RepairRecord>())
            }

            override fun onResponse(call: Call, response: Response) {
                // When Filter takes the HTTP status, the response is closed here and no listener
                // call is made.
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }

                // string() reads the whole body and closes it. A missing body gives null, which
                // goes on to parseBody.
                val json = response.body()?.string()

                // A body that parseBody cannot turn into an object goes through onFailure, so the
                // listener sees code "0" and the timeout text. The raw body becomes only the
                // exception message.
                val jObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))

                // A missing key turns into the text "null" inside these templates, so Filter and
                // the listener get "null" rather than a null reference.
                if (Filter.interceptBodyCode(mContext, "${jObject["code"]}", "${jObject["message"]}")) {
                    return
                }

                if (jObject["data"] != null) {
                    // TypeToken keeps the generic element type so that Gson builds RepairRecord
                    // objects rather than untyped maps.
                    val repairRecordType = object : TypeToken<MutableList<RepairRecord>>() {}.type
                    // The data value is turned back into text and parsed again, so it must print
                    // as a JSON array.
                    val repairRecordListResult: MutableList<RepairRecord> = gson.fromJson("${jObject["data"]}", repairRecordType)


                    mOnGetRepairListListener.response("${jObject["code"]}", "${jObject["message"]}", repairRecordListResult)
                }

            }

        })
    }

    /**
     * Posts the whole parameter object as JSON and reports only the returned code and message. No
     * data is decoded.
     */
    fun sendInsertRepairInfoRequest(insertRepairInfoParam: InsertRepairInfoParam, mOnInsertRepairInfoListener: OnInsertRepairInfoListener) {
        val json = gson.toJson(insertRepairInfoParam)

        val body = RequestBody.create(jsonMediaType, json)
        val request = Request.Builder()
            .url(ApiUrls.insertRepairUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // This text differs from the list calls' failure text. Both insert methods use it.
                mOnInsertRepairInfoListener.response("0", "网络连接超时，请重试")
            }

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }

                val json = response.body()?.string()

                val jObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))

                if (Filter.interceptBodyCode(mContext, "${jObject["code"]}", "${jObject["message"]}")) {
                    return
                }

                // Passes the result on whatever the code is. Telling success from failure is left
                // to the listener.
                mOnInsertRepairInfoListener.response("${jObject["code"]}", "${jObject["message"]}")
            }

        })
    }

    /**
     * Plain GET with only the token header. This endpoint takes no parameters.
     */
    fun sendGetRepairTypeListRequest(mOnGetRepairTypeListener: OnGetRepairTypeListener) {
        // HttpUrl.parse gives null for text that is not an http or https URL. The safe calls then
        // carry that null through to url().
        val url = HttpUrl.parse(ApiUrls.repairTypeUrl)
        val httpBuilder = url?.newBuilder()

        val request = Request.Builder()
            .url(httpBuilder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mOnGetRepairTypeListener.response("0", "连接超时，请稍后再试", ArrayList<RepairType>())
            }

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }

                val json = response.body()?.string()

                val jObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))

                if (Filter.interceptBodyCode(mContext, "${jObject["code"]}", "${jObject["message"]}")) {
                    return
                }

                // Same decoding as the repair list, with RepairType as the element type.
                if (jObject["data"] != null) {
                    val repairTypeListType = object : TypeToken<MutableList<RepairType>>() {}.type
                    val repairTypeListResult: MutableList<RepairType> = gson.fromJson("${jObject["data"]}", repairTypeListType)


                    mOnGetRepairTypeListener.response("${jObject["code"]}", "${jObject["message"]}", repairTypeListResult)
                }

            }

        })
    }

    /**
     * This shares OnInsertRepairInfoListener with sendInsertRepairInfoRequest, so one listener
     * type serves both insert calls.
     */
    fun sendInsertLockRepairRequest(insertLockRepairParam: InsertLockRepairParam, mOnInsertRepairInfoListener: OnInsertRepairInfoListener) {
        // Uses the same JSON POST shape as sendInsertRepairInfoRequest but sends it to
        // addRepairLockUrl.
        val json = gson.toJson(insertLockRepairParam)

        val body = RequestBody.create(jsonMediaType, json)
        val request = Request.Builder()
            .url(ApiUrls.addRepairLockUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mOnInsertRepairInfoListener.response("0", "网络连接超时，请重试")
            }

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }

                val json = response.body()?.string()

                val jObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))

                if (Filter.interceptBodyCode(mContext, "${jObject["code"]}", "${jObject["message"]}")) {
                    return
                }

                mOnInsertRepairInfoListener.response("${jObject["code"]}", "${jObject["message"]}")
            }

        })
    }

    /**
     * All three values are path segments: index 1, page 10 and type 2 give queryRepairUrl followed
     * by "/1/10/2".
     */
    fun sendGetLockRepairListRequest(index: Int, page: Int, type: Int, mOnGetRepairLockListListener: OnGetRepairLockListListener) {
        val httpUrl = ApiUrls.queryRepairUrl + "/" + index + "/" + page + "/" + type
        val url = HttpUrl.parse(httpUrl)
        val httpBuilder = url?.newBuilder()

        val request = Request.Builder()
            .url(httpBuilder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mOnGetRepairLockListListener.response("0", "连接超时，请稍后再试", ArrayList<RepairLockRecord>())
            }

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }

                val json = response.body()?.string()

                val jObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))

                if (Filter.interceptBodyCode(mContext, "${jObject["code"]}", "${jObject["message"]}")) {
                    return
                }

                if (jObject["data"] != null) {
                    // Decodes the data array into RepairLockRecord elements. The surrounding flow
                    // is the same as the other list calls.
                    val repairLockListType = object : TypeToken<MutableList<RepairLockRecord>>() {}.type
                    val repairLockListResult: MutableList<RepairLockRecord> = gson.fromJson("${jObject["data"]}", repairLockListType)


                    mOnGetRepairLockListListener.response("${jObject["code"]}", "${jObject["message"]}", repairLockListResult)
                }

            }

        })

    }

    /**
     * Fetches one lock repair, sending the id as a query parameter rather than in the path.
     */
    fun sendGetLockRepairDetailRequest(id: String, mOnGetRepairLockDetailListener: OnGetRepairLockDetailListener) {
        val url = HttpUrl.parse(ApiUrls.queryLockUrl)
        val httpBuilder = url?.newBuilder()
        // addQueryParameter encodes the value, so an id of "a b" is sent as "id=a%20b".
        httpBuilder?.addQueryParameter("id", id)

        val request = Request.Builder()
            .url(httpBuilder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mOnGetRepairLockDetailListener.response("0", "连接超时，请稍后再试", null)
            }

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }

                val json = response.body()?.string()

                val jObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))

                if (Filter.interceptBodyCode(mContext, "${jObject["code"]}", "${jObject["message"]}")) {
                    return
                }

                if (jObject["data"] != null) {
                    // Decodes a single object rather than a list, so data must print as a JSON
                    // object.
                    val repairRecord: RepairLockRecord? = gson.fromJson("${jObject["data"]}", RepairLockRecord::class.java)

                    mOnGetRepairLockDetailListener.response("${jObject["code"]}", "${jObject["message"]}", repairRecord)
                }

            }

        })
    }



}
