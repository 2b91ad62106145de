package com.rentafen.icommunity

import android.os.Looper
import backend.BackendServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in once per JVM and points the app at it (before ApiUrls is first read). */
fun startBackend(): String =
    System.getProperty("icommunity.baseUrl") ?: BackendServer.start().also { System.setProperty("icommunity.baseUrl", it) }

/** OkHttp answers on its own threads and the app posts back to the main looper: idle it until [done], at most 10 s. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
