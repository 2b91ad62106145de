/*
 * Shows a generated QR code image and saves a screenshot of the page when the save button is
 * tapped. If the storage permissions are already granted, saving captures fl_root at once.
 * Otherwise it asks for them with request code 1002, and EasyPermissions calls the same method
 * again once they are granted, which depends on onRequestPermissionsResult forwarding the result.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.os.Bundle
import android.view.View
import com.rentafen.icommunity.R
import com.rentafen.icommunity.util.QrCodeUtil
import com.rentafen.icommunity.util.ScreenshotUtil
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.android.synthetic.main.activity_share_qr_code.*
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * 分享二维码图片
 */
class ShareQRCodeActivity : BaseActivity() {
    private val TAG = "ShareQRCodeActivity"

    private fun buildQRCode() {
        val qrCodeBitmap = QrCodeUtil.createQrCode("这里有一个二维码可以扫一下看看", 480, 480)
        iv_qr_code.setImageBitmap(qrCodeBitmap)
    }

    private fun initListener() {
        fl_back.setOnClickListener {
            finish()
        }
        fl_save.setOnClickListener {
            requestReadAndWritePermission()
        }
    }

    /**
     * This code must equal the one passed to requestPermissions below, or the method is not run
     * again after the user grants access.
     */
    @AfterPermissionGranted(1002)
    private fun requestReadAndWritePermission() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            // The title bar is hidden only for the capture, so it is left out of the saved image,
            // and it is shown again right after.
            fl_title.visibility = View.INVISIBLE
            ScreenshotUtil.captureView(this, fl_root)
            fl_title.visibility = View.VISIBLE
            ToastUtil.show(this, R.string.hint_pic_saved)
        } else {
            EasyPermissions.requestPermissions(this, resources.getString(R.string.hint_pic_require_permission),
                    1002, *permissions)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_qr_code)
        buildQRCode()
        initListener()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
