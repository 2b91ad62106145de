/*
 * Shows a registration screen with a toolbar titled 注册 and a back text that finishes the activity.
 * onCreate initializes Fresco, sets the layout, and then wires the toolbar before the listeners.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.server.LoginServer

class RegistActivity : BaseActivity() {
    private val tag = "RegistActivity"
    private val loginServer by lazy { LoginServer() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco is initialized before setContentView so that any Fresco views in the layout can
        // be inflated.
        Fresco.initialize(this)
        setContentView(R.layout.activity_regist)
        initToolBar()
        initListener()
    }

    private fun initListener() {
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
