/*
 * A shared function object whose every call builds a new HouseServer; its private constructor
 * leaves the companion instance as the only one.
 */
package com.rentafen.icommunity.ui.fragment

import com.rentafen.icommunity.biz.server.HouseServer

/**
 * Creates the HouseServer instance used by ApplyTodoFragment.
 */
internal class HouseServerFactory private constructor() : () -> HouseServer {

    override fun invoke(): HouseServer {
        return HouseServer()
    }

    companion object {
        val instance = HouseServerFactory()
    }
}
