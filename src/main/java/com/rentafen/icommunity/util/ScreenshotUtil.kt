package com.rentafen.icommunity.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.view.View
import java.io.File

/**
 * Saves what a view shows as a JPEG in the app's picture folder and shows it to the gallery
 */
object ScreenshotUtil {

    fun captureView(activity: Activity, view: View): File {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = FileUtil.getFile(FileUtil.createFileName())
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        MediaScannerConnection.scanFile(activity, arrayOf(file.path), null, null)
        return file
    }
}
