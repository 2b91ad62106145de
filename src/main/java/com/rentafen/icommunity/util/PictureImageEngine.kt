package com.rentafen.icommunity.util

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView
import java.io.File
import java.io.IOException

/**
 * The image loader PictureSelector needs for its grid, folder list and previews (it clears it after each pick, so every
 * chain sets it): the picture file or content uri decoded with BitmapFactory, scaled down to about the given size
 */
object PictureImageEngine : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView, 1080)

    override fun loadImage(context: Context, url: String, imageView: ImageView,
                           longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) =
        load(context, url, imageView, 1080)

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView, 200)

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView, 300)

    private fun load(context: Context, url: String, imageView: ImageView, size: Int) {
        val uri = if (url.contains("://")) Uri.parse(url) else Uri.fromFile(File(url))
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / size) }
            imageView.setImageBitmap(context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) })
        } catch (e: IOException) {
            imageView.setImageDrawable(null)
        }
    }
}
