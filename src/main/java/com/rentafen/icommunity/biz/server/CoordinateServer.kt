/*
 * Supplies a list of community coordinate records to a caller-provided listener by parsing a JSON
 * payload built into the class, without contacting a server. The payload is read with fastjson to
 * pick out its top-level fields. Its data array is then handed as text to Gson to become typed
 * CoordinateCommunity objects. The listener is called synchronously, before
 * sendCommunityQueryRequest returns. An HTTP client and a media type are also held as fields, and
 * initContext only stores a Context.
 */
package com.rentafen.icommunity.biz.server

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.CoordinateCommunity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import java.lang.reflect.Type

/**
 * Holds no per-request state: each call to sendCommunityQueryRequest parses the same payload anew,
 * so repeated calls produce lists with the same contents.
 */
class CoordinateServer {
    private val TAG: String = "HelpServer"
    //创建MediaType实例，MediaType是HTTP请求或HTTP响应中请求体或响应体的数据类型。
    private val mediaType: MediaType? = MediaType.parse("application/json; charset=utf-8")
    //创建OkHttpClient实例，该类用于发送HTTP请求和读取HTTP响应，它将http请求封装为请求且将http响应封装为响应。
    private val okHttpClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient()
    }
    /**
     * Uses the same lazy scheme, so the Gson instance is created during the first call to
     * sendCommunityQueryRequest, whose parse step is its only reader.
     */
    private val gson: Gson by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
        Gson()
    }
    /**
     * Stays null until initContext is called; nothing in sendCommunityQueryRequest depends on that
     * call having happened first.
     */
    private var mContext: Context?=null

    fun initContext(context: Context){
        mContext = context
    }

    /**
     * 解析内置的社区坐标列表并回调，不发送网络请求
     */
    fun sendCommunityQueryRequest(index: Int, page: Int, onCommunityQueryListener: OnCommunityQueryListener) {
        // The payload is a top-level object with code, message, count, timestamp and a data array.
        // Each data element carries fields such as id, name and areaId, and some entries also
        // carry lat and lng.
        val result: String = "{\"code\":\"1\",\"message\":\"请求成功\",\"count\":4,\"data\":[{\"areaId\":\"1\",\"code\":\"\",\"id\":\"1\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"lat\":6,\"lng\":5,\"name\":\"示例家园\",\"spareWord\":100000,\"updateTime\":\"2020-06-0415:28:41\"},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-08-2816:19:20\",\"id\":\"3eed424b83dbfb712c399b41b5f65338\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"lat\":203,\"lng\":101,\"name\":\"示例花园\",\"spareWord\":100001,\"updateTime\":\"2020-09-0809:38:32\"},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000010\",\"areaName\":\"江苏南京市栖霞区\",\"code\":\"\",\"createTime\":\"2020-08-3111:01:32\",\"id\":\"dcf1f4fcf9e523b1a6f01bb1052cc33a\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"lat\":200,\"lng\":100,\"name\":\"示例样板苑A\",\"spareWord\":100006},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000010\",\"areaName\":\"江苏南京市栖霞区\",\"code\":\"\",\"createTime\":\"2020-08-3111:01:32\",\"id\":\"dcf1f4fcf9e523b1a6f01bb1052cc33a\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"lat\":200,\"lng\":100,\"name\":\"示例样板苑A\",\"spareWord\":100006},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000010\",\"areaName\":\"江苏南京市栖霞区\",\"code\":\"\",\"createTime\":\"2020-08-3111:01:32\",\"id\":\"dcf1f4fcf9e523b1a6f01bb1052cc33a\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"lat\":200,\"lng\":100,\"name\":\"示例样板苑A\",\"spareWord\":100006},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000010\",\"areaName\":\"江苏南京市栖霞区\",\"code\":\"\",\"createTime\":\"2020-08-3111:01:32\",\"id\":\"dcf1f4fcf9e523b1a6f01bb1052cc33a\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"lat\":200,\"lng\":100,\"name\":\"示例样板苑A\",\"spareWord\":100006},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"},{\"areaId\":\"1000010\",\"areaName\":\"江苏南京市栖霞区\",\"code\":\"\",\"createTime\":\"2020-08-3111:01:32\",\"id\":\"dcf1f4fcf9e523b1a6f01bb1052cc33a\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"lat\":200,\"lng\":100,\"name\":\"示例样板苑A\",\"spareWord\":100006},{\"areaId\":\"1000008\",\"areaName\":\"江苏南京市浦口区\",\"code\":\"\",\"createTime\":\"2020-07-0915:21:13\",\"id\":\"67426c68740f52b7eca0cceb5d9c51e7\",\"isPhantom\":\"0\",\"isVisible\":\"1\",\"name\":\"示例雅苑\",\"spareWord\":100002,\"updateTime\":\"2020-07-0915:21:17\"}],\"timestamp\":\"2020-09-0817:43:46\"}"
        // 日志文本只被构建，未输出
        "-->> onResponse sendGetHelpListRequest: $result"
        // fastjson turns the text into a map-like JSONObject, so single top-level keys can be
        // checked without a typed model.
        val jsonObject: JSONObject = JSON.parseObject(result)

        // When the payload has no data key, the method returns without calling the listener, so a
        // caller waiting on the callback receives nothing.
        if (jsonObject.get("data") != null) {
            // The anonymous TypeToken subclass keeps the full generic type at runtime. A plain
            // class literal would lose the element type to erasure, and Gson could not build
            // CoordinateCommunity items.
            val type: Type = object : TypeToken<MutableList<CoordinateCommunity>>() {}.getType()
            // The fastjson array is written back to JSON text by toString. Gson then maps each
            // element's keys onto CoordinateCommunity fields by name.
            val coordinateCommunityList: MutableList<CoordinateCommunity> = gson.fromJson(jsonObject.get("data").toString(), type)
            // Code and message are passed in their string form; with this payload the listener
            // receives "1" as the code, together with the message text and the parsed list.
            onCommunityQueryListener.response(jsonObject.get("code").toString(),jsonObject.get("message").toString(),coordinateCommunityList)
        }
    }

    /**
     * Callback that receives the result; it runs on the thread that called
     * sendCommunityQueryRequest, inside that call.
     */
    interface OnCommunityQueryListener {
        fun response(code: String, message: String, coordinateCommunityList: MutableList<CoordinateCommunity>)
    }
}
