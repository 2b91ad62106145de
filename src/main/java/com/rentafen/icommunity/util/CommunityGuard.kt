package com.rentafen.icommunity.util

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.activity.MyHouseAddActivity
import com.rentafen.icommunity.ui.activity.RealIdentityActivity
import com.rentafen.icommunity.ui.dialog.DialogCallback

/**
 * Prompts shown when a job needs what the user lacks (an authenticated identity, a bound
 * house), and the confirm dialog before a change
 */
object CommunityGuard {

    fun showAuthHint(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.hint_unauthenticated)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.go_verify) { _, _ ->
                activity.startActivity(Intent(activity, RealIdentityActivity::class.java))
            }
            .show()
    }

    /**
     * Offers to open the house binding form
     */
    fun showBindHint(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.hint_no_house_bound)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.go_bind) { _, _ ->
                activity.startActivity(Intent(activity, MyHouseAddActivity::class.java))
            }
            .show()
    }

    /**
     * Theme of the confirm dialog
     */
    fun getConfirmType() = R.style.ThemeOverlay_AppCompat_Dialog_Alert

    /**
     * Title, message and cancel/confirm buttons; confirm calls the callback
     */
    fun showConfirmDialog(activity: Activity, type: Int, title: String, message: CharSequence, callback: DialogCallback) {
        AlertDialog.Builder(activity, type)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ -> callback.onCallback() }
            .show()
    }
}
