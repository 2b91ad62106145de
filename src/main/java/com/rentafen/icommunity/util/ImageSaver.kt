/*
 * Both entry points hand an opener to save, which copies the stream into the file, asks the media
 * scanner to index it and posts a toast on the main thread.
 */
package com.rentafen.icommunity.util

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Handler
import android.os.Looper
import com.rentafen.icommunity.R
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

/**
 * Saves a picture as <fileName>.jpg in the app's picture folder, shows it to the gallery and
 * tells the user whether it worked
 */
object ImageSaver {

    fun saveImageFromUrl(url: String, fileName: String, context: Context) {
        // URL reads go to a worker thread; saveLocalImage runs on the caller's thread.
        thread { save({ URL(url).openStream() }, fileName, context) }
    }

    fun saveLocalImage(path: String, fileName: String, context: Context) {
        save({ File(path).inputStream() }, fileName, context)
    }

    /**
     * The stream is opened inside the try, so a failed open counts as a failed save; an existing
     * file of the same name is overwritten.
     */
    private fun save(open: () -> InputStream, fileName: String, context: Context) {
        val file = FileUtil.getFile("$fileName.jpg")
        val saved = try {
            open().use { input -> file.outputStream().use { input.copyTo(it) } }
            MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
            true
        } catch (e: IOException) {
            false
        }
        // Posted because save may be running on a worker thread.
        Handler(Looper.getMainLooper()).post {
            ToastUtil.show(context, if (saved) R.string.hint_pic_saved else R.string.hint_pic_save_failed)
        }
    }
}
