/*
 * Sends a help-question search as a JSON POST to a paged list endpoint and hands the parsed
 * Question list to a listener. Call initContext first so the Filter checks get a context rather
 * than null. The request is enqueued on OkHttp, so the listener is called on a background thread.
 * The response passes through the HTTP-code check, body parsing and the business-code check before
 * any data is deserialized.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.HelpQuestionParam
import com.rentafen.icommunity.biz.response.Question
import com.rentafen.icommunity.config.ApiUrls
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class HelpServer {

    private val TAG = "HelpServer"

    /**
     * Stays null until initContext runs and is only passed to the Filter checks.
     */
    private var mContext: Context? = null

    private val JSON = MediaType.parse("application/json; charset=utf-8")

    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    private val gson: Gson by lazy { Gson() }

    fun initContext(context: Context) {
        this.mContext = context
    }

    /**
     * 获取提问列表
     */
    fun sendGetHelpListRequest(question:String, index:Int, page:Int, onGetHelpListListener: OnGetHelpListListener) {
        var helpQuestionParam = HelpQuestionParam(question)
        var questionJson = gson.toJson(helpQuestionParam)
        var body = RequestBody.create(JSON, questionJson)
        var request = Request.Builder()
                .url(ApiUrls.helpListUrl+"/"+index+"/"+page)
                .header("token", CommunityApplication.getInstance().getToken())
                .post(body)
                .build()
        var call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            // A network failure gets code "0" and an empty list.
            override fun onFailure(call: Call?, e: IOException?) {
                onGetHelpListListener.response("0", "连接超时，请稍后再试", ArrayList())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) {
                    // An intercepted HTTP code closes the response and the listener is never
                    // called.
                    return response.close()
                }

                val responseStr = response.body()?.string()
                // An unparsable body is rerouted to onFailure with the raw body text, so the
                // listener still gets code "0".
                val responseJson = Filter.parseBody(responseStr) ?: return onFailure(call, IOException(responseStr))
                //业务异常处理
                if (Filter.interceptBodyCode(mContext, responseJson.get("code").toString(), responseJson.get("message").toString())) {
                    return
                }

                // With no data field the listener is not called at all.
                if (null!=responseJson.get("data")){
                    val listType = object : TypeToken<List<Question>>() {}.type
                    var questionList = gson.fromJson<List<Question>>(responseJson.get("data").toString(), listType)
                    onGetHelpListListener.response(responseJson.get("code").toString(),responseJson.get("message").toString(), questionList)
                }
            }
        })
    }

    interface OnGetHelpListListener {
        fun response(code:String, message:String, questionList:List<Question>)
    }

}
