/*
 * Shows a paged list of lock repair records fetched from RepairServer for the given pageType, with
 * pull-to-refresh and load-more. onCreateView builds the adapter before wiring the views. initData
 * reloads page 1 whenever the fragment becomes visible or is pulled to refresh, and the load-more
 * listener appends the next page. Both response handlers post to the main looper before touching
 * views, and they share repairLockList and the page counter.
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
import com.rentafen.icommunity.biz.response.RepairLockRecord
import com.rentafen.icommunity.biz.server.RepairServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.activity.BrowsePhotoActivity
import com.rentafen.icommunity.ui.activity.RepairLockRecordDetailActivity
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.view.MaterialLoadMoreView
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.SwipeRecyclerView

/**
 * pageType is passed unchanged as the third argument of every list request this fragment sends.
 */
class RepairLockListFragment(private var pageType: Int) : Fragment() {

    private lateinit var root: View
    private val TAG = "RepairUnhandledFragment"
    /**
     * Backing list handed to the adapter at construction. initData replaces its contents and
     * load-more appends to it, always in place, so the adapter keeps seeing the same instance.
     */
    private val repairLockList: ArrayList<RepairLockRecord>  by lazy { arrayListOf() }
    private lateinit var universalAdapter : UniversalAdapter<RepairLockRecord>
    /**
     * Next page number that load-more will request. initData sets it to 2 after page 1 arrives,
     * and each non-empty load-more response adds one, so after a refresh and one more page it is
     * 3.
     */
    private var page = 1 //页码
    private var pageSize = 10 //页记录数

    //服务
    private val repairServer : RepairServer by lazy { RepairServer() }

