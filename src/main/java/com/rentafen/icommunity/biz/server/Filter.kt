/*
 * Inspects API responses to decide whether the caller should stop handling them. interceptBodyCode
 * checks the business code from the parsed body: any code other than "1" shows the message and
 * closes the dialog, and two codes also send the user to login. interceptResponseCode does the
 * same login redirect for HTTP status 401 or 402. Both return true when the response has been
 * intercepted, so the caller stops processing it. UI work is posted to the main looper, so these
 * methods can be called from any thread.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.rentafen.icommunity.R
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.SessionRedirectUtil
import com.rentafen.icommunity.util.ToastUtil

object Filter {

    /**
     * 响应 body 解析：空的或不是 JSON 的 body 得 null，由调用处按请求失败处理
     */
    fun parseBody(body: String?): JSONObject? = try { JSON.parseObject(body) } catch (e: JSONException) { null }

    /**
     * 结果body 一级拦截
     */
    fun interceptBodyCode(context: Context?, code: String, message: String): Boolean {
        // Only "1" counts as success. For example, code "ICP_10004" shows the message toast, then
        // the timeout toast and the redirect, and returns true, while "1" returns false with no
        // UI.
        if (code != "1") {

            Handler(Looper.getMainLooper()).post { ToastUtil.show(context, message); DialogUtil.dismiss() }

            // With a null context the login redirect is skipped, but true is still returned after
            // the message toast is posted.
            if (null != context) {
                when {
                    "ICP_10004" == code -> {
                        Handler(Looper.getMainLooper()).post { ToastUtil.show(context, R.string.hint_token_timeout) }
                        // Redirect codes 401 and 402 reuse the HTTP statuses that
                        // interceptResponseCode handles, so both paths lead to the same login
                        // flow.
                        SessionRedirectUtil.redirectToLogin(context, 401)
                    }
                    "ICP_10005" == code -> {
                        Handler(Looper.getMainLooper()).post { ToastUtil.show(context, R.string.hint_force_out) }
                        SessionRedirectUtil.redirectToLogin(context, 402)
                    }
                }
            }

            return true
        }
        return false
    }

    /**
     * 响应状态码 二级拦截
     */
    fun interceptResponseCode(context: Context?, responseCode: Int): Boolean {
        // A null context makes every status return false, so the caller treats the response as not
        // intercepted.
        if (null != context) {
            if (responseCode == 401) {
                Handler(Looper.getMainLooper()).post { ToastUtil.show(context, R.string.hint_token_timeout) }
                // session超时
                SessionRedirectUtil.redirectToLogin(context, 401)
                return true
            } else if (responseCode == 402) {
                Handler(Looper.getMainLooper()).post { ToastUtil.show(context, R.string.hint_force_out) }
                // 被强制退出
                SessionRedirectUtil.redirectToLogin(context, 402)
                return true
            } else if (responseCode == 402) {
                Handler(Looper.getMainLooper()).post { ToastUtil.show(context, R.string.hint_force_out); DialogUtil.dismiss()}
                return true
            }
        }
        return false
    }

}
