/*
 * Shows an update prompt for a Version. On the update button, it downloads the new APK to external
 * storage and hands it to the installer. showUpdateDialog must run first, because it creates
 * mDialog, which startDownLoad checks and dismiss relies on. A tap on the update button goes
 * through the storage permission check and then to startDownLoad. The download's progress callback
 * rewrites the button text and closes the dialog on success or failure.
 */
package com.rentafen.icommunity.ui.dialog

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Version
import com.rentafen.icommunity.util.DownloadUtil
import com.rentafen.icommunity.util.FileUtil
import com.rentafen.icommunity.util.ToastUtil
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 *  功能描述：更新弹窗
 * */
class UpdateDialog(context: Context, version: Version) {

    private val mContext = context
    private val mVersion = version
    private lateinit var mDialog: AlertDialog

    private val mDialogView: View by lazy {
        LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null)
    }

    private val mDialogBuilder: AlertDialog.Builder by lazy {
        AlertDialog.Builder(mContext)
    }

    /**
     * EasyPermissions calls this method again for request code 1002 once the permissions are
     * granted. This happens only when this object is among the receivers handed to its
     * permission-result handling.
     */
    @AfterPermissionGranted(1002)
    private fun requestDownLoadPermission() {

        val perms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        if (EasyPermissions.hasPermissions(mContext, *perms)) {

            // 开始下载
            startDownLoad()
        } else {

            // The context must be an Activity here, or the cast throws ClassCastException.
            EasyPermissions.requestPermissions(
                mContext as Activity,
                mContext.resources.getString(R.string.hint_album_require_permission),
                1002, *perms
            )
        }
    }

    fun showUpdateDialog() {
        mDialogBuilder.setView(mDialogView)
        // An isUpgrade of "1" marks a forced update. The cancel view is hidden and the dialog
        // can't be cancelled with back.
        if (mVersion.isUpgrade == "1") {
            mDialogView.findViewById<View>(R.id.view_cancel).visibility = View.GONE
            mDialogBuilder.setCancelable(false)
        }
        mDialog = mDialogBuilder.show()
        mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Text and listeners are set on the lazily inflated view after show. For example,
        // versionNo 2.3 is shown as V2.3.
        mDialogView.findViewById<TextView>(R.id.tv_version).text = "V${mVersion.versionNo}"
        mDialogView.findViewById<TextView>(R.id.tv_update).setOnClickListener {
            requestDownLoadPermission()
        }
        mDialogView.findViewById<View>(R.id.view_cancel).setOnClickListener {
            mDialog.dismiss()
        }
    }

    fun startDownLoad() {
        // Returns without downloading if showUpdateDialog never ran, because the callbacks below
        // dismiss mDialog.
        if (!this::mDialog.isInitialized) {
            return
        }

        val downloadUtil = DownloadUtil()
        val apkPath =
            "${Environment.getExternalStorageDirectory().absolutePath}/icommunity/icommunity.apk"
        downloadUtil.download(
            mContext,
            mVersion.fileUrl,
            apkPath
        )

        downloadUtil.setProgressListener(object : DownloadUtil.ProgressListener {
            override fun onProgress(state: Int, percent: Int) {
                when (state) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        FileUtil.install(mContext, apkPath)
                        mDialog.dismiss()
                    }
                    DownloadManager.STATUS_FAILED -> {
                        ToastUtil.show(mContext, "下载失败，请重试")
                        mDialog.dismiss()
                    }
                    // Other states, such as pending or paused, leave the text unchanged. For
                    // example, percent 42 shows 已下载42%.
                    DownloadManager.STATUS_RUNNING -> {
                        mDialogView.findViewById<TextView>(R.id.tv_update).text =
                            "已下载" + percent + "%"
                    }
                }
            }
        })

        // Removing the click listener keeps further taps from starting a second download.
        mDialogView.findViewById<TextView>(R.id.tv_update).setOnClickListener(null)
        mDialogView.findViewById<TextView>(R.id.tv_update).text = "更新中..."
    }

    fun dismiss() {

        // Throws if called before showUpdateDialog, because mDialog is lateinit.
        if (mDialog.isShowing) {

            mDialog.dismiss()
        }
    }
}
