/*
 * Subclasses TypeToken so ReservoirHelper can read indexButtonList back as List<IndexButton>.
 */
package com.rentafen.icommunity.store

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.IndexButton

class IndexButtonListType : TypeToken<List<IndexButton>>()
