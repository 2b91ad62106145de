/*
 * Subclasses TypeToken so ReservoirHelper can read callHelpList back as List<CallHelp>.
 */
package com.rentafen.icommunity.store

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.CallHelp

class CallHelpListType : TypeToken<List<CallHelp>>()
