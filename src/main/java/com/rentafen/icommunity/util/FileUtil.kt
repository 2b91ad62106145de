package com.rentafen.icommunity.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's picture files (in the "icommunity" folder of the external storage), gallery paths
 * and the installation of a downloaded update
 */
object FileUtil {

    fun getFile(name: String?): File {
        val dir = File(Environment.getExternalStorageDirectory(), "icommunity")
        dir.mkdirs()
        return File(dir, name ?: "")
    }

    fun createFileName() = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(Date()) + ".jpg"

    /**
     * File path of a picture picked from the gallery ("" when there is none)
     */
    fun getUrlFromUri(context: Context, uri: Uri?): String {
        uri ?: return ""
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0) ?: ""
            }
        }
        return uri.path ?: ""
    }

    /**
     * Opens the system installer for the apk (shared through the app's FileProvider)
     */
    fun install(context: Context, apkPath: String) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(apkPath))
        context.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
