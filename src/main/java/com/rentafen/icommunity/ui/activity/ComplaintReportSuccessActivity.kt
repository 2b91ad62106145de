/*
 * Confirms a submitted complaint. Part of the hint text is a link that closes this screen and
 * opens complaint history. The back button only closes the screen.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.rentafen.icommunity.R

class ComplaintReportSuccessActivity : BaseActivity() {

    private val tag = ComplaintReportSuccessActivity::class.java.simpleName

    private fun initListener() {
        val sb = SpannableStringBuilder()
        val string = resources.getString(R.string.hint_complaint_report_explain)
        val ss = SpannableString(string)
        // Characters 12 to 16 of the hint link to the complaint history
        val cs = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Finishing first removes this screen from the back stack, so leaving history does
                // not return here.
                finish()
                val intent = Intent()
                intent.setClass(this@ComplaintReportSuccessActivity, ComplaintHistoryActivity::class.java)
                startActivity(intent)
            }
        }
        // The offsets are fixed, so the hint string must be at least 16 characters long or setSpan
        // throws IndexOutOfBoundsException.
        ss.setSpan(cs, 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append(ss)

        val tvContent = findViewById<TextView>(R.id.tv_content)
        tvContent.setText(sb)

        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance())

        val btnBack = findViewById<TextView>(R.id.btn_back)
        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_report_success)
        setStatusBarLightMode(this)
        initListener()
    }

}
