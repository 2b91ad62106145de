/*
 * Sends the community app's HTTP requests through one lazily built OkHttp client and passes the
 * parsed results to a listener interface defined for each request. Each send method builds a
 * request with the application's token header, either a POST with a JSON body or a GET with path
 * or query parts, and enqueues it. Each callback then runs the same steps: Filter checks the HTTP
 * status, Filter parses the body into a fastjson JSONObject, Filter checks the body's code and
 * message, and Gson converts the "data" field into typed objects. The context set by initContext
 * is shared by every callback for Filter's checks, so set it before sending requests. Listeners
 * run on OkHttp's background callback thread, not the main thread.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.GetHelpContactParam
import com.rentafen.icommunity.biz.response.Banner
import com.rentafen.icommunity.biz.response.CallHelp
import com.rentafen.icommunity.biz.response.IndexButton
import com.rentafen.icommunity.biz.response.Version
import com.rentafen.icommunity.biz.response.WonderfulLife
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

class CommunityServer {
    private val TAG = "CommunityServer"

    /**
     * Nullable because MediaType.parse returns null for a malformed string. Both POST bodies are
     * built with this type.
     */
    private val jsonMediaType: MediaType? = MediaType.parse("application/json; charset=utf-8")

    /**
     * Stays null until initContext is called. Every callback passes it to Filter for the status
     * and body-code checks.
     */
    private var mContext: Context? = null

    // 延时加载
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    /**
     * Gson serializes request parameters and deserializes the "data" payload, while fastjson reads
     * only the outer code/message/data envelope.
     */
    private val gson: Gson by lazy { Gson() }
    fun initContext(context: Context) {
        this.mContext = context
    }

    /**
     * 发送获取banner列表请求
     */
    fun sendGetBannerListRequest(listener: OnBannerListener) {
        // The banner endpoint receives an empty JSON object as its body, so it takes no
        // parameters.
        var requestBody = RequestBody.create(jsonMediaType, "{}")

        var request = Request.Builder()
            .url(ApiUrls.bannerListUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(requestBody)
            .build()
        var call: Call = okHttpClient.newCall(request)
        // enqueue returns at once. The send method has no return value, and results arrive only
        // through the listener.
        call.enqueue(object : Callback {
            // Left empty, so a network error or an unparsable body produces no call to the banner
            // listener.
            override fun onFailure(call: Call?, e: IOException?) {
            }

            override fun onResponse(call: Call?, response: Response) {
                // When Filter claims the status code, the response is closed without reading its
                // body and the listener is not called. The expression returns Unit from close().
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }

                // string() reads the whole body and closes it, so the body can be consumed only
                // once here.
                var json: String? = response.body()?.string()
                // A null parse result is sent to this callback's own onFailure, with the raw body
                // text as the exception message.
                val jsonObject: JSONObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))

                // String templates turn missing keys into the text "null". For example,
                // {"code":200} gives code "200" and message "null".
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) {
                    return
                }

                // When "data" is absent, no listener call is made at all, even if the code is a
                // success.
                if(jsonObject["data"] != null) {
                    // An anonymous TypeToken subclass keeps the Banner element type, which erasure
                    // would otherwise lose for Gson.
                    var bannerListType: Type = object : TypeToken<MutableList<Banner>>() {}.type
                    // The fastjson value is turned back into JSON text by its toString, and Gson
                    // then parses that text into the typed list.
                    var bannerList: MutableList<Banner> = gson.fromJson<MutableList<Banner>>("${jsonObject["data"]}", bannerListType)

                    listener.response("${jsonObject["code"]}", "${jsonObject["message"]}", bannerList)
                }
            }
        })
    }
    interface OnBannerListener {
        fun response(code: String, message: String, bannerList: List<Banner>)
    }

    //*******************************************************************************

    /**
     * 发送获取求助联系人列表请求
     */
    fun sendGetHelpContactRequest(houseId: String, listener: OnGetHelpContactListener) {
        // The houseId is wrapped in GetHelpContactParam, and Gson serializes it into the POST
        // body.
        var content: String = gson.toJson(GetHelpContactParam(houseId))
        var requestBody = RequestBody.create(jsonMediaType, content)

        var request = Request.Builder()
            .url(ApiUrls.helpContactListUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(requestBody)
            .build()
        var call: Call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // Unlike the banner request, a failure reports code "0", a fixed
                // connection-timeout message and an empty list. The same call happens when the
                // body cannot be parsed.
                listener.response("0", "连接超时，请稍后再试", ArrayList())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }
                var json: String? = response.body()?.string()

                val jsonObject: JSONObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) {
                    return
                }

                if(jsonObject["data"] != null) {
                    var callHelpListType = object : TypeToken<MutableList<CallHelp>>() {}.type
                    var callHelpList: MutableList<CallHelp> = gson.fromJson<MutableList<CallHelp>>("${jsonObject["data"]}", callHelpListType)
                    listener.response("${jsonObject["code"]}", "${jsonObject["message"]}", callHelpList)
                }
            }
        })
    }
    interface OnGetHelpContactListener {
        fun response(code: String, message: String, callHelpList: List<CallHelp>)
    }

    //*******************************************************************************

    /**
     * 获取新鲜事列表
     */
    fun sendGetNewsRequest(communityId: String, listener: OnGetNewsListener) {
        // The communityId is concatenated raw onto the path, with no percent-encoding, so
        // characters such as "/" or "?" change the URL.
        val httpUrlBuilder = HttpUrl.parse(ApiUrls.newsListUrl + "/${communityId}")?.newBuilder()

        var request: Request = Request.Builder()
            .url(httpUrlBuilder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()
        var call: Call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "连接超时，请稍后再试", ArrayList())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }
                var json: String? = response.body()?.string()

                val jsonObject: JSONObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) {
                    return
                }

                // Beyond the null check, the request also skips the listener when "data" is the
                // empty object "{}", since an object cannot be read as a list.
                if(jsonObject["data"] != null && "${jsonObject["data"]}" != "{}") {
                    var wonderfulLifeListType: Type = object : TypeToken<MutableList<WonderfulLife>>() {}.type
                    var wonderfulLifeList: MutableList<WonderfulLife> = gson.fromJson<MutableList<WonderfulLife>>("${jsonObject["data"]}", wonderfulLifeListType)

                    listener.response("${jsonObject["code"]}", "${jsonObject["message"]}", wonderfulLifeList)
                }
            }
        })
    }
    interface OnGetNewsListener {
        fun response(code: String, message: String, wonderfulLifeList: List<WonderfulLife>)
    }

    //*******************************************************************************

    /**
     * 获取功能区列表
     */
    fun sendGetTableMenuRequest(houseId: String, listener: OnGetTableMenuListener) {
        // The base URL is parsed as-is, and the house comes only from the query string.
        val httpUrlBuilder = HttpUrl.parse("${ApiUrls.modulesUrl}")?.newBuilder()
        // addQueryParameter percent-encodes the value. For example, houseId "12" gives
        // modulesUrl?houseId=12.
        httpUrlBuilder?.addQueryParameter("houseId", houseId)

        var request: Request = Request.Builder()
            .url(httpUrlBuilder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()
        var call: Call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "连接超时，请稍后再试", ArrayList())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }
                var json: String? = response.body()?.string()

                val jsonObject: JSONObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) {
                    return
                }

                // Uses the same "{}" guard as the news request, so an empty object payload gives
                // no listener call.
                if(jsonObject["data"] != null && "${jsonObject["data"]}" != "{}") {
                    var indexButtonListType= object : TypeToken<MutableList<IndexButton>>() {}.type
                    var indexButtonList: MutableList<IndexButton> = gson.fromJson<MutableList<IndexButton>>("${jsonObject["data"]}", indexButtonListType)

                    listener.response("${jsonObject["code"]}", "${jsonObject["message"]}", indexButtonList)
                }
            }
        })
    }

    interface OnGetTableMenuListener {
        fun response(code: String, message: String, indexButtonList: List<IndexButton>)
    }

    //*******************************************************************************

    /**
     * 检测版本更新
     */
    fun sendGetVersionRequest(terminalType: String, listener: OnGetVersionListener) {
        // The terminalType becomes the last path segment, concatenated raw as in the news request.
        val httpUrlBuilder = HttpUrl.parse(ApiUrls.versionUrl + "/${terminalType}")?.newBuilder()

        var request: Request = Request.Builder()
            .url(httpUrlBuilder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()
        var call: Call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            // Left empty, so version-check failures and unparsable bodies are silent to the
            // caller.
            override fun onFailure(call: Call?, e: IOException?) {
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return response.close()
                }
                var json: String? = response.body()?.string()

                val jsonObject: JSONObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) {
                    return
                }

                if(jsonObject["data"] != null) {
                    // Here "data" is a single object rather than a list, so Gson maps it with the
                    // Version class directly instead of a TypeToken.
                    var version: Version = gson.fromJson<Version>("${jsonObject["data"]}", Version::class.java)
                    listener.response("${jsonObject["code"]}", "${jsonObject["message"]}", version)
                }
            }
        })
    }

    /**
     * Called only when the body passes Filter and has a non-null "data".
     */
    interface OnGetVersionListener {
        fun response(code: String, message: String, version: Version)
    }
}
