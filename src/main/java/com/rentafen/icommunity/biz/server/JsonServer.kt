package com.rentafen.icommunity.biz.server

import android.content.Context
import com.google.gson.Gson
import com.rentafen.icommunity.application.CommunityApplication
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Base of FamilyServer, ReportServer and VehicleServer: sends a request with the session token
 * and reads the reply like the other servers (Filter first, then code, message and data). The
 * callbacks run on OkHttp's background thread.
 */
open class JsonServer {

    /**
     * Until initContext runs, Filter is handed a null context.
     */
    protected var mContext: Context? = null

    private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")

    private val okHttpClient by lazy { OkHttpClient() }

    protected val gson by lazy { Gson() }

    fun initContext(context: Context) {
        mContext = context
    }

    /**
     * POSTs the param as JSON
     */
    protected fun post(url: String, param: Any, onFailure: () -> Unit, onReply: (code: String, message: String, data: String) -> Unit) =
        send(Request.Builder().url(url).post(RequestBody.create(jsonMediaType, gson.toJson(param))), onFailure, onReply)

    protected fun get(url: String, onFailure: () -> Unit, onReply: (code: String, message: String, data: String) -> Unit) =
        send(Request.Builder().url(url).get(), onFailure, onReply)

    /**
     * A network failure calls failed. A reply that Filter handles (HTTP 401/402, a body code
     * other than "1") calls nothing; any other passes reply the code, message and the data as JSON text
     * ("null" when absent).
     */
    private fun send(builder: Request.Builder, failed: () -> Unit, reply: (String, String, String) -> Unit) {
        val request = builder.header("token", CommunityApplication.getInstance().getToken()).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = failed()

            override fun onResponse(call: Call, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val jsonObject = Filter.parseBody(response.body()?.string()) ?: return onFailure(call, IOException())
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                reply("${jsonObject["code"]}", "${jsonObject["message"]}", "${jsonObject["data"]}")
            }
        })
    }
}
