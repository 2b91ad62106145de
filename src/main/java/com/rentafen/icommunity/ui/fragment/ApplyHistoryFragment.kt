/*
 * Shows the user's house application history as a pull-to-refresh list and opens a detail dialog
 * for any record. onCreateView inflates the layout and sends the first request, then builds the
 * shared list and adapter in initRecyclerView before initView attaches them. Server replies are
 * posted to the main thread, cached through ReservoirHelper and copied into mApplyList, which the
 * adapter reads by position. onResume first shows the cached list and then requests a fresh one.
 */
package com.rentafen.icommunity.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.ReportDetailActivity
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.umeng.analytics.MobclickAgent
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class ApplyHistoryFragment : Fragment() {
    private val TAG = "ApplyHistoryFragment"

    private lateinit var root: View
    private lateinit var mUniversalAdapter: UniversalAdapter<House>
    private lateinit var mApplyList: MutableList<House>
    /**
     * Created on first use, which is the request sent from onCreateView.
     */
    private val mHouseServer: HouseServer by lazy {
        HouseServer()
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every later findViewById goes through root, so nothing that touches views may run before
        // this assignment.
        root = inflater.inflate(R.layout.fragment_apply_history, container, false)
        // The reply is handled in a posted task, which runs after onCreateView has returned, so
        // mApplyList and the adapter exist by the time initApplyList uses them.
        requestApplyList()
        initRecyclerView()
        initView()
        return root
    }

    override fun onResume() {
        super.onResume()
        // Shows the cached list at once so the screen is not blank while the new request is in
        // flight.
        initApplyList(ReservoirHelper.getApplyHistoryHouseList())
        requestApplyList()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The activity check stops a request from being sent before the fragment is attached.
        if (isVisibleToUser && activity != null) {
            requestApplyList()
        }
    }

    private fun requestApplyList() {
        // Sends the type code "3" exactly as given and handles the reply in the listener below.
        mHouseServer.sendFindUserHouseByTypeRequest(
            "3",
            object : HouseServer.OnFindUserHouseByTypeListener {
                override fun response(code: String, message: String, houseList: MutableList<House>?) {
                    // The listener may be called off the main thread, so all view work is posted
                    // to the main looper. The refresh spinner is stopped whether the reply
                    // succeeds or fails.
                    Handler(Looper.getMainLooper()).post {
                        root.findViewById<SmartRefreshLayout>(R.id.srl_apply_history_list).finishRefresh()
                        // A code of "0" or the text "null" counts as a failure: the message is
                        // shown and both the list and the cache stay as they were.
                        if (code == "0"
                            || code == "null"
                        ) {
                            ToastUtil.show(activity, message)
                            return@post
                        }
                        houseList?.let {
                            // The cache is updated before display so the next onResume starts from
                            // this list. A null houseList changes nothing.
                            ReservoirHelper.setApplyHistoryHouseList(houseList)
                            initApplyList(houseList)
                        }
                    }
                }
            })
    }

    private fun initApplyList(houseList: List<House>) {
        // For an empty list the placeholder is shown over an empty list; otherwise it is hidden.
        if (houseList.isNotEmpty()) {
            root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
        } else {
            root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE
        }
        // The list is cleared and refilled in place because the adapter and onBindView both hold
        // this same object. Assigning a new list would leave them reading the old one.
        mApplyList.clear()
        mApplyList.addAll(houseList)
        // The cast holds because initRecyclerView creates mApplyList as an ArrayList.
        mUniversalAdapter.refresh(mApplyList as ArrayList<House>)
        root.findViewById<SmartRefreshLayout>(R.id.srl_apply_history_list).finishRefresh()
    }

    private fun initView() {
        // The !! throws if the fragment has no activity at this point.
        mHouseServer.initContext(activity!!)
        root.findViewById<SwipeRecyclerView>(R.id.rv_apply_history_list).run {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = mUniversalAdapter
        }
        // Pull-to-refresh sends the request again; the spinner is stopped in the reply handler.
        root.findViewById<SmartRefreshLayout>(R.id.srl_apply_history_list).setOnRefreshListener {
            requestApplyList()
        }
    }

    // 历史申请
    private fun initRecyclerView() {
        // This must run before initView, which attaches mUniversalAdapter to the RecyclerView.
        mApplyList = ArrayList()
        // 适配数据
        mUniversalAdapter = UniversalAdapter(mApplyList as ArrayList<House>, R.layout.item_apply,
            object : UniversalAdapter.OnBindViewListener<House> {
                @SuppressLint("SetTextI18n", "InflateParams")
                override fun onBindView(holder: UniversalAdapter<House>.ViewHolder, position: Int) {
                    // Reads from the shared mApplyList, so position must index the list most
                    // recently passed to refresh.
                    val house = mApplyList[position]
                    holder.itemView.findViewById<TextView>(R.id.tv_bind_apply).text = house.applyType
                    holder.itemView.findViewById<TextView>(R.id.tv_house_address).text = house.houseName
                    holder.itemView.findViewById<TextView>(R.id.tv_applicant).text = house.userName
                    // Each space in createTime becomes a newline plus a tab, so a value "A B"
                    // shows A on one line and an indented B below it.
                    val strDate = house.createTime.replace(" ", "\n\t")
                    holder.itemView.findViewById<TextView>(R.id.tv_date).text = strDate
                    holder.itemView.findViewById<SimpleDraweeView>(R.id.iv_fresco)
                        .setImageURI(house.imageUrl)
                    val relationshipWithManager =
                        resources.getStringArray(R.array.relationship_with_manager).toMutableList()
                    // A memberType of -1 leaves the relationship text empty; any other value is
                    // used as an index into relationship_with_manager and must be within its
                    // bounds.
                    if (-1 != house.memberType) {
                        holder.itemView.findViewById<TextView>(R.id.tv_relationship)
                            .text = relationshipWithManager[house.memberType]
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tv_relationship).text = ""
                    }
                    // Approval result 1 means passed, 2 failed and 0 waiting, each with its own
                    // label and background. Any other value leaves the label as the reused view
                    // last had it.
                    if (house.approveResultValue == 1) {
                        holder.itemView.findViewById<TextView>(R.id.tv_state).setText(R.string.apply_pass)
                        holder.itemView.findViewById<TextView>(R.id.tv_state).setBackgroundResource(R.drawable.radius_diagonal_pass)
                    } else if (house.approveResultValue == 2) {
                        holder.itemView.findViewById<TextView>(R.id.tv_state).setText(R.string.apply_fail)
                        holder.itemView.findViewById<TextView>(R.id.tv_state).setBackgroundResource(R.drawable.radius_diagonal_fail)
                    } else if (house.approveResultValue == 0) {
                        holder.itemView.findViewById<TextView>(R.id.tv_state).setText(R.string.apply_wait)
                        holder.itemView.findViewById<TextView>(R.id.tv_state).setBackgroundResource(R.drawable.radius_diagonal_wait)
                    }
                    holder.itemView.findViewById<TextView>(R.id.tv_review).setText(R.string.review_result)
                    var lp =
                        holder.itemView.findViewById<TextView>(R.id.tv_review).getLayoutParams() as LinearLayout.LayoutParams
                    // setMargins takes raw pixels, so these offsets are not scaled by screen
                    // density.
                    lp.setMargins(0, 8, 8, 0)
                    holder.itemView.findViewById<TextView>(R.id.tv_review).setLayoutParams(lp)
                    if (house.isAuthentication == 1) {
                        holder.itemView.findViewById<View>(R.id.view_authentication)
                            .setBackgroundResource(R.mipmap.zhsq_apply_img_verified)
                    } else if (house.isAuthentication == 0) {
                        holder.itemView.findViewById<View>(R.id.view_authentication)
                            .setBackgroundResource(R.mipmap.zhsq_apply_img_unverified)
                    }
                    // Only records with applyTypeValue 3 open ReportDetailActivity, passing the
                    // record id under "houseId". Other rows clear the listener so a reused row
                    // does not keep an old handler.
                    if (house.applyTypeValue == 3) {
                        holder.itemView.findViewById<LinearLayout>(R.id.rl_root)
                            .setOnClickListener {
                                val intent = Intent(activity, ReportDetailActivity::class.java)
                                intent.putExtra("houseId", house.id)
                                activity?.startActivity(intent)
                            }
                    } else {
                        holder.itemView.findViewById<LinearLayout>(R.id.rl_root)
                            .setOnClickListener(null)
                    }
                    holder.itemView.findViewById<TextView>(R.id.tv_review)
                        .setOnClickListener {
                            // 点击查看查看审核详情
                            MobclickAgent.onEvent(activity, "nj_show_approval")
                            // The analytics event is recorded before the dialog opens.
                            showMyDialog(house)
                        }
                }
            })
    }

    /**
     * Only defers to the superclass; no state is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun showMyDialog(house: House) {
        // show() creates and displays the dialog; its views are filled in after it is already
        // visible.
        val builder = AlertDialog.Builder(activity!!)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_approval_detail, null)
        builder.setView(view)
        builder.setCancelable(true)
        val approvalDialog = builder.show()
        // A transparent window background lets the dialog layout draw its own shape instead of the
        // default dialog frame.
        approvalDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<TextView>(R.id.tv_applicant).text = house.userName
        view.findViewById<TextView>(R.id.tv_house_address).text = house.houseName
        view.findViewById<TextView>(R.id.tv_apply_time).text = house.createTime
        val relationshipWithManager =
            resources.getStringArray(R.array.relationship_with_manager).toMutableList()
        // Unlike the list row, a memberType of -1 leaves the layout's default relationship text
        // untouched.
        if (-1 != house.memberType) {
            view.findViewById<TextView>(R.id.tv_relationship)
                .text = relationshipWithManager[house.memberType]
        }
        if (house.approveResultValue == 1) {
            view.findViewById<TextView>(R.id.tv_apply_comments).setText(R.string.apply_pass)
        } else if (house.approveResultValue == 2) {
            view.findViewById<TextView>(R.id.tv_apply_comments).setText(R.string.apply_fail)
            // Only a failed result also swaps in the red tip image.
            view.findViewById<View>(R.id.view_flag)
                .setBackgroundResource(R.mipmap.zhsq_apply_img_redtips)
        } else if (house.approveResultValue == 0) {
            view.findViewById<TextView>(R.id.tv_apply_comments).setText(R.string.apply_wait)
        }
        // The fl_no view closes the dialog; because it is cancelable, back and outside taps also
        // close it.
        view.findViewById<FrameLayout>(R.id.fl_no).setOnClickListener(DismissClickListener(approvalDialog))
    }

    /**
     * Holds the one dialog it closes, so each dialog gets its own listener instance.
     */
    private class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }
}
