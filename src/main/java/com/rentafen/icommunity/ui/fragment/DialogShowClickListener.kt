/*
 * Opens the given VehicleTypeDialog whenever the view it is attached to is clicked.
 */
package com.rentafen.icommunity.ui.fragment

import android.view.View
import android.view.View.OnClickListener

import com.rentafen.icommunity.ui.dialog.VehicleTypeDialog

class DialogShowClickListener(private val dialog: VehicleTypeDialog) : OnClickListener {
    override fun onClick(view: View?) {
        dialog.show()
    }
}
