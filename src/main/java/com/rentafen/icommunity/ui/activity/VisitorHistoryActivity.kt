/*
 * Lists a house's visitor invitations in a pull-to-refresh list and lets the user share an
 * invitation link to WeChat or QQ. The server callback refills the one list that the adapter and
 * its bind callback both read, then refreshes the adapter on the main thread. Tapping a row opens
 * a share dialog, which builds shareWeb for either platform. QQ sharing first needs storage
 * permission, and EasyPermissions runs requestQQSharePermission again once access is granted.
 * ShareCallback reports each outcome and closes the screen when a share succeeds.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.Visitor
import com.rentafen.icommunity.biz.server.VisitorServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import kotlinx.android.synthetic.main.activity_visitor_history.*
import kotlinx.android.synthetic.main.dialog_visitor_share.view.*
import kotlinx.android.synthetic.main.item_visitor_history.view.*
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class VisitorHistoryActivity : BaseActivity() {

    private val TAG = "VisitorHistoryActivity"

    /**
     * Set only in showShareDialog, so every share path, including the QQ retry after a permission
     * grant, depends on a dialog having been opened first.
     */
    private lateinit var shareWeb: UMWeb

    /**
     * This one instance goes to the adapter and is refilled in place, so the adapter and
     * onBindView always index the same data.
     */
    private val visitorHistoryList by lazy { ArrayList<Visitor>() }
    private val visitorServer by lazy { VisitorServer() }
    private lateinit var adapter: UniversalAdapter<Visitor>

    private val shareCallback = ShareCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fresco.initialize(this)
        setContentView(R.layout.activity_visitor_history)
        setStatusBarLightMode(this)
        setupToolbar()
        // The request starts before the adapter exists, but setupAdapter must still run before
        // initRecyclerView, which attaches the adapter.
        initData()
        setupAdapter()
        initRecyclerView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passing the result to EasyPermissions lets it run the @AfterPermissionGranted(1002)
        // method once the request is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun initData() {
        val houseId = intent.getStringExtra("houseId")
        visitorServer.sendFindInviteHouseByHouseIdRequest(houseId, object : VisitorServer.OnFindInviteHouseByHouseIdListener {
            override fun response(code: String, msg: String, list: MutableList<Visitor>) {
                // Posting to the main looper keeps the view updates on the UI thread, whichever
                // thread delivers the response.
                Handler(Looper.getMainLooper()).post {
                    // Ends the refresh animation before the error check, so it also stops when the
                    // request fails.
                    srl_visitor_history_list.finishRefresh()
                    // A code of "0" or the text "null" counts as failure: the message is shown,
                    // and the current list and empty view stay as they were.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@VisitorHistoryActivity, msg)
                        return@post
                    }

                    if (list.size != 0) {
                        fl_data_empty.visibility = View.GONE
                    } else {
                        fl_data_empty.visibility = View.VISIBLE
                    }
                    // Clearing and refilling the same list, rather than replacing it, keeps the
                    // adapter's reference valid.
                    visitorHistoryList.apply {
                        clear()
                        addAll(list)
                    }
                    // The response may arrive before the adapter has been created
                    if (this@VisitorHistoryActivity::adapter.isInitialized) {
                        adapter.refresh(visitorHistoryList)
                    }
                }
            }

        })
    }

    /**
     * Request code 1002 links this annotation, the requestPermissions call below and the forwarded
     * result in onRequestPermissionsResult.
     */
    @AfterPermissionGranted(1002)
    private fun requestQQSharePermission() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // With both permissions held, the share goes out at once. Otherwise the dialog asks for
        // them, and after a grant this method runs again and takes this branch.
        if (EasyPermissions.hasPermissions(this, *perms)) {
            ShareAction(this)
                .setPlatform(SHARE_MEDIA.QQ)
                .withMedia(shareWeb)
                .setCallback(shareCallback)
                .share()
        } else {
            EasyPermissions.requestPermissions(this, "分享到QQ需要使用读写权限", 1002, *perms)
        }
    }

    private fun setupAdapter() {
        adapter = UniversalAdapter(visitorHistoryList, R.layout.item_visitor_history, object : UniversalAdapter.OnBindViewListener<Visitor> {
            override fun onBindView(viewHolder: UniversalAdapter<Visitor>.ViewHolder, position: Int) {
                val visitor = visitorHistoryList[position]
                // Statuses 1, 0 and 2 each choose a label and a background drawable for tv_state.
                if (visitor.inviteStatus == 1) {
                    viewHolder.itemView.tv_state.setText(R.string.effect)
                    viewHolder.itemView.tv_state.setBackgroundResource(R.drawable.visitor_radius_effect)
                } else if (visitor.inviteStatus == 0) {
                    viewHolder.itemView.tv_state.setText(R.string.wait_verify)
                    viewHolder.itemView.tv_state.setBackgroundResource(R.drawable.visitor_radius_wait_verify)
                } else if (visitor.inviteStatus == 2) {
                    viewHolder.itemView.tv_state.setText(R.string.invalid)
                    viewHolder.itemView.tv_state.setBackgroundResource(R.drawable.visitor_radius_invalid)
                }

                viewHolder.itemView.tv_visitor_name.setText(visitor.inviteeName)
                viewHolder.itemView.tv_house_address.setText(visitor.houseName)
                viewHolder.itemView.tv_visit_date_start.setText(visitor.inviteStartTime)
                viewHolder.itemView.tv_visit_date_end.setText(visitor.inviteEndTime)

                // The listener is set on each bind so that it captures this row's redirectUrl.
                viewHolder.itemView.rl_root.setOnClickListener {
                    showShareDialog(visitor.redirectUrl)
                }
            }
        })
    }

    private fun setupToolbar() {
        // Clearing the toolbar title leaves tv_title as the only visible heading.
        tool_bar.title = ""
        tv_title.setText(R.string.visitor_history)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
    }

    private fun initRecyclerView() {
        rv_visitor_history_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_visitor_history_list.adapter = adapter
        // Pull-to-refresh reloads through initData, and that method's response calls
        // finishRefresh.
        srl_visitor_history_list.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                initData()
            }
        })
    }

    /**
     * A single instance serves both WeChat and QQ shares.
     */
    private inner class ShareCallback : UMShareListener {

        override fun onResult(platform: SHARE_MEDIA?) {
            ToastUtil.show(this@VisitorHistoryActivity, R.string.hint_share_success)
            // A successful share also closes this screen.
            finish()
        }

        override fun onCancel(platform: SHARE_MEDIA?) {
            ToastUtil.show(this@VisitorHistoryActivity, R.string.hint_share_dismiss)
        }

        override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
            // If the throwable or its message is null, a null text is passed to ToastUtil.
            ToastUtil.show(this@VisitorHistoryActivity, throwable?.message)
        }

        override fun onStart(platform: SHARE_MEDIA?) {
        }

    }

    private fun showShareDialog(shareUrl: String) {
        val builder = AlertDialog.Builder(this)
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.dialog_visitor_share, null)
        builder.setView(view)
        // The dialog can't be cancelled by back or an outside tap; only the cancel view dismisses
        // it.
        builder.setCancelable(false)
        val dialog = builder.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The description is hint_invite_1, then the user's realName, then hint_invite_2. If
        // getPersonInfo returns null, append receives null and writes the text "null".
        val shareContent = StringBuffer(resources.getString(R.string.hint_invite_1))
        val userInfo = CommunityApplication.getInstance().getPersonInfo()
        shareContent.append(userInfo?.realName)
                .append(resources.getString(R.string.hint_invite_2))

        // Rebuilt each time the dialog opens, so a later QQ share uses the URL of the most
        // recently tapped row.
        shareWeb = UMWeb(shareUrl)
        shareWeb.setTitle(resources.getString(R.string.visit))
        shareWeb.setThumb(UMImage(this, R.mipmap.logo_square))  //缩略图
        shareWeb.description = shareContent.toString() //描述

        //微信分享
        view.ll_wx_share.setOnClickListener {
            ShareAction(this)
                    .setPlatform(SHARE_MEDIA.WEIXIN)
                    .withMedia(shareWeb)
                    .setCallback(shareCallback)
                    .share()
        }

        //qq分享
        view.ll_qq_share.setOnClickListener {
            requestQQSharePermission()
        }

        //取消
        view.view_cancel.setOnClickListener {
            dialog.dismiss()
        }
    }
}
