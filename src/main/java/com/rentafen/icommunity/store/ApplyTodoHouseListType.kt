/*
 * Subclasses TypeToken so ReservoirHelper can read applyTodoHouseList back as List<House>.
 */
package com.rentafen.icommunity.store

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.House

class ApplyTodoHouseListType : TypeToken<List<House>>()
