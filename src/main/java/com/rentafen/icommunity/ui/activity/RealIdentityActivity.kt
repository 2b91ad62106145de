/*
 * Checks the two fields, asks for the camera permission through EasyPermissions and opens
 * RealIdentityCameraActivity. The captured face comes back as an EventBus event, so the activity
 * is registered for its whole life. On that event it uploads the ID number, the name and the
 * Base64 face. On code "1" it marks the person info as authenticated, stores it both in memory and
 * in ReservoirHelper, and moves on to the success screen.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.eventbus.MessageEvent
import com.rentafen.icommunity.biz.response.FaceCompressResult
import com.rentafen.icommunity.biz.response.FaceUrl
import com.rentafen.icommunity.biz.server.PersonalServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.android.synthetic.main.activity_real_identity.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * 实名认证：填写姓名和身份证号，再由 RealIdentityCameraActivity 拍摄人脸（事件 1031）后提交
 */
class RealIdentityActivity : BaseActivity() {

    private val personalServer by lazy { PersonalServer() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real_identity)
        setStatusBarLightMode(this)
        // Registered before the camera can open so the face event is caught; EventBus requires the
        // public @Subscribe method below.
        EventBus.getDefault().register(this)
        tool_bar.title = ""
        tv_title.setText(R.string.real_identity)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
        tv_confirm.setOnClickListener {
            when {
                // Checked after trimming, the name first, so an empty form shows only the name
                // hint.
                et_name.text.toString().trim() == "" -> ToastUtil.show(this, R.string.hint_pls_enter_info)
                et_identity_card.text.toString().trim() == "" -> ToastUtil.show(this, R.string.hint_pls_enter_true_id)
                else -> requestCameraPermission()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered only here, so the activity still receives the event while it is stopped
        // behind the camera screen.
        EventBus.getDefault().unregister(this)
        // Closes a wait dialog still open if the activity ends during the upload.
        DialogUtil.dismiss()
    }

    /**
     * EasyPermissions calls this method again once request 1000 is granted, so the camera opens
     * without a second tap.
     */
    @AfterPermissionGranted(1000)
    private fun requestCameraPermission() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            startActivity(Intent(this, RealIdentityCameraActivity::class.java))
        } else {
            EasyPermissions.requestPermissions(this,
                resources.getString(R.string.hint_take_photo_require_permission), 1000, Manifest.permission.CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result is what lets the @AfterPermissionGranted rerun happen.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    @Subscribe
    fun onFaceResult(event: MessageEvent<Any>) {
        // Every MessageEvent reaches this subscriber; only tag 1031 is handled.
        if (event.tag != ResultCodes.EVENT_1031) return
        // For this tag the body is taken to be a FaceCompressResult; any other type throws
        // ClassCastException.
        val result = event.body as FaceCompressResult
        val name = et_name.text.toString().trim()
        // The fields are read again when the face arrives, so edits made before the photo count;
        // the ID is upper-cased, e.g. a trailing x becomes X.
        val idNo = et_identity_card.text.toString().trim().toUpperCase()
        DialogUtil.showById(this, R.string.hint_wait)
        personalServer.sendUpdateUserInfoImgRequest(idNo, name, BitmapUtil.toBase64(result.compressBitmap),
            object : PersonalServer.OnUpdateUserInfoImgListener {
                override fun response(code: String, message: String, faceUrl: FaceUrl) {
                    Handler(Looper.getMainLooper()).post {
                        DialogUtil.dismiss()
                        // Only code "1" counts as success; any other code shows the server's
                        // message and leaves the form open for another try.
                        if (code == "1") {
                            // Falls back to the stored copy when the in-memory info is null; both
                            // copies are then updated so they agree.
                            val personInfo = CommunityApplication.getInstance().personInfo ?: ReservoirHelper.getPersonInfo()
                            personInfo.isAuthentication = 1
                            personInfo.realName = name
                            CommunityApplication.getInstance().personInfo = personInfo
                            ReservoirHelper.setPersonInfo(personInfo)
                            startActivity(Intent(this@RealIdentityActivity, RealIdentitySuccessActivity::class.java))
                            // Finishing removes the form, so going back from the success screen
                            // skips it.
                            finish()
                        } else {
                            ToastUtil.show(this@RealIdentityActivity, message)
                        }
                    }
                }
            })
    }
}