    /**
     * Each time the fragment becomes visible to the user, the list reloads from page 1.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            initData()
        }
    }

    /**
     * initRecyclerView must run before initView, because initView assigns universalAdapter to the
     * list view and that lateinit field would throw if it were still unset.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_repair_lock_list, container, false)
        initRecyclerView()
        initView()
        return root
    }

    private fun initData() {
      // The empty placeholder is shown while the request runs only if nothing is loaded yet. The
      // step is skipped when root has not been inflated.
      if (::root.isInitialized && repairLockList.size == 0){root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE}
     // Always requests page 1, whatever the page field holds, so every call restarts the list.
     repairServer.sendGetLockRepairListRequest(1,pageSize,pageType,object : RepairServer.OnGetRepairLockListListener{
         override fun response(code: String, message: String, repairLockRecordList: MutableList<RepairLockRecord>) {
             // View and adapter updates are posted to the main looper so they run on the UI
             // thread.
             Handler(Looper.getMainLooper()).post{
                 root.findViewById<SmartRefreshLayout>(R.id.srl_repair_unhandled_list).finishRefresh()
                 // A code of "0" or the literal "null" counts as failure: the message is toasted
                 // and the list is left as it was. Any other code is taken as success.
                 if (code == "0" || code=="null"){ToastUtil.show(activity,message)}
                 else{
                     if (repairLockRecordList.size!=0){ root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE}//更新数据
                     else{root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE; }
                     // Resets paging for load-more, and loadMoreFinish(false, true) reports that
                     // more data may follow, re-enabling load-more after an earlier end of data.
                     page = 2
                     root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(false, true)
                     // Cleared and refilled in place because the adapter holds this same list
                     // object.
                     repairLockList.clear()
                     repairLockList.addAll(repairLockRecordList)
                     universalAdapter.refresh(repairLockList)
                 }
             }
         }
     })
    }

    private fun initRecyclerView() {
        // 配置Adapter
     universalAdapter = UniversalAdapter(repairLockList, R.layout.item_repair_record, object: UniversalAdapter.OnBindViewListener<RepairLockRecord>{
         override fun onBindView(holder: UniversalAdapter<RepairLockRecord>.ViewHolder, position: Int) {
             val record = repairLockList[position]
             holder.itemView.findViewById<TextView>(R.id.tv_number).text = record.applyNo
             holder.itemView.findViewById<TextView>(R.id.tv_date).text = record.createTime
             holder.itemView.findViewById<TextView>(R.id.tv_repair_username).text = record.name
             holder.itemView.findViewById<TextView>(R.id.tv_repair_house_number).text = record.houseAddress
             // The type string is parsed as an Int and shifted to a zero-based index, so type "1"
             // reads faultTypes[0] and type "3" reads faultTypes[2]. toInt throws on a non-numeric
             // string.
             holder.itemView.findViewById<TextView>(R.id.tv_repair_type).text = ResultCodes.faultTypes[record.type.toInt()-1]
             holder.itemView.findViewById<TextView>(R.id.tv_appointment_time).text = record.subDate + " " + record.subTime
             holder.itemView.findViewById<TextView>(R.id.tv_repair_time).text = record.dealTime

             // Pending hides both the appointment row and the repair-time row. In progress shows
             // only the appointment row. Any other status shows both rows.
             if (record.status.toInt() == ResultCodes.repairStatusPending){
                 holder.itemView.findViewById<TextView>(R.id.tv_repair_state).setText(R.string.pending)
                 holder.itemView.findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_yellow)
                 holder.itemView.findViewById<LinearLayout>(R.id.ll_appointment_time).visibility = View.GONE
                 holder.itemView.findViewById<LinearLayout>(R.id.ll_repair_time).visibility = View.GONE
             }else if (record.status.toInt() == ResultCodes.repairStatusInProgress){
                 holder.itemView.findViewById<TextView>(R.id.tv_repair_state).setText(R.string.in_progress)
                 holder.itemView.findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_green)
                 holder.itemView.findViewById<LinearLayout>(R.id.ll_appointment_time).visibility = View.VISIBLE
                 holder.itemView.findViewById<LinearLayout>(R.id.ll_repair_time).visibility = View.GONE
             }else{
                 holder.itemView.findViewById<TextView>(R.id.tv_repair_state).setText(R.string.repaired)
                 holder.itemView.findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_blue)
                 holder.itemView.findViewById<LinearLayout>(R.id.ll_appointment_time).visibility = View.VISIBLE
                 holder.itemView.findViewById<LinearLayout>(R.id.ll_repair_time).visibility = View.VISIBLE
             }

             // The listener is set again on every bind, so a click opens the detail screen with
             // the record currently bound at this position, passed as the "repairRecord" extra.
             holder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener{
                 val intent = Intent(activity,RepairLockRecordDetailActivity::class.java)
                 intent.putExtra("repairRecord",record)
                 startActivity(intent)
             }
         }

     })
    }

    private fun initView() {
        root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
        // activity!! throws if the fragment is detached. It is reached from onCreateView, while an
        // activity is present.
        repairServer.initContext(activity!!)
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).layoutManager = LinearLayoutManager(activity)
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).adapter = universalAdapter

        val loadMoreView = MaterialLoadMoreView(activity)
        // Marks the list as able to load more before the footer view is attached.
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(false, true)
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).addFooterView(loadMoreView)
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).setLoadMoreView(loadMoreView)
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).setLoadMoreListener(object: SwipeRecyclerView.LoadMoreListener{
            // Requests the page held in the page field, which initData sets to 2 once page 1
            // arrives.
            override fun onLoadMore() {repairServer.sendGetLockRepairListRequest(page,pageSize,pageType,object : RepairServer.OnGetRepairLockListListener{
                override fun response(code: String, message: String, repairLockRecordList: MutableList<RepairLockRecord>) {
                    Handler(Looper.getMainLooper()).post{
                        root.findViewById<SmartRefreshLayout>(R.id.srl_repair_unhandled_list).finishRefresh()
                        // On failure, load-more stays enabled so that scrolling again retries the
                        // same page.
                        if (code == "0" || code=="null"){ToastUtil.show(activity,message); root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(false,true)}
                        else{
                            // page advances only when records arrive, so an empty page never moves
                            // the counter forward.
                            if (repairLockRecordList.size!=0){
                                repairLockList.addAll(repairLockRecordList)
                                universalAdapter.refresh(repairLockList)
                                root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(false,true)
                                page++
                            }//更新数据
                            else{
                                // An empty page turns load-more off (hasMore false) until the next
                                // initData turns it back on.
                                root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(false,false)
                                ToastUtil.show(activity,R.string.hint_no_more_notice)
                            }
                        }
                    }
                }

            }) }
        })
        // Pull-to-refresh reuses initData. The refresh indicator stops inside its response
        // handler.
        root.findViewById<SmartRefreshLayout>(R.id.srl_repair_unhandled_list).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                    initData()
            }
        })

    }

    /**
     * Opens the photo browser with the start position, the online flag and the URL list passed as
     * intent extras.
     */
    private fun startBrowserPhotoActivity(position: Int,isOnline :Boolean, urlList: ArrayList<String>) {
        val intent = Intent(activity, BrowsePhotoActivity::class.java)
        intent.putExtra("position", position)
        intent.putExtra("isOnline", isOnline)
        intent.putStringArrayListExtra("urlList", urlList)
        startActivity(intent)
    }
}
