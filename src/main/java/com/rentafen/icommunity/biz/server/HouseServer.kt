/*
 * Wraps the house and address endpoints of the community backend: each send method builds an
 * OkHttp request carrying the token from CommunityApplication, enqueues it, and reports the
 * outcome to one of the listener interfaces declared at the end. Every reply goes through the same
 * chain in order. Filter checks the HTTP status, then parses the body, then checks the body's code
 * and message. Only after all three does a method decode data with Gson and call its listener.
 * Network errors and bodies Filter cannot parse both end in onFailure, which reports code "0" with
 * a fixed timeout message and an empty result. The context stored by initContext is shared by all
 * callbacks and passed to Filter, so it should be set before requests go out.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.ApproveParam
import com.rentafen.icommunity.biz.parameter.BoundHouseParam
import com.rentafen.icommunity.biz.parameter.UpdateHouseParam
import com.rentafen.icommunity.biz.response.Address
import com.rentafen.icommunity.biz.response.Area
import com.rentafen.icommunity.biz.response.AreaBean
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.HouseAddress
import com.rentafen.icommunity.biz.response.HouseEstate
import com.rentafen.icommunity.biz.response.UserType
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

/**
 * One instance holds one lazily built OkHttpClient and one Gson, so all of its requests share
 * OkHttp's connection pool and dispatcher threads. Listener methods are called from OkHttp's
 * callback thread, not the Android main thread, so callers that update views must switch threads
 * themselves.
 */
class HouseServer {
    private val TAG = "HouseServer"
    /**
     * Content type for the JSON bodies sent by the three POST requests.
     */
    private val jsonType = MediaType.parse("application/json; charset=utf-8")
    /**
     * Built on the first request and then reused for every later call from this instance.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }
    private val gson: Gson by lazy { Gson() }
    /**
     * Stays null until initContext runs. Callbacks read it when the response arrives, not when the
     * request was sent, so a late initContext still affects requests already in flight.
     */
    private var mContext: Context? = null

    /**
     * The stored context is read later from OkHttp threads, so it stays referenced for as long as
     * this HouseServer lives.
     */
    fun initContext(context: Context) {
        mContext = context
    }

    /**
     * Fetches the full area list with no query parameters and hands it to the listener as Area
     * objects.
     */
    fun sendFindAllAreaRequest(onFindAllAreaListener: OnFindAllAreaListener) {
        val request = Request.Builder()
                .url(ApiUrls.findAllAreaUrl)
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        // enqueue returns at once. Exactly one of onFailure or onResponse runs later on an OkHttp
        // worker thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // Code "0" marks a call that never produced a usable body. Every other code passed
                // to listeners is the text of the body's own code field.
                onFindAllAreaListener.response("0", "连接超时，请稍后再试",
                        ArrayList<Area>())
            }

