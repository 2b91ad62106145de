/*
 * Subclasses TypeToken so ReservoirHelper can read myHouseList back as List<House>.
 */
package com.rentafen.icommunity.store

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.House

class MyHouseListType : TypeToken<List<House>>()
