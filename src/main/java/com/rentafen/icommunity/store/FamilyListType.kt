/*
 * Subclasses TypeToken so ReservoirHelper can read familyList back as List<Family>.
 */
package com.rentafen.icommunity.store

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.Family

class FamilyListType : TypeToken<List<Family>>()
