/*
 * Subclassing Gson's TypeToken keeps the MutableList<WonderfulLife> element type at runtime, so
 * JSON arrays parse into WonderfulLife lists.
 */
package com.rentafen.icommunity.biz.server

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.WonderfulLife

internal class WonderfulLifeListTypeToken : TypeToken<MutableList<WonderfulLife>>() {}
