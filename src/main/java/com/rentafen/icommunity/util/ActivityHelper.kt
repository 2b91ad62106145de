package com.rentafen.icommunity.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Keeps the stack of open activities (filled once init is called from the Application), and
 * helpers the screens share for their pictures
 */
object ActivityHelper {

    private val activityStack = mutableListOf<Activity>()

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activityStack.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activityStack.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * Finishes every open activity except this one and the one waiting for its result
     */
    fun clearActivityStack(activity: Activity) {
        activityStack.filter { it !== activity && it.componentName != activity.callingActivity }
            .forEach { it.finish() }
    }

    /**
     * Rewrites the picture file behind the uri as a JPEG of quality 80
     */
    fun compressAndSave(activity: Activity, uri: Uri) {
        val path = uri.path ?: return
        val bitmap = BitmapFactory.decodeFile(path) ?: return
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }

    /**
     * Downloads a picture on a worker thread; the callback runs there, and only on success
     */
    fun download(context: Context, url: String, callback: (Bitmap) -> Unit) {
        thread { fetch(url)?.let(callback) }
    }

    /**
     * Downloads a picture and hands it (null on failure) to the callback on the main thread
     */
    fun loadBitmap(activity: Activity, url: String, callback: BitmapLoadCallback) {
        thread {
            val bitmap = fetch(url)
            activity.runOnUiThread { callback.onBitmapLoaded(bitmap) }
        }
    }

    private fun fetch(url: String): Bitmap? = try {
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        null
    }

    interface BitmapLoadCallback {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }
}
