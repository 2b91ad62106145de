/*
 * Turns text into a black-on-white QR bitmap. ZXing encodes the content as UTF-8 into a bit matrix
 * of the requested size, and each set module becomes a black ARGB pixel.
 */
package com.rentafen.icommunity.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeUtil {

    /**
     * Black on white QR code of the text (UTF-8)
     */
    fun createQrCode(content: String, width: Int, height: Int): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixels run row by row: index it reads column it % width and row it / width, so with
        // width 200, index 401 reads matrix[1, 2].
        val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
