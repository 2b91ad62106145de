package com.rentafen.icommunity.biz.server

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Plain request to any address: POSTs the text and hands the reply's body text to the listener
 * (on OkHttp's background thread); a failure calls nothing
 */
class NormalWebServer {

    private val okHttpClient by lazy { OkHttpClient() }

    fun normalRequest(url: String, content: String, listener: NormalListener<String>) {
        val request = Request.Builder().url(url)
            .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), content)).build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                listener.response(response.body()?.string() ?: "")
            }
        })
    }

    interface NormalListener<T> {
        fun response(body: T)
    }
}
