/*
 * Shows the confirmation screen after a lock repair request is submitted. onCreate sets the layout
 * and a light status bar, then calls initListener. initListener wraps the success hint in a
 * SpannableString with one clickable range, puts it in tv_content and makes the back button close
 * the screen. Tapping the link finishes this screen before opening RepairLockRecordActivity, so
 * leaving the records does not return here.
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
import com.rentafen.icommunity.R
import kotlinx.android.synthetic.main.activity_repair_lock_success.*

class RepairLockSuccessActivity : BaseActivity() {
    private val TAG = "RepairLockSuccessActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_lock_success)
        setStatusBarLightMode(this)
        initListener()

    }

    private fun initListener() {
        var sp: SpannableStringBuilder = SpannableStringBuilder()

        var spannableString = SpannableString(resources.getString(R.string.hint_repair_lock_submit_success))
        // Characters 19..21 of the hint act as a link to the lock repair records
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                finish()
                val intent = Intent(this@RepairLockSuccessActivity, RepairLockRecordActivity::class.java)
                startActivity(intent)
            }

        }
        // The end index is exclusive, so only the characters at indexes 19 and 20 respond. setSpan
        // throws if the string resource is shorter than 21 characters.
        spannableString.setSpan(clickableSpan, 19, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.append(spannableString)

        tv_content.text = sp
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tv_content.movementMethod = LinkMovementMethod.getInstance()

        btn_back.setOnClickListener() {
            finish()
        }
    }
}
