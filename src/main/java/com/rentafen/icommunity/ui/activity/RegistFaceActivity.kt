/*
 * Shows a registration step with a toolbar titled 注册 and a back text that finishes the activity.
 * Tapping the next button sends a request through NormalWebServer to ApiUrls.weatherUrl with the
 * argument "Hello". It then shows a toast saying registration succeeded and the login page comes
 * next.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.server.LoginServer
import com.rentafen.icommunity.biz.server.NormalWebServer
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.util.ToastUtil

class RegistFaceActivity : BaseActivity() {
    private val tag = "RegistFaceActivity"
    private val loginServer by lazy { LoginServer() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco is initialized before setContentView so that any Fresco views in the layout can
        // be inflated.
        Fresco.initialize(this)
        setContentView(R.layout.activity_regist_face)
        initToolBar()
        initListener()
    }

    private fun initListener() {
        val nextBtn = findViewById<Button>(R.id.btn_next)
        nextBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The request takes a callback that receives the response body as a String once
                // NormalWebServer delivers it.
                NormalWebServer().normalRequest(ApiUrls.weatherUrl, "Hello", object : NormalWebServer.NormalListener<String> {
                    override fun response(body: String) {
                        val logTag = tag
                        val message = "-->> 返回数据是：" + body
                    }
                })
                // The toast runs as soon as normalRequest returns, so it does not wait for the
                // callback above to receive a body.
                ToastUtil.show(this@RegistFaceActivity, "注册成功，即将跳转至登录页面")
            }
        })
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.title = ""
        val titleTV = findViewById<TextView>(R.id.tv_title)
        titleTV.text = "注册"
        val backTV = findViewById<TextView>(R.id.tv_back)
        // Back only finishes the activity, returning to whichever screen started it.
        backTV.setOnClickListener {
            finish()
        }

        setSupportActionBar(toolbar)
    }
}
