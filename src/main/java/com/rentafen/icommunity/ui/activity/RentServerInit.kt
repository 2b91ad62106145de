/*
 * Creates and returns a new RentServer on each invocation.
 */
package com.rentafen.icommunity.ui.activity

import com.rentafen.icommunity.biz.server.RentServer

private object RentServerInit : Function0<RentServer> {
    override fun invoke(): RentServer = RentServer()
}
