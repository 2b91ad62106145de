/*
 * Shows a paged list of complaints and keeps only those whose deal status equals pageType.
 * loadData fetches page 1 when the fragment becomes visible or on pull-to-refresh; it replaces the
 * contents of complaintList and sets index to 2. Load-more fetches page index, appends the
 * matching items and advances index. The adapter reads items straight from complaintList, so every
 * load changes that one list and then calls refresh. Server responses are posted to the main
 * looper before any view is touched.
 */
package com.rentafen.icommunity.ui.fragment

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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Complaint
import com.rentafen.icommunity.biz.server.ComplaintReportServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.activity.ComplaintDetailActivity
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.view.MaterialLoadMoreView
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.SwipeRecyclerView

/**
 * pageType is compared as text with each complaint's getDealStatus(), so it must use the same
 * numeric form as the server's status values.
 */
class ComplaintListFragment(private var pageType : Int) : Fragment(){

    private val tag="ComplaintListFragment"
    /**
     * The page to request on the next load-more; loadData resets it to 2 after page 1 arrives, and
     * each non-empty later page adds 1.
     */
    private var index=1                                                       //当前页
    /**
     * The adapter is built on this same list, so it must be cleared and refilled rather than
     * reassigned.
     */
    private var complaintList = ArrayList<Complaint>()                        //投诉列表数据
    private val complaintReportServer by lazy {ComplaintReportServer()}       //投诉Server
    private lateinit var universalAdapter : UniversalAdapter<Complaint>                 //投诉adapter
    private lateinit var rootView : View                                      //主界面view
    private var pageSize = 10

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_complaint_list,container,false)
        // initAdapter must run first, because initView attaches universalAdapter to the recycler
        // view.
        initAdapter()
        initView()
        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            // Reloads page 1 each time the fragment becomes visible to the user.
            loadData()
        }
    }

    private fun loadData(){
        // setUserVisibleHint can be called before onCreateView has set rootView, so the empty view
        // is only shown once the view exists.
        if (::rootView.isInitialized){
            if (complaintList.size == 0){
                rootView.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE   //显示空白页

            }
        }
        // Always asks for page 1, whatever index holds.
        complaintReportServer.sendGetComplaintListRequest(1,pageSize,object : ComplaintReportServer.OnGetComplaintListListener{
            override fun response(code: String, message: String, complaints: MutableList<Complaint>) {
                Handler(Looper.getMainLooper()).post {
                    rootView.findViewById<SmartRefreshLayout>(R.id.srl_complaint_list).finishRefresh()//刷新成功
                    // A response counts as success only when code is neither "0" nor the text
                    // "null".
                    if (code != "0" && code != "null"){

                        //过滤返回的数据,留下需要展示的投诉
                        for (i in complaints.size-1 downTo 0){
                            // Walking backwards keeps the unvisited indexes valid. With three
                            // items, removing index 2 leaves indexes 0 and 1 in place.
                            if (complaints[i].getDealStatus() != pageType.toString())
                                complaints.removeAt(i)
                        }

                        if (complaints.size != 0)
                            rootView.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
                        else
                            rootView.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE

                        // Page 1 has been used, so the next load-more asks for page 2.
                        index = 2 //下一页
                        // Reopens load-more, because a refresh may follow a call that set hasMore
                        // to false.
                        rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).loadMoreFinish(false, true)
                        // clear plus addAll keeps the list object the adapter holds.
                        complaintList.clear()
                        complaintList.addAll(complaints)
                        universalAdapter.refresh(complaintList)
                    }else{
                        rootView.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE
                        ToastUtil.show(activity,message)
                    }
                }
            }
        })
    }

    //初始化adapter
    private fun initAdapter(){
        universalAdapter = UniversalAdapter(complaintList, R.layout.item_complaint, object : UniversalAdapter.OnBindViewListener<Complaint>{
            override fun onBindView(viewHolder: UniversalAdapter<Complaint>.ViewHolder, position: Int) {
                // Reads from the shared list by position, so the list must already match what the
                // adapter last refreshed with.
                val complaint = complaintList[position]
                viewHolder.itemView.findViewById<TextView>(R.id.tv_complaint_type).text = complaint.getType()
                viewHolder.itemView.findViewById<TextView>(R.id.tv_complaint_content).text = complaint.getDescType()
                viewHolder.itemView.findViewById<TextView>(R.id.tv_complaint_explain).text = complaint.getComplainDescription()
                viewHolder.itemView.findViewById<TextView>(R.id.tv_date).text = complaint.getCreateTime()

                // Any status that is not pending is shown as processed. toInt requires the status
                // to be a numeric string.
                if (complaint.getDealStatus().toInt() == ResultCodes.dealStatusPending) {
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_complaint_state).setText(R.string.pending)
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_complaint_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_yellow)
                }else{
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_complaint_state).setText(R.string.processed)
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_complaint_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_blue)

                }

                viewHolder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener{
                    // The whole complaint goes to the detail screen under the key "complaint".
                    startActivity(Intent(activity,ComplaintDetailActivity::class.java).apply {
                        putExtra("complaint",complaint)
                    })
                }
            }
        })
    }

    //初始化界面
    private fun initView(){

        // Stays hidden until the first response decides whether there is data.
        rootView.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
        // activity!! throws if the fragment is not attached. It is attached during onCreateView.
        complaintReportServer.initContext(activity!!)

        //初始化投诉列表
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).run {
            layoutManager = LinearLayoutManager(activity)
            adapter = universalAdapter
        }

        //初始化列表加载更多样式设置
        val loadMoreView = MaterialLoadMoreView(activity)
        // Marks the list as not empty and having more, so scrolling to the end triggers
        // onLoadMore.
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).loadMoreFinish(false, true)
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).addFooterView(loadMoreView)
        // One view acts both as the footer and as the load-more indicator.
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).setLoadMoreView(loadMoreView)

        //列表加载更多回调
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener {
            override fun onLoadMore() {
                // index counts server pages, not shown rows. A page whose complaints are all
                // filtered out still moves index forward.
                complaintReportServer.sendGetComplaintListRequest(index,pageSize,object : ComplaintReportServer.OnGetComplaintListListener{
                    override fun response(code: String, message: String, complaints: MutableList<Complaint>) {
                        Handler(Looper.getMainLooper()).post{
                            rootView.findViewById<SmartRefreshLayout>(R.id.srl_complaint_list).finishRefresh()//刷新成功
                            if (code != "0" && code != "null"){
                                // Only an empty server page ends paging. For example, a page of 10
                                // complaints with none matching adds no rows, but index still goes
                                // up by 1.
                                if (complaints.size != 0){
                                    complaintList.addAll(complaints.filter { it.getDealStatus() == pageType.toString() })
                                    universalAdapter.refresh(complaintList)
                                    rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).loadMoreFinish(false, true)
                                    // Advances only after a non-empty page, so a failed request is
                                    // retried on the same page.
                                    index += 1
                                }else{
                                    // With hasMore false, the list stops calling onLoadMore until
                                    // loadData reopens it.
                                    rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).loadMoreFinish(false, false)
                                    ToastUtil.show(activity,R.string.hint_no_more_notice)
                                }
                            }else{
                                ToastUtil.show(activity,message)
                                // Leaves hasMore true so the user can scroll again to retry the
                                // same page.
                                rootView.findViewById<SwipeRecyclerView>(R.id.rv_complaint_list).loadMoreFinish(false, true)
                            }
                        }
                    }
                })
            }
        })

        //下拉刷新
        rootView.findViewById<SmartRefreshLayout>(R.id.srl_complaint_list).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Pull-to-refresh goes through loadData, which replaces the list and resets index.
                loadData()
            }
        })
    }
}
