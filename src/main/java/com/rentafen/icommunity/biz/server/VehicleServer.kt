/*
 * Sends four vehicle requests through JsonServer.post: each method posts its param to one ApiUrls
 * address and passes the listener a code, a message and, for the list and detail calls, the data
 * parsed with Gson. The lambda given before the response block reports code "0" with a
 * connection-timeout text and an empty value, so callers can treat "0" as failure on either path.
 */
package com.rentafen.icommunity.biz.server

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.parameter.ListVehiclesParam
import com.rentafen.icommunity.biz.parameter.SaveVehicleParam
import com.rentafen.icommunity.biz.parameter.VehicleDeleteParam
import com.rentafen.icommunity.biz.parameter.VehicleHouseDetailParam
import com.rentafen.icommunity.biz.response.Vehicle
import com.rentafen.icommunity.config.ApiUrls

/**
 * Vehicles of a house and their binding to houses; every call POSTs its param as JSON
 */
class VehicleServer : JsonServer() {

    /**
     * code is the server's code as text; "0" is also what the timeout path sends.
     */
    interface OnListVehicleListener {
        fun response(code: String, message: String, vehicles: MutableList<Vehicle>)
    }

    interface OnVehicleDeleteListener {
        fun response(code: String, message: String)
    }

    interface OnGetVehicleHouseDetailListener {
        fun response(code: String, message: String, vehicle: Vehicle)
    }

    interface OnSaveVehicleListener {
        fun response(code: String, message: String)
    }

    /**
     * The TypeToken carries the generic element type so Gson builds Vehicle objects rather than
     * maps; a null parse result becomes an empty list, so the listener never gets null.
     */
    fun sendListVehiclesRequest(param: ListVehiclesParam, listener: OnListVehicleListener) =
        post(ApiUrls.vehicleListUrl, param, { listener.response("0", "连接超时，请稍后再试", ArrayList()) }) { code, message, data ->
            listener.response(code, message,
                gson.fromJson<MutableList<Vehicle>>(data, object : TypeToken<MutableList<Vehicle>>() {}.type) ?: ArrayList())
        }

    /**
     * Only the code and message are passed on; any response data is ignored, as in
     * sendSaveVehicleRequest.
     */
    fun sendVehicleDeleteRequest(param: VehicleDeleteParam, listener: OnVehicleDeleteListener) =
        post(ApiUrls.deleteVehicleHouseUrl, param, { listener.response("0", "网络连接超时，请重试") }) { code, message, _ ->
            listener.response(code, message)
        }

    /**
     * Without data the listener gets an empty Vehicle
     */
    fun sendGetVehicleHouseDetailRequest(param: VehicleHouseDetailParam, listener: OnGetVehicleHouseDetailListener) =
        post(ApiUrls.vehicleHouseDetailUrl, param, { listener.response("0", "连接超时，请稍后再试", Vehicle()) }) { code, message, data ->
            listener.response(code, message, gson.fromJson(data, Vehicle::class.java) ?: Vehicle())
        }

    fun sendSaveVehicleRequest(param: SaveVehicleParam, listener: OnSaveVehicleListener) =
        post(ApiUrls.saveVehicleUrl, param, { listener.response("0", "网络连接超时，请重试") }) { code, message, _ ->
            listener.response(code, message)
        }
}
