package com.rentafen.icommunity.util

/**
 * Hex text ("0A1b...") to bytes, two digits a byte
 */
object HexUtil {

    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
