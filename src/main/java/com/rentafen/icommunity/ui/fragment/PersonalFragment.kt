/*
 * Profile tab. onResume fills the avatar, nickname and phone from the person held in memory, and
 * initListener wires the entries. Most rows open a fixed page through a table that pairs view ids
 * with activities. The info row passes the current avatar URL. The report row needs a current
 * house with a non-empty houseId, or else it shows the bind hint. Logout calls LoginServer.logout
 * and then redirects to login.
 */
package com.rentafen.icommunity.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.server.LoginServer
import com.rentafen.icommunity.ui.activity.AboutActivity
import com.rentafen.icommunity.ui.activity.ComplaintReportActivity
import com.rentafen.icommunity.ui.activity.FeedbackActivity
import com.rentafen.icommunity.ui.activity.HelpActivity
import com.rentafen.icommunity.ui.activity.ModifyInfoActivity
import com.rentafen.icommunity.ui.activity.MyHouseActivity
import com.rentafen.icommunity.ui.activity.ReportActivity
import com.rentafen.icommunity.ui.activity.SettingActivity
import com.rentafen.icommunity.util.CommunityGuard
import com.rentafen.icommunity.util.SessionRedirectUtil

/**
 * 我的：个人信息和各项入口
 */
class PersonalFragment : Fragment() {

    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_personal, container, false)
        initListener()
        return root
    }

    // Filled again on each return, so a changed nickname or avatar shows
    override fun onResume() {
        super.onResume()
        // With no person in memory, the views keep whatever they last showed.
        val info = CommunityApplication.getInstance().personInfo ?: return
        root.findViewById<SimpleDraweeView>(R.id.iv_fresco).setImageURI(info.headImage)
        root.findViewById<TextView>(R.id.tv_nickname).text = info.nickName
        root.findViewById<TextView>(R.id.tv_phone).text = info.telphone
    }

    private fun initListener() {
        root.findViewById<View>(R.id.ll_personal_info).setOnClickListener {
            // A missing person or avatar is passed as an empty url rather than null.
            startActivity(Intent(activity, ModifyInfoActivity::class.java)
                .putExtra("url", CommunityApplication.getInstance().personInfo?.headImage ?: ""))
        }
        // Each pair maps a row id to the page it opens; a new plain entry needs only another pair
        // here.
        mapOf(
            R.id.ll_my_house to MyHouseActivity::class.java,
            R.id.ll_complaint to ComplaintReportActivity::class.java,
            R.id.ll_help to HelpActivity::class.java,
            R.id.ll_feedback to FeedbackActivity::class.java,
            R.id.ll_about to AboutActivity::class.java,
            R.id.ll_setting to SettingActivity::class.java
        ).forEach { (id, page) ->
            root.findViewById<View>(id).setOnClickListener { startActivity(Intent(activity, page)) }
        }
        root.findViewById<View>(R.id.ll_report).setOnClickListener {
            // The house is read at tap time, so a house chosen after the tab was built is used.
            val house = CommunityApplication.getInstance().currentHouse
            // A house object with an empty houseId counts as no house.
            if (house == null || house.houseId == "") CommunityGuard.showBindHint(requireActivity())
            else startActivity(Intent(activity, ReportActivity::class.java).putExtra("currentHouse", house))
        }
        root.findViewById<View>(R.id.tv_logout).setOnClickListener {
            // A new LoginServer is made just for this call, and the redirect to login runs right
            // after it.
            LoginServer().logout()
            SessionRedirectUtil.redirectToLogin(requireContext(), 0)
        }
    }
}
