/*
 * Shows a paged list of repair records for the current house, requested from RepairServer with the
 * argument "1", and opens a record's detail screen on tap. onCreateView builds the adapter before
 * initView attaches it to the list, because initView reads repairAdapter. Becoming visible and
 * pull-to-refresh both call initData, which reloads the first page and sets page to 2. Scrolling
 * to the end calls onLoadMore, which appends the next page and then advances page. Both callbacks
 * post to the main looper before touching views, and both write into unHandledList, the same list
 * instance the adapter binds from.
 */
package com.rentafen.icommunity.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.RepairRecord
import com.rentafen.icommunity.biz.server.RepairServer
import com.rentafen.icommunity.ui.activity.BrowsePhotoActivity
import com.rentafen.icommunity.ui.activity.RepairRecordDetailActivity
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.view.MaterialLoadMoreView
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import kotlinx.android.synthetic.main.fragment_repair_unhandled.view.*
import kotlinx.android.synthetic.main.item_repair_record.view.*

/**
 * 报修未处理列表
 */
class RepairUnhandledFragment : Fragment() {
    private val tag = "RepairUnhandledFragment"

    private lateinit var root: View
    private lateinit var repairAdapter: UniversalAdapter<RepairRecord>
    // Shared with the adapter: onBindView reads records by position from this list, so it is
    // changed in place and then passed to refresh, never replaced.
    private val unHandledList by lazy {
        ArrayList<RepairRecord>()
    }
    // Next page onLoadMore will request. initData always fetches page 1 and then sets this to 2.
    private var page = 1
    private var pageSize = 10
    private val repairServer by lazy {
        RepairServer()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_repair_unhandled, container, false)
        initRecyclerView()
        initView()
        return root
    }

    // The visibility hint can arrive before onCreateView has inflated root, which is why initData
    // checks root before using it.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            initData()
        }
    }


    // Replaces the list with the first page. For example, with pageSize 10, a reply of 7 records
    // shows those 7, hides the empty view and sets page to 2. A reply of 0 records clears the list
    // and shows the empty view.
    private fun initData() {
        if (this::root.isInitialized) {
            root.fl_data_empty.visibility = View.GONE
        }
        repairServer.sendGetRepairListRequest(
            CommunityApplication.getInstance().currentHouse!!.houseId,
            "1",
            1,
            pageSize,
            object : RepairServer.OnGetRepairListListener {
                override fun response(
                    code: String,
                    message: String,
                    repairRecordList: MutableList<RepairRecord>
                ) {
                    Handler(Looper.getMainLooper()).post {
                        root.srl_repair_unhandled_list.finishRefresh()
                        // A code of "0", or the literal text "null", is treated as failure: the
                        // message is shown and the current list is left unchanged.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(activity, message)
                        } else {
                            if (repairRecordList.size != 0) {
                                root.fl_data_empty.visibility = View.GONE
                            } else {
                                root.fl_data_empty.visibility = View.VISIBLE
                            }
                            page = 2
                            // Passes the same arguments as the non-empty branch of onLoadMore.
                            // This resets a footer that an earlier empty page left in its no-more
                            // state, so loading more works again after a refresh.
                            root.rv_repair_unhandled_list.loadMoreFinish(false, true)
                            // The list is cleared and refilled rather than swapped for a new one,
                            // because the adapter holds this exact instance.
                            unHandledList.clear()
                            unHandledList.addAll(repairRecordList)
                            repairAdapter.refresh(unHandledList)
                        }
                    }
                }
            })
    }

    // Must run before initView, since initView sets repairAdapter on the RecyclerView.
    private fun initRecyclerView() {
        repairAdapter = UniversalAdapter<RepairRecord>(unHandledList, R.layout.item_repair_record, object : UniversalAdapter.OnBindViewListener<RepairRecord> {
            override fun onBindView(viewHolder: UniversalAdapter<RepairRecord>.ViewHolder, position: Int) {
                val repairRecord = unHandledList[position]
                viewHolder.itemView.tv_number.text = repairRecord.code
                viewHolder.itemView.tv_date.text = repairRecord.createTime
                viewHolder.itemView.tv_repair_username.text = repairRecord.userName
                viewHolder.itemView.tv_repair_house_number.text = repairRecord.houseName
                viewHolder.itemView.tv_repair_type.text = repairRecord.typeName
                // The appointment and repair-time rows are always hidden here, and the state label
                // is fixed to the unhandled text and yellow background.
                viewHolder.itemView.ll_appointment_time.visibility = View.GONE
                viewHolder.itemView.ll_repair_time.visibility = View.GONE
                viewHolder.itemView.tv_repair_state.setText(R.string.unhandled_state)
                viewHolder.itemView.tv_repair_state.setBackgroundResource(R.mipmap.zhsq_repairsorder_img_yellow)

                // The whole record goes to the detail screen as an extra under the key
                // "repairRecord".
                viewHolder.itemView.rl_root.setOnClickListener {
                    val intent = Intent(activity, RepairRecordDetailActivity::class.java)
                    intent.putExtra("repairRecord", repairRecord)
                    startActivity(intent)
                }

            }
        })
    }

    private fun initView() {
        root.fl_data_empty.visibility = View.GONE
        // RepairServer gets the hosting activity before any request is sent from this fragment.
        repairServer.initContext(activity!!)

        //设置RecyclerView
        root.rv_repair_unhandled_list.layoutManager = LinearLayoutManager(activity)
        root.rv_repair_unhandled_list.adapter = repairAdapter
        val footer = MaterialLoadMoreView(activity)
        // The same footer view is added as a footer and registered as the load-more view, so it
        // shows the load-more progress.
        root.rv_repair_unhandled_list.loadMoreFinish(false, true)
        root.rv_repair_unhandled_list.addFooterView(footer)
        root.rv_repair_unhandled_list.setLoadMoreView(footer)
        root.rv_repair_unhandled_list.setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener{
            override fun onLoadMore() {
                repairServer.sendGetRepairListRequest(
                    CommunityApplication.getInstance().currentHouse!!.houseId,
                    "1",
                    page,
                    pageSize,
                    object : RepairServer.OnGetRepairListListener {
                        override fun response(
                            code: String,
                            message: String,
                            repairRecordList: MutableList<RepairRecord>
                        ) {
                            Handler(Looper.getMainLooper()).post {
                                // Also ends a pull-to-refresh animation if one is showing.
                                root.srl_repair_unhandled_list.finishRefresh()
                                if (code == "0" || code == "null") {
                                    ToastUtil.show(activity, message)
                                    root.rv_repair_unhandled_list.loadMoreFinish(false, true)
                                } else {
                                    // page only advances when records arrive, so a failed or empty
                                    // reply asks for the same page next time. For example, after
                                    // initData page is 2: a reply of 10 records makes the list 20
                                    // and page 3, while an empty reply keeps page at 3 and marks
                                    // the footer as having no more data.
                                    if (repairRecordList.size != 0) {
                                        unHandledList.addAll(repairRecordList)
                                        repairAdapter.refresh(unHandledList)
                                        root.rv_repair_unhandled_list.loadMoreFinish(false, true)
                                        page++
                                    } else {
                                        root.rv_repair_unhandled_list.loadMoreFinish(false, false)
                                        ToastUtil.show(activity, R.string.hint_no_more_notice)
                                    }
                                }
                            }
                        }
                    })
            }
        })

        //设置SmartRefreshLayout
        root.srl_repair_unhandled_list.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                initData()
            }
        })
    }

    // Opens the photo viewer at the given index, with the online flag and the URL list as extras.
    private fun startBrowserPhotoActivity(position: Int, isOnline: Boolean, urlList: ArrayList<String>){
        val intent = Intent(activity, BrowsePhotoActivity::class.java)
        intent.putExtra("position", position)
        intent.putExtra("isOnline", isOnline)
        intent.putStringArrayListExtra("urlList", urlList)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
