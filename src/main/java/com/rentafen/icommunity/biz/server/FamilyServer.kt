/*
 * Family-member requests built on JsonServer. Each method builds the address, sends it through get
 * or post with the session token, and passes the reply's code and message to its listener. A
 * network failure instead reports code "0" with a timeout message. Callbacks arrive on OkHttp's
 * background thread, so listeners must switch to the main thread before touching views.
 */
package com.rentafen.icommunity.biz.server

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.parameter.InsertUserRelationParam
import com.rentafen.icommunity.biz.parameter.ModifyUserRelationParam
import com.rentafen.icommunity.biz.response.Family
import com.rentafen.icommunity.config.ApiUrls
import okhttp3.HttpUrl

/**
 * Family members (user relations) of a house
 */
class FamilyServer : JsonServer() {

    /**
     * familyList is null on a network failure. On success it is whatever Gson parses, which is
     * also null when the data text is "null".
     */
    interface OnGetUserRelationListListener {
        fun response(code: String, message: String, familyList: List<Family>?)
    }

    interface OnDeleteUserRelationListener {
        fun response(code: String, message: String)
    }

    interface OnInsertUserRelationListener {
        fun response(code: String, message: String)
    }

    interface OnModifyUserRelationListener {
        fun response(code: String, message: String)
    }

    /**
     * Page `index` of `page` members, e.g. userRelationListUrl + "/1/10?houseId=..."
     */
    fun sendGetUserRelationListRequest(houseId: String, index: Int, page: Int, listener: OnGetUserRelationListListener) {
        // HttpUrl.parse returns null for a base address it cannot parse, and the !! turns that
        // into an exception. addQueryParameter encodes houseId.
        val url = HttpUrl.parse(ApiUrls.userRelationListUrl + "/" + index + "/" + page)!!.newBuilder()
            .addQueryParameter("houseId", houseId).build().toString()
        get(url, { listener.response("0", "连接超时，请稍后再试", null) }) { code, message, data ->
            listener.response(code, message, gson.fromJson<List<Family>>(data, object : TypeToken<List<Family>>() {}.type))
        }
    }

    /**
     * The id becomes the last path segment; the reply data is ignored.
     */
    fun sendDeleteUserRelationRequest(id: String, listener: OnDeleteUserRelationListener) =
        get(ApiUrls.deleteUserRelationUrl + "/" + id, { listener.response("0", "网络连接超时，请重试") }) { code, message, _ ->
            listener.response(code, message)
        }

    /**
     * The param is sent as JSON; only code and message reach the listener.
     */
    fun sendInsertUserRelationRequest(param: InsertUserRelationParam, listener: OnInsertUserRelationListener) =
        post(ApiUrls.insertUserRelationUrl, param, { listener.response("0", "网络连接超时，请重试") }) { code, message, _ ->
            listener.response(code, message)
        }

    fun sendModifyUserRelationRequest(param: ModifyUserRelationParam, listener: OnModifyUserRelationListener) =
        post(ApiUrls.updateUserRelationUrl, param, { listener.response("0", "网络连接超时，请重试") }) { code, message, _ ->
            listener.response(code, message)
        }
}
