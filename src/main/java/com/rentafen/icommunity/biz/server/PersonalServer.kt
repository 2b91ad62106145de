/*
 * Sends the user's profile and identity requests to the server with OkHttp and hands each reply to
 * a listener interface, one per request. Each send method serializes a param object with Gson into
 * a JSON POST body, or builds a plain GET. It adds the application token as a "token" header and
 * enqueues the call on one shared client. Every reply passes the same checks in order: Filter
 * judges the HTTP status, the body is parsed into a JSON object, Filter judges the body's code and
 * message, and then the "data" field is turned into the listener's result type. mContext is shared
 * by all callbacks and used only as Filter's argument, and listeners run on OkHttp's worker thread
 * rather than the main thread.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.google.gson.Gson
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.biz.parameter.FeedbackParam
import com.rentafen.icommunity.biz.parameter.GetFaceIdParam
import com.rentafen.icommunity.biz.parameter.IsRegisterParam
import com.rentafen.icommunity.biz.parameter.SendHeadImageParam
import com.rentafen.icommunity.biz.parameter.UpdateNickNameParam
import com.rentafen.icommunity.biz.parameter.UpdateUserInfoImgParam
import com.rentafen.icommunity.biz.response.FaceResult
import com.rentafen.icommunity.biz.response.FaceUrl
import com.rentafen.icommunity.biz.response.IsAuthentication
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.biz.response.SimpleUserInfo
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class PersonalServer {
    /**
     * Set only by initContext and read from OkHttp worker threads in every callback. Filter
     * receives null if a request finishes before initContext has been called.
     */
    private var mContext: Context? = null
    private val TAG = "HelpServer"
    /**
     * Content type for every POST body built here, so each JSON string from Gson is sent as UTF-8
     * JSON.
     */
    private val mediaType = MediaType.parse("application/json; charset=utf-8")
    /**
     * Stores the context that every response callback later hands to Filter.
     */
    fun initContext(context: Context) {
        this.mContext = context
    }

    /**
     * Built on first use and then reused by every request of this instance. The three timeouts
     * apply separately to connecting, writing and reading. A call that connects slowly and then
     * reads slowly can therefore run past 60 seconds in total before onFailure fires.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }
    /**
     * One lazily made Gson instance serializes every request param and deserializes every "data"
     * payload in this class.
     */
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Posts the base64 head image. After Filter lets the reply through, the listener gets the
     * server's code, its message and the PersonInfo parsed from "data".
     */
    fun sendHeadImageRequest(
        headImageBase64: String,
        onSendHeadImageListener: OnSendHeadImageListener
    ) {
        val mSendHeadImageParam = SendHeadImageParam(headImageBase64)

        val jsonStr = gson.toJson(mSendHeadImageParam)
        val body = RequestBody.create(mediaType, jsonStr)
        // The token is fetched from the application each time a request is built, so a token
        // replaced after login is used by the next call.
        val request = Request.Builder()
            .url(ApiUrls.updateHeadImageUrl)
            .header(
                "token",
                CommunityApplication.getInstance().getToken()
            )
            .post(body)
            .build()
        val mCall = okHttpClient.newCall(request)
        // enqueue returns at once. OkHttp runs the call on its dispatcher thread and calls
        // onFailure or onResponse there, so listeners must switch threads before touching views.
        mCall.enqueue(object : Callback {
            // A transport failure, or a body that is not JSON, is reported as code "0" with a fixed
            // message and an empty PersonInfo.
            override fun onFailure(call: Call?, e: IOException?) {
                onSendHeadImageListener.response("0", "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", PersonInfo())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                // The HTTP status is checked before the body is read. When Filter claims the
                // status, the callback ends and the listener is not called.
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }

                // string() reads the whole body into memory and can be consumed only once, so the
                // text is kept here both for parsing and for the exception below.
                val responseStr: String? = response.body()?.string()

                // The Elvis return passes control to onFailure. The raw text is placed in the
                // exception message, but onFailure does not read its exception.
                val resultJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                // The body-level code and message are checked next, and if Filter takes them the
                // callback stops. This listener therefore only ever receives replies that Filter
                // has passed at both levels.
                if (Filter.interceptBodyCode(
                        mContext,
                        resultJson["code"].toString(),
                        resultJson["message"].toString()
                    )
                ) {
                    return
                }
                // A reply without "data" produces no callback here. The face, user-info image and
                // register requests instead answer with an empty result object.
                if (resultJson["data"] != null) {
                    // The "data" value is turned back into JSON text and then parsed a second time
                    // by Gson into PersonInfo.
                    val mPersonInfo = gson.fromJson<PersonInfo>(
                        resultJson["data"].toString(),
                        PersonInfo::class.java
                    )
                    onSendHeadImageListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        mPersonInfo
                    )
                }
            }
        })
    }

    /**
     * Follows the same flow as sendHeadImageRequest, with the new nick name in the body. The
     * listener gets the PersonInfo the server returns.
     */
    fun sendUpdateNickNameRequest(
        nickName: String,
        onUpdateNickNameListener: OnUpdateNickNameListener
    ) {
        val mUpdateNickNameParam = UpdateNickNameParam(nickName)

        val jsonStr = gson.toJson(mUpdateNickNameParam)
        val body = RequestBody.create(mediaType, jsonStr)
        val request = Request.Builder()
            .url(ApiUrls.updateNickNameUrl)
            .header(
                "token",
                CommunityApplication.getInstance().getToken()
            )
            .post(body)
            .build()
        val mCall = okHttpClient.newCall(request)
        mCall.enqueue(object : Callback {
            // As with the head image request, a transport failure gets code "0".
            override fun onFailure(call: Call?, e: IOException?) {
                onUpdateNickNameListener.response("0", "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", PersonInfo())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }

                val responseStr: String? = response.body()?.string()

                val resultJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                if (Filter.interceptBodyCode(
                        mContext,
                        resultJson["code"].toString(),
                        resultJson["message"].toString()
                    )
                ) {
                    return
                }
                // Here too, a missing "data" means the listener is not called at all.
                if (resultJson["data"] != null) {
                    val mPersonInfo = gson.fromJson<PersonInfo>(
                        resultJson["data"].toString(),
                        PersonInfo::class.java
                    )
                    onUpdateNickNameListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        mPersonInfo
                    )
                }
            }
        })
    }


    /**
     * 获取二维码
     */
    fun sendGetQRCodeRequest(onGetQRCodeListener: OnGetQRCodeListener) {
        // No query parameters are added. The URL is parsed only to get a builder whose result is
        // passed to the request.
        val builder: HttpUrl.Builder? = HttpUrl.parse(ApiUrls.qrCodeUrl)?.newBuilder()

        // With no body, .get() makes this a plain GET, and the token header is attached the same
        // way as on the POST requests.
        val request = Request.Builder()
            .url(builder?.build())
            .header("token", CommunityApplication.getInstance().getToken())
            .get()
            .build()
        val mCall = okHttpClient.newCall(request)
        mCall.enqueue(object : Callback {
            // A failure reports code "0" and passes an empty text in place of the QR content.
            override fun onFailure(call: Call?, e: IOException?) {
                onGetQRCodeListener.response("0", "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", "")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }
                val responseStr: String? = response.body()?.string()

                val resultJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                if (Filter.interceptBodyCode(
                        mContext,
                        resultJson["code"].toString(),
                        resultJson["message"].toString()
                    )
                ) {
                    return
                }
                if (resultJson["data"] != null) {
                    // The "data" value is the QR text itself, taken as it is.
                    val mResultInfo = resultJson.getString("data")
                    onGetQRCodeListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        mResultInfo
                    )
                }
            }
        })
    }


    /**
     * 获取是否认证过
     */
    fun sendHasAuthenticationRequest(onHasAuthenticationListener: OnHasAuthenticationListener) {
        // Asks whether the user has been authenticated. The answer is parsed from "data" into
        // IsAuthentication.
        val builder: HttpUrl.Builder? =
            HttpUrl.parse(ApiUrls.approveDeclareUrl)?.newBuilder()
        val request = Request.Builder()
            .url(builder?.build())
            .header(
                "token",
                CommunityApplication.getInstance().getToken()
            )
            .get()
            .build()
        val mCall = okHttpClient.newCall(request)
        mCall.enqueue(object : Callback {
            // This listener is called only from the data branch below. Network failures, and
            // bodies Filter can't parse (which are routed here), end without any callback.
            override fun onFailure(call: Call?, e: IOException?) {
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }
                val responseStr: String? = response.body()?.string()

                val resultJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                if (Filter.interceptBodyCode(
                        mContext,
                        resultJson["code"].toString(),
                        resultJson["message"].toString()
                    )
                ) {
                    return
                }
                // As with the head image request, a reply without "data" gives no callback.
                if (resultJson["data"] != null) {
                    val mIsAuthentication = gson.fromJson<IsAuthentication>(
                        resultJson["data"].toString(),
                        IsAuthentication::class.java
                    )
                    onHasAuthenticationListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        mIsAuthentication
                    )
                }
            }
        })
    }

    /**
     * Posts a param the caller has already built, while sendUpdateUserInfoImgRequest builds one
     * from its arguments. Both report to the same listener type with a FaceUrl.
     */
    fun sendUserInfoImgRequest(
        updateUserInfoImgParam: UpdateUserInfoImgParam,
        onUpdateUserInfoImgListener: OnUpdateUserInfoImgListener
    ) {
        val jsonStr = gson.toJson(updateUserInfoImgParam)
        val body = RequestBody.create(mediaType, jsonStr)
        val request = Request.Builder()
            .url(ApiUrls.userInfoImgUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(body)
            .build()
        val mCall = okHttpClient.newCall(request)
        mCall.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onUpdateUserInfoImgListener.response("0", "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", FaceUrl())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }
                val responseStr: String? = response.body()?.string()
                val resultJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                if (Filter.interceptBodyCode(
                        mContext,
                        resultJson["code"].toString(),
                        resultJson["message"].toString()
                    )
                ) {
                    return
                }
                // Unlike the head image path, a reply without "data" still reaches the listener,
                // through the else branch, with an empty FaceUrl. Callers should therefore judge
                // the outcome by the code.
                if (resultJson["data"] != null) {
                    // onSuccess
                    val mFaceUrl = gson.fromJson<FaceUrl>(
                        resultJson["data"].toString(),
                        FaceUrl::class.java
                    )
                    onUpdateUserInfoImgListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        mFaceUrl
                    )
                } else {
                    onUpdateUserInfoImgListener.response(resultJson["code"].toString(), resultJson["message"].toString(), FaceUrl())
                }
            }
        })
    }

    /**
     * Builds the param from the ID number, the name and the image text, with the fourth
     * constructor argument sent empty. Reply handling matches sendUserInfoImgRequest.
     */
    fun sendUpdateUserInfoImgRequest(
        idNo: String, name: String, imgStr: String,
        onUpdateUserInfoImgListener: OnUpdateUserInfoImgListener
    ) {
        val mUpdateUserInfoImgParam = UpdateUserInfoImgParam(idNo, name, imgStr, "")
        val jsonStr = gson.toJson(mUpdateUserInfoImgParam)
        val body = RequestBody.create(mediaType, jsonStr)
        val request = Request.Builder()
            .url(ApiUrls.updateUserInfoImgUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(body)
            .build()
        val mCall = okHttpClient.newCall(request)
        mCall.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onUpdateUserInfoImgListener.response("0", "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", FaceUrl())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }
                val responseStr: String? = response.body()?.string()
                val resultJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                if (Filter.interceptBodyCode(
                        mContext,
                        resultJson["code"].toString(),
                        resultJson["message"].toString()
                    )
                ) {
                    return
                }
                if (resultJson["data"] != null) {
                    // onSuccess
                    val mFaceUrl = gson.fromJson<FaceUrl>(
                        resultJson["data"].toString(),
                        FaceUrl::class.java
                    )
                    onUpdateUserInfoImgListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        mFaceUrl
                    )
                } else {
                    onUpdateUserInfoImgListener.response(
                        resultJson["code"].toString(),
                        resultJson["message"].toString(),
                        FaceUrl()
                    )
                }
            }
        })
    }

    /**
     * Posts the caller's IsRegisterParam. Every parsed reply that Filter passes reaches the
     * listener, with an empty SimpleUserInfo when "data" is missing.
     */
    fun sendGetIsRegisterRequest(
        isRegisterParam: IsRegisterParam,
        onGetIsRegisterListener: OnGetIsRegisterListener
    ) {
        val jsonStr = gson.toJson(isRegisterParam)
        val body = RequestBody.create(mediaType, jsonStr)
        val request = Request.Builder()
            .url(ApiUrls.isRegisterUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(body)
            .build()
        val mCall = okHttpClient.newCall(request)
        mCall.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onGetIsRegisterListener.response("0", "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", SimpleUserInfo())
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }
                val responseStr: String? = response.body()?.string()
                val resultJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                if (Filter.interceptBodyCode(
                        mContext,
                        resultJson["code"].toString(),
                        resultJson["message"].toString()
                    )
                ) {
                    return
                }
                if (resultJson["data"] != null) {
                    val mSimpleUserInfo = gson.fromJson<SimpleUserInfo>(
                        resultJson["data"].toString(),
                        SimpleUserInfo::class.java
                    )
                    onGetIsRegisterListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        mSimpleUserInfo
                    )
                } else {
                    onGetIsRegisterListener.response(
                        resultJson["code"].toString(),
                        resultJson["message"].toString(), SimpleUserInfo()
                    )
                }
            }
        })
    }

    /**
     * Posts the ID number and name. The reply's "data" becomes a FaceResult, or an empty one when
     * it is absent, and a failure gives code "0" with an empty FaceResult.
     */
    fun sendGetFaceIdRequest(
        idNo: String, name: String,
        onGetFaceIdListener: OnGetFaceIdListener
    ) {
        val mGetFaceIdParam = GetFaceIdParam(idNo, name)
        val jsonStr = gson.toJson(mGetFaceIdParam)
        val body = RequestBody.create(mediaType, jsonStr)
        val request = Request.Builder()
            .url(ApiUrls.faceIdUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(body)
            .build()
        val mCall = okHttpClient.newCall(request)
        mCall.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onGetFaceIdListener.response("0", "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", FaceResult())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }
                val responseStr: String? = response.body()?.string()
                val resultJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                if (Filter.interceptBodyCode(
                        mContext,
                        resultJson["code"].toString(),
                        resultJson["message"].toString()
                    )
                ) {
                    return
                }
                if (resultJson["data"] != null) {
                    val mResult = gson.fromJson<FaceResult>(
                        resultJson["data"].toString(),
                        FaceResult::class.java
                    )
                    onGetFaceIdListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        mResult
                    )
                } else {
                    onGetFaceIdListener.response(
                        resultJson["code"].toString(), resultJson["message"].toString(),
                        FaceResult()
                    )
                }
            }
        })
    }

    /**
     * 意见反馈: sends the description and the contact; the listener gets the reply's code and
     * message (the caller shows a refusal), and code "0" on a transport failure
     */
    fun sendFeedbackRequest(content: String, contact: String, onSendFeedbackListener: OnSendFeedbackListener) {
        // The body is built inline from FeedbackParam. No "data" is read from the reply.
        val body = RequestBody.create(mediaType, gson.toJson(FeedbackParam(content, contact)))
        val request = Request.Builder()
            .url(ApiUrls.feedbackUrl)
            .header("token", CommunityApplication.getInstance().getToken())
            .post(body)
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onSendFeedbackListener.response("0", "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    return
                }
                // An unparseable body goes to onFailure with an empty exception, so the listener
                // gets code "0". There is no interceptBodyCode step here, so every parsed reply,
                // refusals included, reaches the listener with its own code and message.
                val resultJson = Filter.parseBody(response.body()?.string()) ?: return onFailure(call, IOException())
                onSendFeedbackListener.response(resultJson["code"].toString(), resultJson["message"].toString())
            }
        })
    }

    /**
     * Feedback callback that carries only the code and message, with no result object.
     */
    interface OnSendFeedbackListener {
        fun response(code: String, message: String)
    }

    // 是否已认证过
    interface OnHasAuthenticationListener {
        /**
         * isAuthentication always comes from a non-null "data". Failures and replies without
         * "data" never call this method.
         */
        fun response(code: String, message: String, isAuthentication: IsAuthentication)
    }

    // 二维码
    interface OnGetQRCodeListener {
        /**
         * codeMessage holds the "data" text after a successful reply and an empty string after a
         * failure.
         */
        fun response(code: String, message: String, codeMessage: String)
    }

    interface OnGetIsRegisterListener {
        /**
         * simpleUserInfo is never null, because both a missing "data" and a failure supply an
         * empty SimpleUserInfo.
         */
        fun response(
            code: String, message: String,
            simpleUserInfo: SimpleUserInfo
        )
    }

    // FaceId
    interface OnGetFaceIdListener {
        /**
         * faceResult is never null, because a missing "data" and a failure both supply an empty
         * FaceResult.
         */
        fun response(
            code: String, message: String,
            faceResult: FaceResult
        )
    }

    interface OnUpdateUserInfoImgListener {
        /**
         * Shared by sendUserInfoImgRequest and sendUpdateUserInfoImgRequest. faceUrl is an empty
         * FaceUrl on failure or when "data" is missing.
         */
        fun response(code: String, message: String, faceUrl: FaceUrl)
    }

    interface OnSendHeadImageListener {
        /**
         * On failure, personInfo is empty and the code is "0". Replies without "data" never reach
         * this method.
         */
        fun response(code: String, message: String, personInfo: PersonInfo)
    }

    interface OnUpdateNickNameListener {
        /**
         * Has the same shape and the same callback rules as OnSendHeadImageListener, and is used
         * by sendUpdateNickNameRequest.
         */
        fun response(code: String, message: String, personInfo: PersonInfo)
    }
}
