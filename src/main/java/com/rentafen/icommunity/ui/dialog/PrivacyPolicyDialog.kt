/*
 * Dialog that Back cannot cancel. Its two links open the agreement and the policy in
 * WebViewActivity and leave the dialog up. Agree stores the flag through ReservoirHelper and
 * closes the dialog, and disagree closes it and finishes the host activity. show does nothing for
 * an activity that is already finishing.
 */
package com.rentafen.icommunity.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.rentafen.icommunity.R
import com.rentafen.icommunity.config.ApiUrls
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.WebViewActivity

/**
 * First-run notice of the user agreement and privacy policy. Agreeing is remembered, so it is not
 * shown again; disagreeing closes the screen.
 */
class PrivacyPolicyDialog(private val activity: Activity) : Dialog(activity, R.style.ActionSheetDialogStyle) {

    companion object {
        fun show(activity: Activity) {
            // Showing a dialog on a finishing activity can fail for lack of a valid window, so it
            // is skipped then.
            if (!activity.isFinishing) PrivacyPolicyDialog(activity).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy_policy)
        // The user must press agree or disagree; Back does nothing.
        setCancelable(false)
        findViewById<View>(R.id.tv_user_agreement).setOnClickListener { openPage(R.string.user_agreement, ApiUrls.userAgreementUrl) }
        findViewById<View>(R.id.tv_privacy_policy).setOnClickListener { openPage(R.string.privacy_policy, ApiUrls.privacyPolicyUrl) }
        findViewById<View>(R.id.tv_agree).setOnClickListener {
            ReservoirHelper.setPrivacyPolicyCheck(true)
            dismiss()
        }
        findViewById<View>(R.id.tv_disagree).setOnClickListener {
            // Dismissed before the activity finishes, so the dialog's window is closed along with
            // it.
            dismiss()
            activity.finish()
        }
    }

    /**
     * title is a string resource id, resolved here into the text passed under "title".
     */
    private fun openPage(title: Int, url: String) {
        activity.startActivity(Intent(activity, WebViewActivity::class.java)
            .putExtra("title", activity.getString(title)).putExtra("url", url))
    }
}
