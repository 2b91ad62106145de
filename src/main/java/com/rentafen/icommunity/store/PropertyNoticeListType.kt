/*
 * Subclasses TypeToken so ReservoirHelper can read propertyNoticeList back as List<Notice>.
 */
package com.rentafen.icommunity.store

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.Notice

class PropertyNoticeListType : TypeToken<List<Notice>>()
