/*
 * A plain screen with only a toolbar. Its title comes from the "title" intent extra, and its back
 * control finishes the screen.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.rentafen.icommunity.R

class DefaultActivity : BaseActivity() {

    private val tag = DefaultActivity::class.java.simpleName

    private fun initToolBar() {
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        toolBar.title = ""
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        // If the extra is missing, getStringExtra returns null and the title stays blank.
        tvTitle.text = intent.getStringExtra("title")
        val flBack = findViewById<FrameLayout>(R.id.fl_back)
        flBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The same toolbar whose title was just cleared becomes the action bar, so only tv_title
        // shows text.
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default)
        setStatusBarLightMode(this)
        initToolBar()
    }

}
