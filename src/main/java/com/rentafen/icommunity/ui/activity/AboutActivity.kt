/*
 * Shows the app's about screen: the installed version name, rows that open the privacy policy and
 * user agreement in WebViewActivity, and a version-update row. onCreate starts checkVersion, whose
 * server callback stores the result in mVersion on the main thread and hides the update red point
 * when the server version equals the installed one. The update row's click handler reads mVersion
 * only after it is initialized; otherwise it shows a network error and requests the version again.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Version
import com.rentafen.icommunity.biz.server.CommunityServer
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.ui.dialog.UpdateDialog
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.VersionInfo

class AboutActivity : BaseActivity() {
    private val TAG = "AboutActivity"
    /**
     * Set only by a successful checkVersion response, so it stays uninitialized until the callback
     * runs, or for good if the request reports failure.
     */
    private lateinit var mVersion: Version
    private val communityServer by lazy { CommunityServer()}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setStatusBarLightMode(this)
        communityServer.initContext(this)
        checkVersion()
        initToolBar()
        initView()
        initListener()
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.ll_version_update).setOnClickListener {
            // Covers both a pending and a failed request: the user sees a network error and a new
            // request is sent.
            if (::mVersion.isInitialized) {
                // Plain string equality, so any server version name that differs from the
                // installed one, such as "1.2.0" against "1.2.1", opens the update dialog.
                if (mVersion.versionNo == VersionInfo.getVersionName(this)) {
                    ToastUtil.show(this, R.string.hint_is_new_version)
                } else {
                    UpdateDialog(this, mVersion).showUpdateDialog()
                }
            } else {
                ToastUtil.show(this, R.string.hint_network_error)
                checkVersion()
            }
        }
        // 隐私政策
        findViewById<LinearLayout>(R.id.ll_privacy_policy).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", resources.getString(R.string.privacy_policy))
            intent.putExtra("url", ApiUrls.privacyPolicyUrl)
            startActivity(intent)
        }
        //用户协议
        findViewById<LinearLayout>(R.id.ll_user_agreement).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", resources.getString(R.string.user_agreement))
            intent.putExtra("url", ApiUrls.userAgreementUrl)
            startActivity(intent)
        }
    }

    private fun initToolBar() {
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.about)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener {
            finish()
        }
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    private fun initView() {
        //版本号
        findViewById<TextView>(R.id.tv_now_version).text = "V" + VersionInfo.getVersionName(this)
    }

    private fun checkVersion() {
        /*获取版本更新信息*/
        communityServer.sendGetVersionRequest("0",
            object : CommunityServer.OnGetVersionListener {
                /*服务器响应数据*/
                override fun response(code: String, message: String, bean: Version) {
                    /*切换UI线程更新界面*/
                    Handler(Looper.getMainLooper()).post {
                        // Codes "0" and the literal string "null" are treated as failures and only
                        // show the server message; any other code keeps the bean.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(this@AboutActivity, message)
                        } else {
                            mVersion = bean
                            //判断是否有新版本
                            if (mVersion.versionNo == VersionInfo.getVersionName(this@AboutActivity)) {
                                // Nothing in this class shows the point again; it is only hidden
                                // when the two version names match.
                                findViewById<View>(R.id.view_update_red_point).visibility = View.GONE
                            }
                        }
                    }
                }
            })
    }
}
