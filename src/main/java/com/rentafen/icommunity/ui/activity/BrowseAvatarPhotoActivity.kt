/*
 * Shows a user's avatar in a full-screen photo view and lets them replace it from the camera or
 * the album, or save it to the device. The starting image comes from the "url" extra. A long press
 * or the more button opens a dialog, and each of its three choices first goes through an
 * EasyPermissions check. A picture chosen through PhotoManageActivity comes back to
 * onActivityResult as a local file path. That file is shown, Base64-encoded and uploaded through
 * PersonalServer, and on success the new head image URL is cached, persisted and handed back to
 * the caller.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.PersonInfo
import com.rentafen.icommunity.biz.server.PersonalServer
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.dialog.ModifyPhotoDialog
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.FileUtil
import com.rentafen.icommunity.util.ImageSaver
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.android.synthetic.main.activity_browse_avatar_photo.*
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class BrowseAvatarPhotoActivity : BaseActivity() {

    private val TAG = ("BrowseAvatarPhotoActivity")
    private lateinit var url: String
    /**
     * Picks which ImageSaver method the save action uses; it stays true until a new photo has been
     * chosen and uploaded.
     */
    private var isWebDownLoad = true//true:网络下载 false:本地下载
    private val mPersonalServer by lazy {
        PersonalServer()
    }
    private lateinit var resultIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse_avatar_photo)
        // The same field is later replaced with a local path, so url and isWebDownLoad must always
        // change together.
        url = intent.getStringExtra("url")
        initView()
        initPhoto(url)
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding here is what lets EasyPermissions call the @AfterPermissionGranted methods
        // again once the user grants access.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, not the request code, so any returned result with code
        // 1011 starts the upload path.
        when (resultCode) {
            1011 -> {
                DialogUtil.dismiss()
                val cropUri = Uri.fromFile(FileUtil.getFile(data?.getStringExtra("filename")))
                // Only the view update is delayed by 500 ms; the encoding and upload below start
                // at once.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        photo_view.setPhotoUri(cropUri)
                    }
                }, 500)
                // Pointing url at the new local file makes a later save copy this file instead of
                // downloading the old remote image.
                url = cropUri.path
                isWebDownLoad = false//本地下载
                //发送到服务器并修改个人信息
                val headImageBase64 = BitmapUtil.toBase64(BitmapFactory.decodeFile(url))
                DialogUtil.showById(this, R.string.hint_wait)
                mPersonalServer.sendHeadImageRequest(headImageBase64, object : PersonalServer.OnSendHeadImageListener {
                    override fun response(code: String, message: String, personInfo: PersonInfo) {
                        // Posting to the main looper keeps the dialog, toast and setResult work on
                        // the UI thread, whatever thread delivers the response.
                        val handler = Handler(Looper.getMainLooper())
                        handler.post(object : Runnable {
                            override fun run() {
                                DialogUtil.dismiss()
                                // A code of "0", or the literal string "null", counts as failure,
                                // and the server message is shown as it is.
                                if (code == "0" || code == "null") {
                                    ToastUtil.show(this@BrowseAvatarPhotoActivity, message)
                                } else {
                                    // Updates the in-memory profile first and then persists that
                                    // same object, so both hold the new head image URL.
                                    CommunityApplication.getInstance().getPersonInfo()?.headImage = personInfo.headImage
                                    ReservoirHelper.setPersonInfo(
                                            CommunityApplication.getInstance().getPersonInfo()!!
                                    )
                                    resultIntent = Intent()
                                    resultIntent.putExtra("newurl", personInfo.headImage)
                                    // The caller receives result code 1020 with the server's URL
                                    // in "newurl"; on failure no result is set.
                                    setResult(1020, resultIntent)
                                    ToastUtil.show(this@BrowseAvatarPhotoActivity, R.string.hint_modify_head)
                                }
                            }
                        })
                    }
                })
            }
        }
    }

    private fun initListener() {
        fl_back.setOnClickListener {
            finish()
        }
        fl_more.setOnClickListener {
            showModifyPhotoDialog()
        }
        photo_view.setOnLongClickListener {
            showModifyPhotoDialog()
            // Returning false leaves the long click unconsumed.
            false
        }
    }

    private fun showModifyPhotoDialog() {
        val modifyPhotoDialog = object : ModifyPhotoDialog(this) {
            override fun onAlbumClick() {
                requestAlbumPermission()
            }

            override fun onTakePhotoClick() {
                requestTakePhotoPermission()
            }

            override fun onSaveClick() {
                requestReadAndWritePermission()
            }
        }
        modifyPhotoDialog.show()
    }

    private fun initView() {
        mPersonalServer.initContext(this)
    }

    private fun initPhoto(url: String) {
        photo_view.setPhotoUri(Uri.parse(url))
    }

    /**
     * 获取读写权限
     */
    @AfterPermissionGranted(1002)
    private fun requestReadAndWritePermission() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            if (isWebDownLoad) {
                // The current time in milliseconds becomes the file name, so repeated saves don't
                // reuse a name.
                ImageSaver.saveImageFromUrl(url, System.currentTimeMillis().toString(), this)
            } else {
                ImageSaver.saveLocalImage(url, System.currentTimeMillis().toString(), this)
            }
        } else {
            EasyPermissions.requestPermissions(this, resources.getString(R.string.hint_pic_require_permission), 1002, *perms)
        }
    }

    @AfterPermissionGranted(1000)
    private fun requestTakePhotoPermission() {
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            takePhoto()
        } else {
            EasyPermissions.requestPermissions(this, resources.getString(R.string.hint_take_photo_require_permission), 1000, *perms)
        }
    }

    private fun takePhoto() {
        val intent = Intent(this, PhotoManageActivity::class.java)
        intent.putExtra("type", 1000)
        intent.putExtra("fileName", FileUtil.createFileName())
        intent.putExtra("enableCrop", true)
        // Camera and album both use request code 1003 and differ only in the "type" extra (1000
        // for camera, 1001 for album).
        startActivityForResult(intent, 1003)
    }

    /**
     * Re-run after the permission request with code 1001 succeeds; camera and storage access are
     * both required before the album opens.
     */
    @AfterPermissionGranted(1001)
    private fun requestAlbumPermission() {
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            openAlbum()
        } else {
            EasyPermissions.requestPermissions(this, resources.getString(R.string.hint_album_require_permission), 1001, *perms)
        }
    }

    private fun openAlbum() {
        val intent = Intent(this, PhotoManageActivity::class.java)
        intent.putExtra("type", 1001)
        intent.putExtra("fileName", FileUtil.createFileName())
        intent.putExtra("enableCrop", true)
        startActivityForResult(intent, 1003)
    }
}