            override fun onResponse(call: Call?, response: Response) {
                // A status that Filter claims ends the call here. The response is closed to
                // release its connection, and the listener is never called.
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                // string() reads the whole body into memory and closes it, so it can be called
                // only once per response.
                val json = response.body()?.string()
                // A body Filter cannot parse is wrapped in an IOException holding the raw text and
                // routed to onFailure. The caller then gets the same "0" result as for a network
                // error.
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                // Code and message are turned into text with string templates before Filter sees
                // them. When Filter handles the code itself, the method stops and the listener
                // hears nothing.
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                // Without a data field the listener is not called at all, even though the body
                // code passed Filter.
                if (jsonObject["data"] != null) {
                    // The anonymous TypeToken subclass keeps the generic element type that erasure
                    // would otherwise drop, so Gson builds Area objects rather than generic maps.
                    val type = object : TypeToken<MutableList<Area>>() {}.type
                    // data is written back to text through its string form, and Gson then parses
                    // that text again.
                    val areaList = gson.fromJson<MutableList<Area>>("${jsonObject["data"]}", type)
                    onFindAllAreaListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            areaList)
                }
            }
        })
    }

    /**
     * Queries areas for parentId and reports them as Address items through the shared selector
     * listener.
     */
    fun sendFindAreaRequest(parentId: String, listener: OnSelectAddressListener) {
        // HttpUrl.parse returns null for a malformed base URL, so the builder is reached only
        // through safe calls.
        val url = HttpUrl.parse(ApiUrls.areaQueryUrl)
        val builder = url?.newBuilder()
        // addQueryParameter percent-encodes the value, so an id such as "a b" goes out as
        // parentId=a%20b.
        builder?.addQueryParameter("parentId", parentId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                listener.response("0", "连接超时，请稍后再试",
                        ArrayList<Address>())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                if (jsonObject["data"] != null) {
                    // Here data is decoded as AreaBean and converted below, unlike the other
                    // selector lookups, which decode straight into Address.
                    val type = object : TypeToken<List<AreaBean>>() {}.type
                    val areaList = gson.fromJson<List<AreaBean>>("${jsonObject["data"]}", type)
                    // Area entries are handed to the selector as id/name addresses
                    val addressList = mutableListOf<Address>()
                    for (bean in areaList) {
                        addressList.add(Address(bean.id, bean.name))
                    }
                    listener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            addressList)
                }
            }
        })
    }

    /**
     * Lists entries for the given area id. The value is sent under the query name streetCode, not
     * areaId.
     */
    fun sendFindAllByAreaIdRequest(areaId: String, onSelectAddressListener: OnSelectAddressListener) {
        val url = HttpUrl.parse(ApiUrls.findAllCommunityStageUrl)
        val builder = url?.newBuilder()
        builder?.addQueryParameter("streetCode", areaId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onSelectAddressListener.response("0", "连接超时，请稍后再试",
                        ArrayList<Address>())
            }

            override fun onResponse(call: Call?, response: Response) {
                // Same status, parse and body-code chain as above. A rejection at any step leaves
                // the listener uncalled, except a parse failure, which reports "0".
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                if (jsonObject["data"] != null) {
                    val type = object : TypeToken<MutableList<Address>>() {}.type
                    val addressList = gson.fromJson<MutableList<Address>>("${jsonObject["data"]}", type)
                    onSelectAddressListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            addressList)
                }
            }
        })
    }

    /**
     * Sends communityStageId to findAllBuildUrl and returns the matching entries as Address items.
     */
    fun sendFindAllByCommunityStageIdRequest(communityStageId: String, onSelectAddressListener: OnSelectAddressListener) {
        val url = HttpUrl.parse(ApiUrls.findAllBuildUrl)
        val builder = url?.newBuilder()
        builder?.addQueryParameter("communityStageId", communityStageId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onSelectAddressListener.response("0", "连接超时，请稍后再试",
                        ArrayList<Address>())
            }

            // Because these lookups share OnSelectAddressListener, a listener reused across them
            // cannot tell from the arguments alone which request a reply belongs to.
            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                if (jsonObject["data"] != null) {
                    val type = object : TypeToken<MutableList<Address>>() {}.type
                    val addressList = gson.fromJson<MutableList<Address>>("${jsonObject["data"]}", type)
                    onSelectAddressListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            addressList)
                }
            }
        })
    }

    /**
     * Same flow, keyed by buildId against findAllBuildUnitUrl.
     */
    fun sendFindAllByBuildIdRequest(buildId: String, onSelectAddressListener: OnSelectAddressListener) {
        val url = HttpUrl.parse(ApiUrls.findAllBuildUnitUrl)
        val builder = url?.newBuilder()
        builder?.addQueryParameter("buildId", buildId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onSelectAddressListener.response("0", "连接超时，请稍后再试",
                        ArrayList<Address>())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                // An empty data array still reaches the listener as an empty list. Only a missing
                // data field suppresses the call.
                if (jsonObject["data"] != null) {
                    val type = object : TypeToken<MutableList<Address>>() {}.type
                    val addressList = gson.fromJson<MutableList<Address>>("${jsonObject["data"]}", type)
                    onSelectAddressListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            addressList)
                }
            }
        })
    }

    /**
     * Same flow, keyed by buildUnitId against findAllHouseByBuildUnitUrl.
     */
    fun sendFindAllByBuildUnitIdRequest(buildUnitId: String, onSelectAddressListener: OnSelectAddressListener) {
        val url = HttpUrl.parse(ApiUrls.findAllHouseByBuildUnitUrl)
        val builder = url?.newBuilder()
        builder?.addQueryParameter("buildUnitId", buildUnitId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onSelectAddressListener.response("0", "连接超时，请稍后再试",
                        ArrayList<Address>())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                if (jsonObject["data"] != null) {
                    val type = object : TypeToken<MutableList<Address>>() {}.type
                    val addressList = gson.fromJson<MutableList<Address>>("${jsonObject["data"]}", type)
                    onSelectAddressListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            addressList)
                }
            }
        })
    }

    /**
     * Serializes boundHouseParam with Gson into a JSON POST body for saveOrUpdateHouseUrl. The
     * reply is reduced to code and message.
     */
    fun sendBoundHouseRequest(boundHouseParam: BoundHouseParam, onHouseBoundListener: OnHouseBoundListener) {
        val jsonParam = gson.toJson(boundHouseParam)
        val requestBody = RequestBody.create(jsonType, jsonParam)
        val request = Request.Builder()
                .url(ApiUrls.saveOrUpdateHouseUrl)
                .header("token", CommunityApplication.getInstance().getToken())
                .post(requestBody)
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onHouseBoundListener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                // A status that Filter claims closes the response without notifying
                // onHouseBoundListener, so the caller must not wait on a reply in that case.
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                // Unlike the list lookups, this path calls the listener for every body Filter lets
                // through, whatever data holds.
                onHouseBoundListener.response("${jsonObject["code"]}", "${jsonObject["message"]}")
            }
        })
    }

    /**
     * Fetches the user's houses filtered by type. The value is percent-encoded into the query
     * string.
     */
    fun sendFindUserHouseByTypeRequest(type: String, onFindUserHouseByTypeListener: OnFindUserHouseByTypeListener) {
        val url = HttpUrl.parse(ApiUrls.findUserHouseByTypeUrl)
        val builder = url?.newBuilder()
        builder?.addQueryParameter("type", type)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onFindUserHouseByTypeListener.response("0", "连接超时，请稍后再试",
                        ArrayList<House>())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                if (jsonObject["data"] != null) {
                    // This local type shadows the method's type parameter. Inside this block it is
                    // the Gson Type, not the query value.
                    val type = object : TypeToken<MutableList<House>>() {}.type
                    val houseList = gson.fromJson<MutableList<House>>("${jsonObject["data"]}", type)
                    onFindUserHouseByTypeListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            houseList)
                }
            }
        })
    }

    /**
     * Fetches a single UserType object for houseId instead of a list.
     */
    fun sendFindUserTypeByHouseIdRequest(houseId: String, onFindUserTypeByHouseIdListener: OnFindUserTypeByHouseIdListener) {
        val url = HttpUrl.parse(ApiUrls.findUserTypeByHouseIdUrl)
        val builder = url?.newBuilder()
        builder?.addQueryParameter("houseId", houseId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // Failure passes a freshly built UserType, because the listener's parameter does
                // not accept null.
                onFindUserTypeByHouseIdListener.response("0", "连接超时，请稍后再试",
                        UserType())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                if (jsonObject["data"] != null) {
                    // A plain Class token is enough here, because UserType is not a generic type.
                    val userType = gson.fromJson("${jsonObject["data"]}", UserType::class.java)
                    onFindUserTypeByHouseIdListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            userType)
                }
            }
        })
    }

    /**
     * Posts approveParam as JSON to approveDeclareUrl. The listener receives only code and
     * message.
     */
    fun sendApproveRequest(approveParam: ApproveParam, onApproveListener: OnApproveListener) {
        val jsonParam = gson.toJson(approveParam)
        val requestBody = RequestBody.create(jsonType, jsonParam)
        val request = Request.Builder()
                .url(ApiUrls.approveDeclareUrl)
                .header("token", CommunityApplication.getInstance().getToken())
                .post(requestBody)
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onApproveListener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                onApproveListener.response("${jsonObject["code"]}", "${jsonObject["message"]}")
            }
        })
    }

    /**
     * Sends an HTTP DELETE with the id in the path and isPhone=1 in the query. For id "42", the
     * URL is userHouseUrl followed by "/42?isPhone=1".
     */
    fun sendUnboundRequest(id: String, onUnboundListener: OnUnboundListener) {
        val request = Request.Builder()
                .url(ApiUrls.userHouseUrl + "/" + id + "?isPhone=1")
                .header("token", CommunityApplication.getInstance().getToken())
                .delete()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onUnboundListener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                onUnboundListener.response("${jsonObject["code"]}", "${jsonObject["message"]}")
            }
        })
    }

    /**
     * Posts updateHouseParam as JSON to updateHouseUrl and reports code and message.
     */
    fun sendUpdateHouseRequest(updateHouseParam: UpdateHouseParam, onUpdateHouseListener: OnUpdateHouseListener) {
        val jsonParam = gson.toJson(updateHouseParam)
        val requestBody = RequestBody.create(jsonType, jsonParam)
        val request = Request.Builder()
                .url(ApiUrls.updateHouseUrl)
                .header("token", CommunityApplication.getInstance().getToken())
                .post(requestBody)
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onUpdateHouseListener.response("0", "连接超时，请稍后再试")
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                onUpdateHouseListener.response("${jsonObject["code"]}", "${jsonObject["message"]}")
            }
        })
    }

    /**
     * Sends the id under the name areaId to findCommunityByAreaUrl and decodes HouseEstate
     * entries. sendFindAllByAreaIdRequest instead sends streetCode and yields Address items.
     */
    fun sendFindByAreaIdRequest(areaId: String, onFindByAreaIdListener: OnFindByAreaIdListener) {
        val url = HttpUrl.parse(ApiUrls.findCommunityByAreaUrl)
        val builder = url?.newBuilder()
        builder?.addQueryParameter("areaId", areaId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onFindByAreaIdListener.response("0", "连接超时，请稍后再试",
                        ArrayList<HouseEstate>())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                // When data is present it is decoded as a HouseEstate list, and code and message
                // are forwarded unchanged.
                if (jsonObject["data"] != null) {
                    val type = object : TypeToken<MutableList<HouseEstate>>() {}.type
                    val houseEstateList = gson.fromJson<MutableList<HouseEstate>>("${jsonObject["data"]}", type)
                    onFindByAreaIdListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            houseEstateList)
                }
            }
        })
    }

    /**
     * Lists HouseAddress entries for communityId using the same GET-then-decode flow.
     */
    fun sendFindAllByCommunityIdRequest(communityId: String, onFindAllByCommunityIdListener: OnFindAllByCommunityIdListener) {
        val url = HttpUrl.parse(ApiUrls.findAllCommunityHouseUrl)
        val builder = url?.newBuilder()
        builder?.addQueryParameter("communityId", communityId)
        val request = Request.Builder()
                .url(builder?.build())
                .header("token", CommunityApplication.getInstance().getToken())
                .get()
                .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                onFindAllByCommunityIdListener.response("0", "连接超时，请稍后再试",
                        ArrayList<HouseAddress>())
            }

            override fun onResponse(call: Call?, response: Response) {
                if (Filter.interceptResponseCode(mContext, response.code())) return response.close()
                val json = response.body()?.string()
                val jsonObject = Filter.parseBody(json) ?: return onFailure(call, IOException(json))
                if (Filter.interceptBodyCode(mContext, "${jsonObject["code"]}", "${jsonObject["message"]}")) return
                // Only a present data field triggers the listener, so a reply without data leaves
                // the caller waiting.
                if (jsonObject["data"] != null) {
                    val type = object : TypeToken<MutableList<HouseAddress>>() {}.type
                    val houseAddressList = gson.fromJson<MutableList<HouseAddress>>("${jsonObject["data"]}", type)
                    onFindAllByCommunityIdListener.response("${jsonObject["code"]}",
                            "${jsonObject["message"]}",
                            houseAddressList)
                }
            }
        })
    }

    /**
     * Each listener receives the body's code and message as text, or "0" and the fixed message
     * when the call failed. The list parameter is nullable to match Gson's return type, while the
     * failure paths pass empty lists.
     */
    interface OnFindAllAreaListener {
        fun response(code: String, message: String, areaList: MutableList<Area>?)
    }

    interface OnSelectAddressListener {
        fun response(code: String, message: String, addressList: MutableList<Address>?)
    }

    /**
     * Used by a write request that has no data to return, so only code and message are passed.
     */
    interface OnHouseBoundListener {
        fun response(code: String, message: String)
    }

    interface OnFindUserHouseByTypeListener {
        fun response(code: String, message: String, houseList: MutableList<House>?)
    }

    /**
     * Unlike the list listeners, userType is non-null. The failure path therefore supplies an
     * empty UserType.
     */
    interface OnFindUserTypeByHouseIdListener {
        fun response(code: String, message: String, userType: UserType)
    }

    /**
     * Receives the result of sendApproveRequest, which has no data payload.
     */
    interface OnApproveListener {
        fun response(code: String, message: String)
    }

    /**
     * Receives the result of the DELETE sent by sendUnboundRequest.
     */
    interface OnUnboundListener {
        fun response(code: String, message: String)
    }

    /**
     * Receives the result of sendUpdateHouseRequest.
     */
    interface OnUpdateHouseListener {
        fun response(code: String, message: String)
    }

    /**
     * Receives HouseEstate entries from sendFindByAreaIdRequest.
     */
    interface OnFindByAreaIdListener {
        fun response(code: String, message: String, houseEstateList: MutableList<HouseEstate>?)
    }

    /**
     * Receives HouseAddress entries from sendFindAllByCommunityIdRequest.
     */
    interface OnFindAllByCommunityIdListener {
        fun response(code: String, message: String, houseAddressList: MutableList<HouseAddress>?)
    }

    /**
     * Takes AreaBean elements, the shape sendFindAreaRequest decodes before converting them to
     * Address.
     */
    interface OnFindAreaListener {
        fun response(code: String, message: String, areaList: MutableList<AreaBean>?)
    }
}
