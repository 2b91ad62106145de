/*
 * One instance tracks one enqueued download: download clears the target file, enqueues the request
 * and posts a runnable that queries the row by id and reschedules itself on the main handler. The
 * listener is read at each tick, so it can be set after download starts.
 */
package com.rentafen.icommunity.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Downloads a file with the system DownloadManager and reports its state (a DownloadManager
 * STATUS_ value) and percentage to the listener on the main thread every half second until it
 * has succeeded or failed
 */
class DownloadUtil {

    private var listener: ProgressListener? = null

    private val handler = Handler(Looper.getMainLooper())

    fun setProgressListener(listener: ProgressListener) {
        this.listener = listener
    }

    fun download(context: Context, url: String, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.delete()
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = manager.enqueue(DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(file)))
        handler.post(object : Runnable {
            override fun run() {
                // Starts as failed, so a row that is gone ends the polling as a failure.
                var state = DownloadManager.STATUS_FAILED
                var percent = 0
                manager.query(DownloadManager.Query().setFilterById(id))?.use {
                    if (it.moveToFirst()) {
                        state = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val done = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        // Total size is not above 0 while it is unknown, leaving 0; e.g. 512 of
                        // 2048 bytes gives 25. The product stays Long until the division.
                        if (total > 0) percent = (done * 100 / total).toInt()
                    }
                }
                listener?.onProgress(state, percent)
                // Pending, running and paused states poll again after 500 ms.
                if (state != DownloadManager.STATUS_SUCCESSFUL && state != DownloadManager.STATUS_FAILED) {
                    handler.postDelayed(this, 500)
                }
            }
        })
    }

    interface ProgressListener {
        fun onProgress(state: Int, percent: Int)
    }
}
