/*
 * Subclassing Gson's TypeToken keeps the MutableList<CallHelp> element type at runtime, so JSON
 * arrays parse into CallHelp lists.
 */
package com.rentafen.icommunity.biz.server

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.CallHelp

internal class CallHelpListTypeToken : TypeToken<MutableList<CallHelp>>() {}
