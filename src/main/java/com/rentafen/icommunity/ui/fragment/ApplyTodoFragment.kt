/*
 * Shows a pull-to-refresh list of house applications waiting for review and lets the user approve
 * or reject each one through a dialog. onCreateView builds the adapter over applyList and then
 * wires it to the RecyclerView, so initRecyclerView has to run before initView. onResume first
 * shows the cached list and then asks the server for type "2" houses. Every server reply is posted
 * to the main thread, then cached and passed to initApplyList, which refills applyList in place.
 * Sending a decision from the dialog builds an ApproveParam and reloads the list on success.
 */
package com.rentafen.icommunity.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.ApproveParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.ReportDetailActivity
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shawnlin.numberpicker.NumberPicker
import com.umeng.analytics.MobclickAgent
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class ApplyTodoFragment : Fragment() {
    private val TAG = "ApplyTodoFragment"
    private lateinit var rootView: View
    /**
     * This is the same list object the adapter holds, so it is only cleared and refilled, never
     * reassigned.
     */
    private lateinit var applyList: MutableList<House>
    private lateinit var houseAdapter: UniversalAdapter<House>
    /**
     * Created on first use; initView gives it the activity context before any request is sent.
     */
    private val houseServer: HouseServer by lazy { HouseServer() }

    /**
     * Builds the backing list and the adapter with its row binder; it must run before initView,
     * which reads houseAdapter.
     */
    private fun initRecyclerView() {
        applyList = mutableListOf()
        houseAdapter = UniversalAdapter(
            applyList as ArrayList<House>,
            R.layout.item_apply,
            object : UniversalAdapter.OnBindViewListener<House> {
                // Holders are recycled, so every branch below sets or clears its view (text,
                // background, listener) to avoid showing values left from an earlier row.
                override fun onBindView(holder: UniversalAdapter<House>.ViewHolder, position: Int) {
                    val house = applyList[position]
                    holder.itemView.findViewById<TextView>(R.id.tv_bind_apply).text =
                        house.applyType
                    holder.itemView.findViewById<TextView>(R.id.tv_house_address).text = house.houseName
                    holder.itemView.findViewById<TextView>(R.id.tv_applicant).text = house.userName
                    holder.itemView.findViewById<SimpleDraweeView>(R.id.iv_fresco).setImageURI(house.imageUrl)

                    // Set relationship to owner depend on the type of house apply
                    val relationships = resources.getStringArray(R.array.relationship_with_manager).toList()
                    // memberType is used as an index into the relationship array, so 0 gives the
                    // first entry and 2 the third; -1 means no member type and falls through to
                    // the applyTypeValue check.
                    if (house.memberType != -1) {
                        holder.itemView.findViewById<TextView>(R.id.tv_relationship).text = relationships[house.memberType]
                    }
                    else {
                        // memberType is -1 here, so "applyType" decides the relationship.
                        if (house.applyTypeValue == 3) {
                            // for tenant
                            holder.itemView.findViewById<TextView>(R.id.tv_relationship).setText(R.string.tenant)
                        } else {
                            // Cleared so a recycled row does not keep another house's relationship
                            // text.
                            holder.itemView.findViewById<TextView>(R.id.tv_relationship).text = ""
                        }
                    }
                    // 已授权
                    if (house.isAuthentication == 1)
                        // Only isAuthentication values 1 and 0 set a background; any other value
                        // leaves the view as it is.
                        holder.itemView.findViewById<View>(R.id.view_authentication).setBackgroundResource(
                            R.mipmap.zhsq_apply_img_verified
                        )
                    else if (house.isAuthentication == 0) {
                        holder.itemView.findViewById<View>(R.id.view_authentication).setBackgroundResource(
                            R.mipmap.zhsq_apply_img_unverified
                        )
                    }

                    // 状态
                    holder.itemView.findViewById<TextView>(R.id.tv_state).visibility = View.GONE
                    // 日期
                    val date = house.createTime.replace(" ", "\n\t")
                    // Replacing the space with a newline and a tab splits a value like "day time"
                    // into two lines, with the time indented.
                    holder.itemView.findViewById<TextView>(R.id.tv_date).text = date


                    // Only tenant applications (applyTypeValue 3) make the whole row open
                    // ReportDetailActivity, with house.id passed as the "houseId" extra.
                    if (house.applyTypeValue == 3) {
                        holder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // 处理tenant申请的报事报修流程
                                    val intent = Intent(
                                        activity,
                                        ReportDetailActivity::class.java
                                    )
                                    // 设置HouseId
                                    intent.putExtra("houseId", house.id)
                                    activity?.startActivity(intent)

                                }
                            })
                    }
                    else {
                        // Removes any tenant click listener this recycled row may still hold from
                        // an earlier bind.
                        holder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener(null)
                    }


                    // 点击弹出审批对话框
                    holder.itemView.findViewById<TextView>(R.id.tv_review)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                // The analytics event is logged on every tap, even when
                                // applyTypeValue matches no branch below and no dialog opens.
                                MobclickAgent.onEvent(activity, "nj_show_approval")

                                // applyTypeValue 1 passes applyTypeBind and 3 passes
                                // applyTypeTenant as the request type. Any other value opens no
                                // dialog.
                                when (house.applyTypeValue) {
                                    1 -> {
                                        // Bind按钮响应
                                        showMyDialog(house, ResultCodes.applyTypeBind)
                                        return
                                    }

                                    3 -> {
                                        // Tenant按钮的响应
                                        showMyDialog(house, ResultCodes.applyTypeTenant)
                                        return
                                    }
                                }
                            }
                        })
                }
            })
    }

    private fun initView() {

        // activity!! throws if the fragment is not attached; here it is called from onCreateView,
        // while the fragment is attached.
        houseServer.initContext(activity!!)
        // 列表初始化
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_apply_todo_list).run {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = houseAdapter
        }

        // 刷新
        rootView.findViewById<SmartRefreshLayout>(R.id.srl_apply_todo_list)
            .setOnRefreshListener { initData() }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_apply_todo, container, false)


        // 初始化
        initRecyclerView()
        // Must follow initRecyclerView, since it assigns houseAdapter to the list.
        initView()
        return rootView
    }

    override fun onResume() {
        super.onResume()

        // 直接从缓存中读取数据
        run {
            // 填充数据
            val houseList =ReservoirHelper.getApplyTodoHouseList()
            // Shows the cached list at once, so the screen has content while the network request
            // below is running.
            initApplyList(houseList)
        }

        // Update data
        initData()
    }

    /**
     * The activity check skips the request when the fragment is not yet attached.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && activity != null) {
            // Update data.
            initData()
        }
    }


    /**
     * Codes "0" and "null" are treated as failure and only show the message. Any other code caches
     * the list and displays it. A null houseList leaves the list unchanged and does not stop the
     * refresh animation, because finishRefresh is only called in initApplyList.
     */
    private fun initData() {
        // 获取数据
        houseServer.sendFindUserHouseByTypeRequest("2",
            object : HouseServer.OnFindUserHouseByTypeListener {
                override fun response(
                    code: String,
                    message: String,
                    houseList: MutableList<House>?
                ) {
                    // The reply may arrive off the main thread, so the view updates are posted to
                    // the main looper.
                    Handler(Looper.getMainLooper()).post(object :
                        Runnable {
                        override fun run() {
                            when (code) {
                                "0", "null" -> {
                                    ToastUtil.show(activity, message)
                                }
                                else -> {
                                    // 填充数据
                                    if (houseList != null) {
                                        ReservoirHelper.setApplyTodoHouseList(houseList)
                                        initApplyList(houseList)
                                    }
                                }
                            }
                        }
                    })
                }
            })
    }

    /**
     * An empty list shows the fl_data_empty placeholder. The contents are then replaced in place,
     * the adapter is refreshed and the pull-to-refresh animation is stopped.
     */
    private fun initApplyList(houseList: List<House>) {
        // 判断数据是否为空
        if (houseList.isNotEmpty()) {
            rootView.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
        }
        else {
            rootView.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE
        }
        applyList.clear()
        applyList.addAll(houseList)
        houseAdapter.refresh(applyList as ArrayList<House>)

        // 结束加载动画
        rootView.findViewById<SmartRefreshLayout>(R.id.srl_apply_todo_list).finishRefresh()
    }


    /**
     * ll_apply_comments hides view_ok and shows the picker panel. tv_ok copies the chosen label
     * into tv_apply_comments, and tv_cancel only closes the panel. view_ok sends the decision and
     * fl_no closes the dialog. The type argument is sent to the server unchanged.
     */
    private fun showMyDialog(house: House,type:Int ) {
        val builder : AlertDialog.Builder = AlertDialog.Builder(requireContext())

        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_approval, null)
        builder.setView(dialogView)
        builder.setCancelable(true);
        // show() returns the dialog it created, so the handlers below can dismiss it; dialogView
        // is filled after it is shown.
        val alertDialog = builder.show()

        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent);


        // 填充数据
        dialogView.findViewById<TextView>(R.id.tv_applicant).text = house.userName
        dialogView.findViewById<TextView>(R.id.tv_house_address).text =house.houseName
        dialogView.findViewById<TextView>(R.id.tv_apply_time).text =house.createTime

        // Set relationship to owner depend on the type of house apply
        val relationships = resources.getStringArray(R.array.relationship_with_manager).toList()
        // There is no else branch here, so for memberType -1 the field keeps the layout's default
        // text, unlike the list row's tenant handling.
        if (house.memberType != -1) {
            dialogView.findViewById<TextView>(R.id.tv_relationship).text = relationships[house.memberType]
        }

        // 使用字符串数组初始化NumberPicker
        val np_state = dialogView.findViewById<NumberPicker>(R.id.np_state)
        // The picker's value is an index into resultLabels, and both tv_ok and the submit step
        // below rely on this.
        np_state.displayedValues = ResultCodes.resultLabels


        dialogView.findViewById<LinearLayout>(R.id.ll_apply_comments).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialogView.findViewById<View>(R.id.view_ok).visibility = View.GONE
                dialogView.findViewById<LinearLayout>(R.id.ll_select_comment).visibility = View.VISIBLE
            }
        })


        // 确定
        dialogView.findViewById<TextView>(R.id.tv_ok).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Turns the picker index into its label, for example value 1 shows the second
                // entry of resultLabels.
                dialogView.findViewById<TextView>(R.id.tv_apply_comments).text =ResultCodes.resultLabels
                    .get(dialogView.findViewById<NumberPicker>(R.id.np_state).value)
                // Switches from the prompt colour to normal text colour to show that a choice was
                // confirmed.
                dialogView.findViewById<TextView>(R.id.tv_apply_comments).setTextColor(resources.getColor(R.color.normal_text_color))

                dialogView.findViewById<View>(R.id.view_ok).visibility = View.VISIBLE
                dialogView.findViewById<LinearLayout>(R.id.ll_select_comment).visibility = View.GONE
            }
        })

        // 取消
        dialogView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialogView.findViewById<View>(R.id.view_ok).visibility = View.VISIBLE
                dialogView.findViewById<LinearLayout>(R.id.ll_select_comment).visibility = View.GONE
            }
        })
        dialogView.findViewById<View>(R.id.view_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // While tv_apply_comments still holds the literal compared here, no choice was
                // confirmed through tv_ok, so sending is blocked.
                if (dialogView.findViewById<TextView>(R.id.tv_apply_comments).text.equals("请选择")) {
                    ToastUtil.show(activity, R.string.hint_pls_enter_info)
                    return
                }
                // 传入服务器更新信息
                val house_state:Int
                // The picker index is sent plus one, so the first label goes to the server as 1
                // and the second as 2.
                house_state =
                    dialogView.findViewById<NumberPicker>(R.id.np_state).value + 1
                val params = ApproveParam(
                    house.id, house_state,type,
                    dialogView.findViewById<EditText>(R.id.et_apply_reason).text.toString()
                )
                // The dialog is dismissed right after the request is sent, without waiting for the
                // reply; a success code reloads the list through initData.
                houseServer.sendApproveRequest(params,object : HouseServer.OnApproveListener{
                    override fun response(code: String, message: String) {
                        Handler(Looper.getMainLooper()).post(object :Runnable{
                            override fun run() {
                                when (code) {
                                    "0", "null" -> {
                                        // Failure codes "0" and "null" are handled as in initData,
                                        // by showing the server's message.
                                        ToastUtil.show(activity, message)
                                    }
                                    else -> {
                                        // 更新列表
                                        MobclickAgent.onEvent(activity, "nj_approval")
                                        initData()
                                    }
                                }
                            }
                        })
                    }
                })
                // 关闭窗口
                alertDialog.dismiss()
            }
        })
        // 取消按钮的响应
        dialogView.findViewById<FrameLayout>(R.id.fl_no).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Closes the dialog without sending anything.
                alertDialog.dismiss()
            }
        })
    }



    /**
     * Only calls super; rootView and the adapter are not released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
