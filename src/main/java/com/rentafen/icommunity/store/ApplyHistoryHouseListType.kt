/*
 * Subclasses TypeToken so ReservoirHelper can read applyHistoryHouseList back as List<House>.
 */
package com.rentafen.icommunity.store

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.House

class ApplyHistoryHouseListType : TypeToken<List<House>>()
