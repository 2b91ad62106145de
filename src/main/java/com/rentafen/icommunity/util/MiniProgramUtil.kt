/*
 * Launches the gate page of one of two WeChat mini programs, passing a mobile number, signed data
 * and a business type in the page path. Each call builds its own API handle from the context and
 * app id, fills a WXLaunchMiniProgram request and sends it, with no state kept between calls.
 */
package com.rentafen.icommunity.util

import android.content.Context

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object MiniProgramUtil {

    private var APP_ID = "YOUR_WECHAT_APP_ID"

    const val BIZ_TYPE_LEASE_MANAGE = "1"
    const val BIZ_TYPE_LOCK_APPLICATION = "2"
    const val BIZ_TYPE_LEASE_HOUSE_MANAGE = "3"
    const val BIZ_TYPE_LOCK_REPAIR = "4"
    const val TYPE_5 = "5"

    /** 跳转小程序 gate 页 */
    fun launchGatePrimary(context: Context, mobileNo: String, signData: String, bizType: String) {
        val api = WXAPIFactory.createWXAPI(context, APP_ID)
        val req = WXLaunchMiniProgram.Req()
        req.userName = "YOUR_MINI_PROGRAM_ID_1"
        // Values go in as given, so mobileNo=A, signData=B, bizType=1 yield
        // pages/Home/gate/gate?mobileNo=A&signData=B&bizType=1.
        req.path = "pages/Home/gate/gate?mobileNo=$mobileNo&signData=$signData&bizType=$bizType"
        req.miniprogramType = 2
        api.sendReq(req)
    }

    /** 跳转另一个小程序的 gate 页 */
    fun launchGateSecondary(context: Context, mobileNo: String, signData: String, bizType: String) {
        val api = WXAPIFactory.createWXAPI(context, APP_ID)
        val req = WXLaunchMiniProgram.Req()
        // Differs from launchGatePrimary only in the target mini program id.
        req.userName = "YOUR_MINI_PROGRAM_ID_2"
        req.path = "pages/Home/gate/gate?mobileNo=$mobileNo&signData=$signData&bizType=$bizType"
        req.miniprogramType = 2
        api.sendReq(req)
    }

}
