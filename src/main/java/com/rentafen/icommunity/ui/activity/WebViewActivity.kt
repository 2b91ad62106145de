/*
 * Shows a web page, taken from the launching Intent's "url" extra, in a WebView under a toolbar
 * that holds the page title and an optional share button. onCreate builds the toolbar and then
 * calls initView, which reads the extras and hands the URL to initWebView. initWebView starts the
 * load and installs a client that switches the title between a loading text and the page title and
 * decides which links may load. share() builds its share card from the url, title and content
 * fields, so it relies on initToolBar and initView having filled them. The back key steps through
 * WebView history before it closes the activity.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient

import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.util.FileChooserClient
import com.rentafen.icommunity.util.ToastUtil
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.shareboard.ShareBoardConfig

import java.net.URISyntaxException

import kotlinx.android.synthetic.main.activity_webview.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * @desc 网页界面
 */
class WebViewActivity : BaseActivity() {

    /**
     * isShare only decides whether the share button is visible, while isFromNoticeShare changes
     * both the loaded URL and the share title and description.
     */
    private var isShare: Boolean = false
    private var isFromNoticeShare: Boolean = false

    private val TAG = "WebViewActivity"
    private var url: String = ""
    private var title: String = ""
    private var content: String = ""
    /**
     * Reports the outcome of a share started in share(). onStart shows nothing, and onError shows
     * the throwable's message, which may be null.
     */
    private val shareListener = object : UMShareListener {
        override fun onStart(share_media: SHARE_MEDIA?) {
        }

        override fun onResult(share_media: SHARE_MEDIA?) {
            ToastUtil.show(this@WebViewActivity, R.string.hint_share_success)
        }

        override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {
            ToastUtil.show(this@WebViewActivity, throwable?.message)
        }

        override fun onCancel(share_media: SHARE_MEDIA?) {
            ToastUtil.show(this@WebViewActivity, R.string.hint_share_dismiss)
        }

    }

    private fun initToolBar() {
        tool_bar.title = ""
        // The extra is kept in the field for share(). tv_title is later overwritten by the
        // page-started and page-finished callbacks.
        title = intent.getStringExtra("title") ?: ""
        tv_title.text = title
        fl_back.setOnClickListener { finish() }
        fl_more.setOnClickListener { share() }
        setSupportActionBar(tool_bar)
    }

    private fun initView() {
        isShare = intent.getBooleanExtra("isShare", false)
        isFromNoticeShare = intent.getBooleanExtra("isFromNoticeShare", false)
        // A missing extra becomes an empty string, so initWebView never receives null.
        url = intent.getStringExtra("url") ?: ""
        content = intent.getStringExtra("content") ?: ""
        if (isShare) {
            fl_more.visibility = View.VISIBLE
        }
        if (isFromNoticeShare) {
            initWebView(url + "&isNative=true")
        } else {
            initWebView(url)
        }
    }

    private fun initListener() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setStatusBarLightMode(this)
        initToolBar()
        initView()
        initListener()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passing this lets EasyPermissions call the method annotated with request code 1002 again
        // once that request is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results from the app the share SDK launched, so that shareListener gets its
        // callback.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(targetUrl: String) {
        webview.loadUrl(targetUrl)
        val settings = webview.settings
        settings.javaScriptEnabled = true
        settings.loadsImagesAutomatically = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        webview.webChromeClient = FileChooserClient(FileChooserHandler())
        webview.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Replaces the loading text with the document title. A null view or title leaves
                // the text empty.
                tv_title.text = view?.title
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                tv_title.setText(R.string.loading)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // 证书校验失败时不继续加载
                handler.cancel()
            }

            // Returning true stops the WebView from loading the URL, and returning false lets it
            // load normally.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    // Handle intent for apps
                    if (url.startsWith("intent://")) {
                        try {
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            val resolves = packageManager.queryIntentActivities(intent, 0)
                            // When no activity matches, the URL is still consumed by the return
                            // below and nothing opens. A URISyntaxException instead falls through
                            // to the http check, which also returns true.
                            if (resolves.size > 0) {
                                startActivity(intent)
                            }
                            return true
                        } catch (e: URISyntaxException) {
                            e.printStackTrace()
                        }

                    }
                    // Any other scheme that does not start with "http", such as "tel:", is
                    // blocked. "https" passes because it starts with "http".
                    if (!url.startsWith("http")) {
                        return true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return false
            }
        }
    }

    private fun share() {
        val config = ShareBoardConfig()
        config.setTitleText(resources.getString(R.string.hint_share_to_friend))
        config.setShareboardBackgroundColor(resources.getColor(R.color.normal_bg_color))
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR)
        val shareTitle: String
        val description: String
        if (isFromNoticeShare) {
            // The current house's community name goes in front of the title. If currentHouse is
            // null, the string template inserts the text "null".
            shareTitle = "\u3010${CommunityApplication.getInstance().currentHouse?.communityName}\u3011$title"
            description = content
        } else {
            shareTitle = title
            description = "天青色等烟雨而我在等你"
        }
        // The shared link is the url field without the isNative suffix that initView adds for
        // notices.
        val web = UMWeb(url)
        web.title = shareTitle
        web.setThumb(UMImage(this, R.mipmap.logo_square))
        web.description = description
        // Opens a board with four targets. The chosen platform's result arrives through
        // onActivityResult and shareListener.
        ShareAction(this)
                .setCallback(shareListener)
                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .open(config)
    }

    /**
     * The annotation ties this method to request code 1002, so it runs again and shares after the
     * user grants both permissions.
     */
    @AfterPermissionGranted(1002)
    private fun requestReadWritePermissionAndShare() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            share()
        } else {
            EasyPermissions.requestPermissions(this, "分享到QQ需要使用读写权限", 1002, *perms)
        }
    }

    class FileChooserHandler : FileChooserClient.FileChooserCallback {
        override fun requestFileChooser(callback: ValueCallback<Array<Uri>>?) {
        }

        override fun requestFileChooserWithType(callback: ValueCallback<Uri>?, acceptType: String?) {
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first walks WebView history, and only when there is nothing to go back to does the
        // default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            webview.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
