/*
 * Caches user and device data in the Reservoir disk store under fixed string keys, mostly as
 * getter and setter pairs. Each getter checks Reservoir.contains first and falls back to a default
 * when the key is absent: a new object, an empty string, false, an empty list or map, or null for
 * call help. List and map getters also turn read exceptions into that default, and they read
 * generic values through the TypeToken subclasses in this package. Setters replace the stored
 * value whole, except the biometric map, which is read, changed for one phone and written back.
 * deleteUserCache drops the user-specific keys and keeps the device-level ones.
 */
package com.rentafen.icommunity.store

import com.anupcowkur.reservoir.Reservoir
import com.rentafen.icommunity.biz.response.BiometricSetting
import com.rentafen.icommunity.biz.response.CallHelp
import com.rentafen.icommunity.biz.response.Family
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.IndexButton
import com.rentafen.icommunity.biz.response.Notice
import com.rentafen.icommunity.biz.response.PersonInfo
import com.webank.facelight.contants.WbFaceVerifyResult

/**
 * 存储房屋信息等
 */
object ReservoirHelper {
    /**
     * 获取 当前人员信息
     */
    fun getPersonInfo(): PersonInfo {
        // A missing key yields a new PersonInfo. The key string must match the one in
        // setPersonInfo and deleteUserCache exactly, and errors from Reservoir.get are not caught
        // here.
        return if (Reservoir.contains("psersonInfo")) {
            Reservoir.get("psersonInfo", PersonInfo::class.java)
        } else {
            PersonInfo()
        }
    }

    /**
     * 设置 当前人员信息
     */
    fun setPersonInfo(personInfo: PersonInfo) {
        Reservoir.put("psersonInfo", personInfo)
    }

    /**
     * 获取 当前登录用户账号
     */
    fun getUsername(): String {
        // Returns an empty string when nothing was saved. deleteUserCache does not remove
        // userName, so the last account survives it.
        return if (Reservoir.contains("userName")) {
            Reservoir.get("userName", String::class.java)
        } else {
            ""
        }
    }

    /**
     * 设置 登录用户账号
     */
    fun setUsername(userName: String) {
        Reservoir.put("userName", userName)
    }

