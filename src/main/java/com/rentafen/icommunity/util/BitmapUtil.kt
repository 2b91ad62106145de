package com.rentafen.icommunity.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Scaling, rotating and compressing pictures, and JPEG Base64 text for uploads
 */
object BitmapUtil {

    fun toBase64(bitmap: Bitmap): String = Base64.encodeToString(toJpeg(bitmap, 100), Base64.NO_WRAP)

    /**
     * Width and height divided by the given factor
     */
    fun scaleBitmap(bitmap: Bitmap, factor: Int): Bitmap = Bitmap.createScaledBitmap(
        bitmap, (bitmap.width / factor).coerceAtLeast(1), (bitmap.height / factor).coerceAtLeast(1), true)

    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)

    /**
     * Lowers the JPEG quality step by step until the picture takes at most the given KB
     */
    fun compressToSize(bitmap: Bitmap, sizeKb: Int): Bitmap {
        var quality = 100
        var bytes = toJpeg(bitmap, quality)
        while (bytes.size > sizeKb * 1024 && quality > 10) {
            quality -= 10
            bytes = toJpeg(bitmap, quality)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun toJpeg(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
}
