/*
 * Shows the signed-in user's house applications as a pull-to-refresh list, and a detail dialog for
 * any row that is tapped. onCreate builds the shared myApplyList in initData before initAdapter
 * wraps that same list, so the list must exist before the adapter is made. Each server response is
 * handled on the main thread: it ends the refresh spinner, then either shows the server message or
 * refills myApplyList in place and refreshes the adapter. Row binding and the dialog read the same
 * House fields to show the relationship label and the approval state.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.ToastUtil
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_my_apply.*
import kotlinx.android.synthetic.main.dialog_approval_detail.view.fl_no
import kotlinx.android.synthetic.main.dialog_approval_detail.view.tv_applicant
import kotlinx.android.synthetic.main.dialog_approval_detail.view.tv_apply_comments
import kotlinx.android.synthetic.main.dialog_approval_detail.view.tv_apply_time
import kotlinx.android.synthetic.main.dialog_approval_detail.view.view_flag
import kotlinx.android.synthetic.main.item_apply.view.*

class MyApplyActivity : BaseActivity() {
     private val tag = "MyApplyActivity"
    private lateinit var myApplyList : ArrayList<House>
    private lateinit var universalAdapter : UniversalAdapter<House>
    // Created on first use, so the request sent by initData in onCreate is the first use.
    private val houseServer : HouseServer by lazy {
        HouseServer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fresco.initialize(this)
        setContentView(R.layout.activity_my_apply)
        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initAdapter()
        initRecyclerView()
    }

    private fun initRecyclerView() {
        houseServer.initContext(this)
        rv_my_apply_list.layoutManager = LinearLayoutManager(this, LinearLayout.VERTICAL, false)
        rv_my_apply_list.adapter = universalAdapter
        srl_my_apply_list.setOnRefreshListener {
            initData()
        }
    }

    private fun initData() {
        // The list is made on the first call only; a pull-to-refresh keeps the list the adapter
        // holds, and the response then refills it.
        if (!::myApplyList.isInitialized) myApplyList = ArrayList()
        // Sends the same request for the first load and for every pull-to-refresh.
        houseServer.sendFindUserHouseByTypeRequest("4", object : HouseServer.OnFindUserHouseByTypeListener{
            override fun response(code: String, message: String, houses: MutableList<House>?) {
                // Posted to the main looper so the view and adapter updates run on the main
                // thread, whichever thread delivers the response.
                Handler(Looper.getMainLooper()).post {
                    // Runs before the code check, so the spinner stops on failure codes as well.
                    srl_my_apply_list.finishRefresh()
                    when(code){
                        "0", "null" ->{
                            ToastUtil.show(this@MyApplyActivity, message)
                        }
                        else ->{
                            // A null houses list leaves the list and the empty view unchanged.
                            houses?.let {houseList ->
                                if (houseList.size != 0){
                                    fl_data_empty.visibility = View.GONE
                                } else {
                                    fl_data_empty.visibility = View.VISIBLE
                                }
                                // Refilled in place rather than replaced, because the adapter and
                                // onBindView both read this same list object.
                                myApplyList.clear()
                                myApplyList.addAll(houseList)
                                universalAdapter.refresh(myApplyList)
                            }
                        }
                    }
                }
            }
        })
    }

    private fun initAdapter() {
        // onBindView reads rows from myApplyList by position, so it relies on the adapter's count
        // matching that list.
        universalAdapter = UniversalAdapter(myApplyList, R.layout.item_apply, object : UniversalAdapter.OnBindViewListener<House>{
            override fun onBindView(holder: UniversalAdapter<House>.ViewHolder, position: Int) {
                val house = myApplyList[position]
                holder.itemView.tv_bind_apply.text = house.applyType
                holder.itemView.tv_house_address.text = house.houseName
                if (house.userTypeValue == 0){ //为0，房主
                    holder.itemView.tv_relationship.setText(R.string.house_manager)
                }else if (house.userTypeValue == 1){ //为1，家属
                    holder.itemView.tv_relationship.setText(R.string.family)
                }
                // Any memberType other than -1 replaces the label set just above with the array
                // entry at that index; for example, memberType 2 shows the third entry of
                // relationship_with_manager.
                if (house.memberType != -1) {
                    holder.itemView.tv_relationship.text = resources.getStringArray(R.array.relationship_with_manager)[house.memberType]
                }
                // Any approval value other than 0, 1 or 2 leaves the state text and background
                // unchanged.
                if (house.approveResultValue == 1){
                    holder.itemView.tv_state.setText(R.string.apply_pass)
                    holder.itemView.tv_state.setBackgroundResource(R.drawable.radius_diagonal_pass)
                }else if (house.approveResultValue == 2){
                    holder.itemView.tv_state.setText(R.string.apply_fail)
                    holder.itemView.tv_state.setBackgroundResource(R.drawable.radius_diagonal_fail)
                }else if (house.approveResultValue == 0){
                    holder.itemView.tv_state.setText(R.string.apply_doing)
                    holder.itemView.tv_state.setBackgroundResource(R.drawable.radius_diagonal_wait)
                }
                if (house.isAuthentication == 1) {
                    holder.itemView.view_authentication.setBackgroundResource(R.mipmap.zhsq_apply_img_verified)
                } else if (house.isAuthentication == 0) {
                    holder.itemView.view_authentication.setBackgroundResource(R.mipmap.zhsq_apply_img_unverified)
                }
                val addTime = house.createTime
                // Splits createTime at each space, so a date part and a time part separated by one
                // space are shown on two lines, with the second line indented by a tab.
                holder.itemView.tv_date.text = addTime.replace(" " , "\n\t")
                holder.itemView.iv_fresco.setImageURI(house.imageUrl)
                // The applicant row is always hidden in the list; the applicant's name appears
                // only in the dialog.
                holder.itemView.ll_applicant.visibility = View.GONE
                holder.itemView.rl_root.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(p0: View?) {
                        MobclickAgent.onEvent(this@MyApplyActivity, "nj_show_approval")
                        // Passes the House captured for this row, so the dialog shows the row that
                        // was tapped.
                        showMyDialog(house)
                    }
                })
            }
        })
    }

    private fun initToolBar() {
        tool_bar.title = ""
        tv_title.text = "我的申请"
        fl_back.setOnClickListener {
            finish()
        }
        setSupportActionBar(tool_bar)
    }

    private fun showMyDialog(houseBizResponse: House) {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_approval_detail, null)
        builder.setView(view)
        builder.setCancelable(true)
        // show() builds the dialog and displays it; the window background is set on the returned
        // dialog afterwards, so only the inflated layout's own background is seen.
        val dialog = builder.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.tv_applicant.text = houseBizResponse.userName
        view.tv_house_address.text = houseBizResponse.houseName
        view.tv_apply_time.text = houseBizResponse.createTime

        if (houseBizResponse.userTypeValue == 0){
            view.tv_relationship.setText(R.string.house_manager)
        }else if (houseBizResponse.userTypeValue == 1){
            view.tv_relationship.setText(R.string.family)
        }
        // Same rule as in the list row: a memberType other than -1 overrides the label chosen by
        // userTypeValue.
        if (houseBizResponse.memberType != -1) {
            view.tv_relationship.text = resources.getStringArray(R.array.relationship_with_manager)[houseBizResponse.memberType]
        }
        if (houseBizResponse.approveResultValue == 1){
            view.tv_apply_comments.setText(R.string.apply_pass)
        }else if (houseBizResponse.approveResultValue == 2){
            view.tv_apply_comments.setText(R.string.apply_fail)
            // Only the rejected state sets the flag image.
            view.view_flag.setBackgroundResource(R.mipmap.zhsq_apply_img_redtips)
        }else if (houseBizResponse.approveResultValue == 0){
            view.tv_apply_comments.setText(R.string.apply_wait)
        }
        // The dialog can also be closed by tapping outside it or pressing back, because it was
        // made cancelable.
        view.fl_no.setOnClickListener(DismissClickListener(dialog))
    }

    // Keeps the dialog it was made with so that its click can dismiss that dialog.
    private class DismissClickListener(private val dialog: AlertDialog): View.OnClickListener{
        override fun onClick(p0: View?) {
            dialog.dismiss()
        }
    }
}
