package com.rentafen.icommunity.ui.activity

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens that can't be closed by swiping back (login, home, face camera)
 */
open class BaseNoSwipeBackActivity : AppCompatActivity() {

    /**
     * White status bar with dark icons, to go with the light title bars
     */
    fun setStatusBarLightMode(activity: Activity) {
        activity.window.statusBarColor = Color.WHITE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
