/*
 * Ends the session and returns the user to the login screen. It blanks the token, deletes the
 * cached user data and unsets the current house, then starts LoginActivity as the root of a new
 * task with the status code attached.
 */
package com.rentafen.icommunity.util

import android.content.Context
import android.content.Intent

import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.LoginActivity

object SessionRedirectUtil {

    /**
     * 跳转到登录页（清除缓存 + 清理Activity栈）
     * @param context 上下文
     * @param status 状态码
     */
    fun redirectToLogin(context: Context, status: Int) {
        // 清除 Application 单例中的缓存数据
        CommunityApplication.getInstance().setToken("")
        ReservoirHelper.deleteUserCache()
        CommunityApplication.getInstance().setCurrentHouse(null)

        val intent = Intent(context, LoginActivity::class.java)
        // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK drops every
        // existing activity in the task, so Back cannot reach screens from the ended session.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("status", status)
        context.startActivity(intent)
    }
}
