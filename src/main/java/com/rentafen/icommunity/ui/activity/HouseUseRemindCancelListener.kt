/*
 * Dismisses the AlertDialog it was given on any click; MyHouseAddActivity attaches it to the
 * cancel view of its usage explanation dialog.
 */
package com.rentafen.icommunity.ui.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

class HouseUseRemindCancelListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
