package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import com.rentafen.icommunity.util.FileUtil
import java.io.File

/**
 * Takes a photo ("type" 1000) or picks one from the album (1001) into the picture file named by
 * "fileName", lets the user crop it when "enableCrop" is set, and returns result code 1011 with the
 * file's name ("filename") and path ("url"). Nothing is returned when the user backs out.
 */
open class PhotoManageActivity : BaseActivity() {

    private lateinit var file: File
    private var enableCrop = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera and crop screens are handed file:// uris
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        file = FileUtil.getFile(intent.getStringExtra("fileName") ?: FileUtil.createFileName())
        enableCrop = intent.getBooleanExtra("enableCrop", false)
        if (savedInstanceState != null) return
        if (intent.getIntExtra("type", 1000) == 1000) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)), 1000)
        } else {
            startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), 1001)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return finish()
        if (requestCode == 1001) {
            val input = contentResolver.openInputStream(data?.data ?: return finish()) ?: return finish()
            input.use { file.outputStream().use { out -> it.copyTo(out) } }
        }
        if (enableCrop && requestCode != 1002) {
            val uri = Uri.fromFile(file)
            startActivityForResult(Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/*")
                .putExtra("crop", "true").putExtra("aspectX", 1).putExtra("aspectY", 1)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri), 1002)
            return
        }
        setResult(1011, Intent().putExtra("filename", file.name).putExtra("url", file.path))
        finish()
    }
}
