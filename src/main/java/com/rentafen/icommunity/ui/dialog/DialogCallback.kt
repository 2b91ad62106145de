/*
 * A one-method interface whose onCallback takes no arguments and returns nothing.
 */
package com.rentafen.icommunity.ui.dialog

interface DialogCallback {
    fun onCallback()
}
