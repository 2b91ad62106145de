/*
 * Wraps the app's account endpoints (verification code SMS, password or code login, registration,
 * password and phone changes, biometric login and logout) as asynchronous OkHttp POSTs. Each send
 * method serializes a parameter object with Gson into a JSON body, or sends an empty body, and
 * enqueues the call. It reports the outcome to a caller-supplied listener from OkHttp's callback
 * thread. Parsed replies go through Filter.parseBody, and their "code" and "message" entries, plus
 * an optional "data" PersonInfo, are forwarded. A network error or an unparseable body both reach
 * the listener as code "0" with the fixed connection-timeout message.
 */
package com.rentafen.icommunity.biz.server

import com.google.gson.Gson
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.LoginPasswordParam
import com.rentafen.icommunity.biz.parameter.LoginVerifyCodeParam
import com.rentafen.icommunity.biz.parameter.RegistParam
import com.rentafen.icommunity.biz.parameter.UpdatePassword
import com.rentafen.icommunity.biz.parameter.UpdateTelPhone
import com.rentafen.icommunity.biz.parameter.VerifyCodeParam
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.store.ReservoirHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * One HTTP client and one Gson instance are shared by every request made through the same
 * LoginServer, so concurrent calls on one instance reuse the same connection pool.
 */
class LoginServer {
    private val TAG = "LoginServer"
    /**
     * Media type for every JSON body built here; the biometric and logout requests instead post an
     * empty body with no media type.
     */
    private val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    /**
     * Built on first use rather than at construction, so creating a LoginServer costs nothing
     * until a request is sent.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * The code and message go straight through; the listener is invoked on a background thread, so
     * any UI work must be posted to the main thread by the caller.
     */
    fun sendGetVerifyCodeRequest(phone: String, type: String, onGetVerifyCodeListener: OnGetVerifyCodeListener) {
        val verifyCodeParam = VerifyCodeParam(phone, type)
        val json = gson.toJson(verifyCodeParam)
        val body = RequestBody.create(JSON, json)

        val request = Request.Builder()
            .url(ApiUrls.sendSmsUrl)
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            // Code "0" is this class's marker for "no usable reply", used for transport errors
            // and, via the return below, for bodies that fail to parse.
            override fun onFailure(call: Call?, e: IOException?) {
                onGetVerifyCodeListener.response("0","连接超时，请稍后再试")
            }
            override fun onResponse(call: Call, response: Response) {
                // The body stream can be read only once, so it is captured here; the HTTP status
                // is not checked, and an error page is handed to the parser like any other body.
                val resultstr: String? = response.body()?.string()
                // When parseBody yields null, the raw text is wrapped in an IOException and routed
                // through onFailure so the listener sees the same "0" result as a dropped
                // connection.
                val result = Filter.parseBody(resultstr) ?: return onFailure(call, IOException(resultstr))
                onGetVerifyCodeListener.response(result.get("code").toString(), result.get("message").toString())
            }
        })
    }

    fun sendLoginPasswordRequest(phone: String, password: String, onLoginListener: OnLoginListener) {
        // Shares userLoginUrl with the code-based login; the two requests differ in the parameter
        // class and in the third field, 0 here and 1 there.
        val loginPasswordParam = LoginPasswordParam(phone, password, 0)
        val json = gson.toJson(loginPasswordParam)
        val body = RequestBody.create(JSON, json)

        val request = Request.Builder()
            .url(ApiUrls.userLoginUrl)
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onLoginListener.response("0","连接超时，请稍后再试", null)
            }
            override fun onResponse(call: Call?, response: Response) {
                val resultstr: String? = response.body()?.string()
                val result = Filter.parseBody(resultstr) ?: return onFailure(call, IOException(resultstr))
                // A missing "data" entry, for example on a wrong password, still delivers the
                // server's code and message, with a null PersonInfo.
                if (result.get("data") != null) {
                    val personInfo =
                        gson.fromJson(result.get("data").toString(), PersonInfo::class.java)
                    onLoginListener.response(result.get("code").toString(),result.get("message").toString(), personInfo)
                }else{
                    onLoginListener.response(result.get("code").toString(),result.get("message").toString(), null)
                }
            }
        })
    }

    fun sendLoginVerifyCodeRequest(phone: String, code: String, onLoginListener: OnLoginListener) {

        // Passes 1 as the third field so the shared login endpoint receives a different value than
        // the password login's 0.
        val verifyCodeParam = LoginVerifyCodeParam(phone, code, 1)
        val json = gson.toJson(verifyCodeParam)
        val body = RequestBody.create(JSON, json)

        val request = Request.Builder()
            .url(ApiUrls.userLoginUrl)
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onLoginListener.response("0","连接超时，请稍后再试", null)
            }
            override fun onResponse(call: Call?, response: Response) {
                val resultstr: String? = response.body()?.string()
                val result = Filter.parseBody(resultstr) ?: return onFailure(call, IOException(resultstr))
                if (result.get("data") != null) {
                    val personInfo =
                        gson.fromJson(result.get("data").toString(), PersonInfo::class.java)
                    onLoginListener.response(result.get("code").toString(),result.get("message").toString(), personInfo)
                }else{
                    onLoginListener.response(result.get("code").toString(),result.get("message").toString(), null)
                }
            }
        })
    }

    /**
     * Registers the phone with an SMS code, so a code from sendGetVerifyCodeRequest is normally
     * obtained first.
     */
    fun sendRegistRequest(phone: String, code: String, onRegistListener: OnRegistListener) {

        val registParam = RegistParam(phone, code)
        val json = gson.toJson(registParam)
        val body = RequestBody.create(JSON, json)

        val request = Request.Builder()
            .url(ApiUrls.userRegisterUrl)
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onRegistListener.response("0","连接超时，请稍后再试", null)
            }
            override fun onResponse(call: Call?, response: Response) {
                val resultstr: String? = response.body()?.string()
                val result = Filter.parseBody(resultstr) ?: return onFailure(call, IOException(resultstr))
                // The template turns a missing "data" into the text "null", which Gson parses to a
                // null object, so the listener can still receive null here without a separate
                // branch.
                val personInfo =
                    gson.fromJson("${result.get("data")}", PersonInfo::class.java)
                onRegistListener.response(result.get("code").toString(),result.get("message").toString(), personInfo)
            }
        })
    }

    /**
     * Needs a logged-in session, because the request carries the token held by
     * CommunityApplication.
     */
    fun sendUpdatePasswordRequest(telphone: String, password: String, rePassword: String, code: String, onUpdatePasswordListener: OnUpdatePasswordListener) {

        val updatePassword = UpdatePassword(telphone, password, rePassword, code)
        val json = gson.toJson(updatePassword)
        val body = RequestBody.create(JSON, json)

        // The "token" header is read at the moment the request is built, so a token changed later
        // does not affect a call already enqueued.
        val request = Request.Builder()
            .url(ApiUrls.updatePasswordUrl)
            .header("token", CommunityApplication.getInstance().token)
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onUpdatePasswordListener.response("0","连接超时，请稍后再试")
            }
            override fun onResponse(call: Call?, response: Response) {
                val resultstr: String? = response.body()?.string()
                val result = Filter.parseBody(resultstr) ?: return onFailure(call, IOException(resultstr))
                onUpdatePasswordListener.response(result.get("code").toString(),result.get("message").toString())
            }
        })
    }

    /**
     * Like the password change, this is authorised by the current application token and reports
     * only code and message.
     */
    fun sendUpdateTelPhoneRequest(telphone: String, reTelPhone: String, code: String, onUpdateTelPhoneListener: OnUpdateTelPhoneListener) {

        val updateTelPhone = UpdateTelPhone(telphone, reTelPhone, code)
        val json = gson.toJson(updateTelPhone)
        val body = RequestBody.create(JSON, json)

        val request = Request.Builder()
            .url(ApiUrls.updatePhoneUrl)
            .header("token", CommunityApplication.getInstance().token)
            .post(body)
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onUpdateTelPhoneListener.response("0","连接超时，请稍后再试")
            }
            override fun onResponse(call: Call?, response: Response) {
                val resultstr: String? = response.body()?.string()
                val result = Filter.parseBody(resultstr) ?: return onFailure(call, IOException(resultstr))
                onUpdateTelPhoneListener.response(result.get("code").toString(),result.get("message").toString())
            }
        })
    }

    /**
     * Takes no credentials from the caller; the token comes from the biometric settings stored
     * under the saved username.
     */
    fun sendLoginByBiometricRequest(onLoginListener: OnLoginListener) {
        // Both the username lookup and the settings lookup run before the call is enqueued, so a
        // failure there happens on the calling thread and no listener call is made.
        val request = Request.Builder()
            .url(ApiUrls.faceOrFingerLoginUrl)
            .header("token", ReservoirHelper.getBiometricSettingMapByPhone(ReservoirHelper.getUsername()).biometricToken)
            .post(RequestBody.create(null, ""))
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onLoginListener.response("0","连接超时，请稍后再试", null)
            }
            override fun onResponse(call: Call?, response: Response) {
                val resultstr: String? = response.body()?.string()
                val result = Filter.parseBody(resultstr) ?: return onFailure(call, IOException(resultstr))
                if (result.get("data") != null) {
                    val personInfo =
                        gson.fromJson(result.get("data").toString(), PersonInfo::class.java)
                    onLoginListener.response(result.get("code").toString(),result.get("message").toString(), personInfo)
                }else{
                    onLoginListener.response(result.get("code").toString(),result.get("message").toString(), null)
                }
            }
        })
    }

    /**
     * Fire-and-forget: there is no listener, and both success and failure are ignored, so local
     * logout state must be cleared by the caller regardless of the result.
     */
    fun logout() {
        var request = Request.Builder()
            .url(ApiUrls.logoutUrl)
            .header("token", CommunityApplication.getInstance().token)
            .post(RequestBody.create(null, ""))
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
            }
            override fun onResponse(call: Call?, response: Response) {
                // The body is read and then discarded; nothing is parsed or reported.
                val resultstr: String? = response.body()?.string()
            }
        })
    }

    /**
     * Receives the server's code and message for an SMS request, or "0" with the timeout message.
     */
    interface OnGetVerifyCodeListener {
        fun response(code: String, message: String)
    }

    /**
     * Shared by the password, verification-code and biometric logins; personInfo is non-null only
     * when the reply had a "data" entry.
     */
    interface OnLoginListener {
        fun response(code: String, message: String, personInfo: PersonInfo?)
    }

    /**
     * personInfo may be null when registration returns no "data".
     */
    interface OnRegistListener {
        fun response(code: String, message: String, personInfo: PersonInfo?)
    }

    /**
     * Generic callback that hands back a whole reply body of type T instead of separate code and
     * message.
     */
    interface OnUploadFaceInfoListener <T>{
        fun response(body: T)
    }

    /**
     * Reports only the server's code and message, or "0" with the timeout message.
     */
    interface OnUpdatePasswordListener {
        fun response(code: String,message: String)
    }

    /**
     * Same contract as OnUpdatePasswordListener, used for the phone-number change.
     */
    interface OnUpdateTelPhoneListener {
        fun response(code: String,message: String)
    }
}
