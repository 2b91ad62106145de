package com.rentafen.icommunity.util

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Hands a page's file inputs to the callback, which picks the files and answers the ValueCallback
 */
class FileChooserClient(private val callback: FileChooserCallback) : WebChromeClient() {

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                   fileChooserParams: FileChooserParams?): Boolean {
        callback.requestFileChooser(filePathCallback)
        return true
    }

    // Called by WebViews before Android 5.0
    fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?) =
        callback.requestFileChooserWithType(uploadMsg, acceptType)

    interface FileChooserCallback {
        fun requestFileChooser(callback: ValueCallback<Array<Uri>>?)

        fun requestFileChooserWithType(callback: ValueCallback<Uri>?, acceptType: String?)
    }
}
