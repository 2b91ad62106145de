/*
 * Runs one launch of the app under Robolectric with native graphics. The test points the app at a
 * backend URL and builds the launcher activity from the package manager's launch intent. It runs
 * the main looper for two simulated seconds, then dumps the visible texts and a PNG of the
 * activity's decor view. The same is done for the latest dialog if one is still showing.
 */
package com.rentafen.icommunity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part of starting the app here (Robolectric stands in for the device): starts the backend stand-in unless
 * `icommunity.baseUrl` is given, opens the manifest's launcher activity, prints the texts on screen and writes a
 * screenshot to target/screens/. Not part of the default test run: `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        // The local backend starts only when the property is unset, and the URL it returns becomes
        // the property's value.
        if (System.getProperty("icommunity.baseUrl") == null) System.setProperty("icommunity.baseUrl", BackendServer.start())
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // idleFor moves the paused main looper's clock forward two seconds and runs the posted and
        // delayed messages that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("== ${type.simpleName}")
        printTexts(activity.window.decorView)
        screenshot(activity.window.decorView, "launcher")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog ${it.javaClass.simpleName}")
            printTexts(it.window!!.decorView)
            screenshot(it.window!!.decorView, "launcher-dialog")
        }
    }

    private fun printTexts(view: View) {
        // Views that are not VISIBLE are skipped with their whole subtree, and blank TextViews
        // print nothing.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun screenshot(root: View, name: String) {
        val w = 720
        val h = 1280
        // Forces a 720 by 1280 layout on the root before drawing, so every PNG has that size,
        // whatever size the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The white fill comes first, so areas the views leave transparent come out white in the
        // PNG.
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/$name.png")
        // mkdirs creates target/screens on first use; the path is relative to the working
        // directory of the test run.
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.path}")
    }
}
