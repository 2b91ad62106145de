/*
 * Subclassing Gson's TypeToken keeps the MutableList<IndexButton> element type at runtime, so JSON
 * arrays parse into IndexButton lists.
 */
package com.rentafen.icommunity.biz.server

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.IndexButton

internal class IndexButtonListTypeToken : TypeToken<MutableList<IndexButton>>() {}
