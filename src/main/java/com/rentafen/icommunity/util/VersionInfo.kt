/*
 * Reads the app's own version name from the package manager.
 */
package com.rentafen.icommunity.util

import android.content.Context
import android.util.Log

object VersionInfo {

	fun getVersionName(context: Context): String {

        var version = ""
        try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            // A null versionName or a failed lookup leaves the result empty, and failures are only
            // logged.
            version = packageInfo.versionName ?: ""
        } catch (e: Exception) {
            Log.e("VersionInfo", "Exception", e)
        }
        return version

    }

}
