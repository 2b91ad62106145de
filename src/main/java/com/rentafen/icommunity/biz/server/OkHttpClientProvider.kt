/*
 * A singleton function object that builds an OkHttpClient with default settings when invoked.
 */
package com.rentafen.icommunity.biz.server

import okhttp3.OkHttpClient

internal object OkHttpClientProvider : () -> OkHttpClient {

    /**
     * Each call returns a new OkHttpClient, so callers do not share one instance.
     */
    override fun invoke(): OkHttpClient = OkHttpClient()
}
