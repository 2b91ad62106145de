/*
 * Shows a result screen titled with the real_identity string, where one button opens
 * MyHouseAddActivity and closes this screen and two controls simply close it. If the starting
 * intent carries a News under the "news" extra, onCreate ends by showing an advertisement dialog
 * with that item's image; its confirm area opens the item's content URL in WebViewActivity.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.News
import com.umeng.analytics.MobclickAgent
import android.os.Bundle

class RealIdentitySuccessActivity : BaseActivity() {
    private val tag = "RealIdentitySuccessActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco must be initialized before setContentView, because the inflated layouts can
        // contain a SimpleDraweeView, which needs Fresco set up first.
        Fresco.initialize(this)
        setContentView(R.layout.activity_real_identity_success)
        setStatusBarLightMode(this)
        initToolBar()
        initListener()
        showAdvDialog()
    }

    private fun initToolBar() {
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        toolBar.title = ""
        val titleTV = findViewById<TextView>(R.id.tv_title)
        titleTV.setText(R.string.real_identity)
        val backFL = findViewById<FrameLayout>(R.id.fl_back)
        backFL.setOnClickListener { finish() }
        setSupportActionBar(toolBar)
    }

    private fun showAdvDialog() {
        // Without a "news" extra no dialog is built, and the screen shows only its own content.
        if (intent.getSerializableExtra("news") == null) {
            return
        }
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_advertisement, null)
        builder.setView(view)
        val dialog = builder.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent) //这行要在builder.show()后，窗口背景设置为透明色
        // The extra is read again and cast to News; the check above guarantees it is present.
        val news = intent.getSerializableExtra("news") as News
        val fresco = view.findViewById<SimpleDraweeView>(R.id.iv_fresco)
        fresco.setImageURI(news.imgUrl)
        // Tapping the ad logs the nj_ad_check event to Umeng analytics and opens the content URL
        // with an empty title; the dialog is not dismissed here, so it stays open behind the web
        // page.
        view.findViewById<View>(R.id.view_ok).setOnClickListener {
            MobclickAgent.onEvent(this, "nj_ad_check")
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("title", "")
            intent.putExtra("url", news.contentUrl)
            startActivity(intent)
        }
        view.findViewById<View>(R.id.view_adv_cancel).setOnClickListener(DismissClickListener(dialog))
    }

    private fun initListener() {
        findViewById<TextView>(R.id.tv_goto_bound).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Finishing after starting MyHouseAddActivity takes this screen off the back
                // stack, so Back from there does not return here.
                val intent = Intent(this@RealIdentitySuccessActivity, MyHouseAddActivity::class.java)
                startActivity(intent)
                finish()
            }

        })
        findViewById<TextView>(R.id.btn_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Keeps a reference to the dialog it was built for, so the cancel view dismisses that exact
     * instance.
     */
    private class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }

    }
}
