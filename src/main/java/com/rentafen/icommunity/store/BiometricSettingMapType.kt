/*
 * Keeps the MutableMap<String, BiometricSetting> type so ReservoirHelper can read
 * biometricSettingMap back intact.
 */
package com.rentafen.icommunity.store

import com.google.gson.reflect.TypeToken
import com.rentafen.icommunity.biz.response.BiometricSetting

class BiometricSettingMapType : TypeToken<MutableMap<String, BiometricSetting>>()
