/*
 * Supplies a new, empty ArrayList of RentHouse on each invocation.
 */
package com.rentafen.icommunity.ui.activity

import com.rentafen.icommunity.biz.response.RentHouse

private object HouseListInit : Function0<ArrayList<RentHouse>> {
    override fun invoke(): ArrayList<RentHouse> = ArrayList()
}
