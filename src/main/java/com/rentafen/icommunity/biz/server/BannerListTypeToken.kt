/*
 * Subclassing Gson's TypeToken keeps the MutableList<Banner> element type at runtime, so JSON
 * arrays parse into Banner lists.
 */
package com.rentafen.icommunity.biz.server

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.Banner

internal class BannerListTypeToken : TypeToken<MutableList<Banner>>() {}