    /**
     * 获取首页按钮列表
     */
    fun getIndexButtonList(): List<IndexButton> {
        return if (Reservoir.contains("indexButtonList")) {
            try {
                // Passing IndexButtonListType().type gives Reservoir the element type, so the
                // items come back as IndexButton. A read exception turns into an empty list, just
                // as a missing key does.
                Reservoir.get("indexButtonList", IndexButtonListType().type)
            } catch (e: Exception) {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    /**
     * 设置首页按钮列表
     */
    fun setIndexButtonList(indexButtonList: List<IndexButton>) {
        Reservoir.put("indexButtonList", indexButtonList)
    }

    /**
     * 获取 总房屋列表
     */
    fun getMyHouseList(): List<House> {
        return if (Reservoir.contains("myHouseList")) {
            try {
                Reservoir.get("myHouseList", MyHouseListType().type)
            } catch (e: Exception) {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    /**
     * 设置 总房屋列表
     */
    fun setMyHouseList(myHouseList: List<House>) {
        Reservoir.put("myHouseList", myHouseList)
    }

    /**
     * 获取 当前选择房屋
     */
    fun getHouse(): House {
        // Returns a new House when none was selected. As in getPersonInfo, read errors reach the
        // caller.
        return if (Reservoir.contains("house")) {
            Reservoir.get("house", House::class.java)
        } else {
            House()
        }
    }

    /**
     * 设置 当前选择房屋、只操作当前页面数据 更新本地缓存时请重新读取 myHouseList然后更新
     */
    fun setHouse(house: House) {
        // The selected house lives under its own key, so saving it leaves the matching entry in
        // myHouseList unchanged.
        Reservoir.put("house", house)
    }

    /**
     * 清空用户缓存信息
     */
    fun deleteUserCache() {
        // Nine keys are removed here. userName, indexButtonList, setPrivacyPolicyCheck, result,
        // biometricSettingMap and bleDeviceMac are kept, so the privacy choice, biometric bindings
        // and BLE MAC survive this call.
        Reservoir.delete("psersonInfo")
        Reservoir.delete("house")
        Reservoir.delete("callHelpList")
        Reservoir.delete("myHouseList")
        Reservoir.delete("applyTodoHouseList")
        Reservoir.delete("applyHistoryHouseList")
        Reservoir.delete("propertyNoticeList")
        Reservoir.delete("systemNoticeList")
        Reservoir.delete("familyList")
    }

    fun getPrivacyPolicyCheck(): Boolean {
        // Defaults to false until setPrivacyPolicyCheck stores a value under this same key name.
        return if (Reservoir.contains("setPrivacyPolicyCheck")) {
            Reservoir.get("setPrivacyPolicyCheck", Boolean::class.java)
        } else {
            false
        }
    }

    /**
     * 设置 隐私政策勾选状态
     */
    fun setPrivacyPolicyCheck(checked: Boolean) {
        Reservoir.put("setPrivacyPolicyCheck", checked)
    }

    /**
     * 获取物业通知
     */
    fun getPropertyNoticeList(): List<Notice> {
        return if (Reservoir.contains("propertyNoticeList")) {
            try {
                // Property and system notices share the Notice type but are kept under separate
                // keys with separate TypeToken classes.
                Reservoir.get("propertyNoticeList", PropertyNoticeListType().type)
            } catch (e: Exception) {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    /**
     * 设置物业通知
     */
    fun setPropertyNoticeList(propertyNoticeList: List<Notice>) {
        Reservoir.put("propertyNoticeList", propertyNoticeList)
    }

    /**
     * 获取系统通知
     */
    fun getSystemNoticeList(): List<Notice> {
        return if (Reservoir.contains("systemNoticeList")) {
            try {
                Reservoir.get("systemNoticeList", SystemNoticeListType().type)
            } catch (e: Exception) {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    /**
     * 设置系统通知
     */
    fun setSystemNoticeList(systemNoticeList: List<Notice>) {
        Reservoir.put("systemNoticeList", systemNoticeList)
    }

    /**
     * 获取呼叫帮助
     */
    fun getCallHelpList(): List<CallHelp>? {
        // Unlike the other list getters, a missing key or a read failure gives null rather than an
        // empty list, so callers must check for null.
        return if (Reservoir.contains("callHelpList")) {
            try {
                Reservoir.get("callHelpList", CallHelpListType().type)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    /**
     * 设置呼叫帮助
     */
    fun setCallHelpList(callHelpList: List<CallHelp>?) {
        Reservoir.put("callHelpList", callHelpList)
    }

    /**
     * 删除呼叫帮助数据
     */
    fun deleteCallHelpList() {
        // Removes only callHelpList. deleteUserCache also removes this key along with the rest of
        // the user data.
        Reservoir.delete("callHelpList")
    }

    /**
     * 获取 我的家人
     */
    fun getFamilyList(): List<Family> {
        return if (Reservoir.contains("familyList")) {
            try {
                Reservoir.get("familyList", FamilyListType().type)
            } catch (e: Exception) {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    /**
     * 设置 我的家人
     */
    fun setFamilyList(familyList: List<Family>) {
        Reservoir.put("familyList", familyList)
    }

    /**
     * 设置 身份认证
     */
    fun setFaceResult(result: WbFaceVerifyResult) {
        // Stored under the plain key result, which deleteUserCache leaves in place.
        Reservoir.put("result", result)
    }

    /**
     * 获取 身份认证
     */
    fun getFaceResult(): WbFaceVerifyResult {
        // Returns a new WbFaceVerifyResult when nothing was saved, and read errors are not caught.
        return if (Reservoir.contains("result")) {
            Reservoir.get("result", WbFaceVerifyResult::class.java)
        } else {
            WbFaceVerifyResult()
        }
    }

    /**
     * 设置 已经绑定的手机号的生物信息
     */
    fun setBiometricSettingMap(biometricSetting: BiometricSetting) {
        val biometricSettingMap = getBiometricSettingMap()
        // Entries are keyed by biometricPhone, so saving a phone that is already in the map
        // replaces its setting. A map holding phones A and B plus a new setting for B still has
        // two entries, while one for C makes three.
        biometricSettingMap[biometricSetting.biometricPhone] = biometricSetting
        Reservoir.put("biometricSettingMap", biometricSettingMap)
    }

    /**
     * 获取 已经绑定的手机号
     */
    private fun getBiometricSettingMap(): MutableMap<String, BiometricSetting> {
        return if (Reservoir.contains("biometricSettingMap")) {
            try {
                // If the stored map can't be read, the empty map returned here is what
                // setBiometricSettingMap extends and writes back. That replaces every earlier
                // entry with just the new one.
                return Reservoir.get("biometricSettingMap", BiometricSettingMapType().type)
            } catch (e: Exception) {
                return mutableMapOf<String, BiometricSetting>()
            }
        } else {
            return mutableMapOf<String, BiometricSetting>()
        }
    }

    /**
     * 获取 手机上一次登录 物理机的 MAC
     */
    fun getBleDeviceMac(): String {
        // An empty string means no device MAC was stored, and deleteUserCache keeps this key.
        return if (Reservoir.contains("bleDeviceMac")) {
            Reservoir.get("bleDeviceMac", String::class.java)
        } else {
            ""
        }
    }

    /**
     * 设置 手机上一次登录 物理机的 MAC
     */
    fun setBleDeviceMac(bleDeviceMac: String) {
        Reservoir.put("bleDeviceMac", bleDeviceMac)
    }

    /**
     * 获取 根据 手机号 生物密钥信息
     * 如果有 返回这个手机号的 之前绑定的手机和物理号
     * 如果没有 返回一个空的
     */
    fun getBiometricSettingMapByPhone(biometricPhone: String): BiometricSetting {
        val biometricSettingMap = getBiometricSettingMap()
        // Both an empty map and an unknown phone yield a new BiometricSetting, so callers always
        // get a non-null value. For example, looking up phone B in a map holding only A returns
        // the default.
        if (biometricSettingMap.isEmpty()) {
            return BiometricSetting()
        }
        val biometricSetting = biometricSettingMap[biometricPhone]
        return biometricSetting ?: BiometricSetting()
    }

    /**
     * 申请待办
     */
    fun getApplyTodoHouseList(): List<House> {
        // A missing key or a read exception gives an empty list, and deleteUserCache clears this
        // key.
        return if (Reservoir.contains("applyTodoHouseList")) {
            try {
                Reservoir.get("applyTodoHouseList", ApplyTodoHouseListType().type)
            } catch (e: Exception) {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    /**
     * 申请待办
     */
    fun setApplyTodoHouseList(applyTodoHouseList: List<House>) {
        Reservoir.put("applyTodoHouseList", applyTodoHouseList)
    }

    /**
     * 申请历史列表
     */
    fun getApplyHistoryHouseList(): List<House> {
        return if (Reservoir.contains("applyHistoryHouseList")) {
            try {
                // Uses its own TypeToken subclass, though its shape, List<House>, is the same as
                // the to-do and house lists.
                Reservoir.get("applyHistoryHouseList", ApplyHistoryHouseListType().type)
            } catch (e: Exception) {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }
    }

    /**
     * 申请历史列表
     */
    fun setApplyHistoryHouseList(applyHistoryHouseList: List<House>) {
        Reservoir.put("applyHistoryHouseList", applyHistoryHouseList)
    }

}
