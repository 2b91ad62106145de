/*
 * Shows the current house's repair records fetched with status argument "2", in a pull-to-refresh
 * layout around a swipe recycler view that loads more pages as the user scrolls. Becoming visible
 * or pulling down calls requestRepairList, which always fetches the first page and replaces the
 * list. Reaching the end of the list sends a request for the page held in page and appends the
 * result. Both paths share handledList and page, and both post their callbacks to the main looper
 * before they touch any view.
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
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.RepairRecord
import com.rentafen.icommunity.biz.server.RepairServer
import com.rentafen.icommunity.ui.activity.BrowsePhotoActivity
import com.rentafen.icommunity.ui.activity.RepairRecordDetailActivity
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.view.MaterialLoadMoreView
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class RepairHandledFragment : Fragment() {
    private val tag = "RepairHandledFragment"

    /**
     * Assigned in onCreateView; only requestRepairList checks that it is initialized, so every
     * other view access assumes onCreateView has already run.
     */
    private lateinit var root: View

    /**
     * Must be built by initAdapter before initRecyclerView attaches it to the recycler view.
     */
    private lateinit var universalAdapter: UniversalAdapter<RepairRecord>
    /**
     * The one list the adapter is built on: a refresh clears and refills it, and load more appends
     * to it, so the instance is never swapped.
     */
    private val handledList: ArrayList<RepairRecord> by lazy { ArrayList<RepairRecord>() }

    /**
     * The next page that load more will request. A refresh sets it to 2, and each non-empty
     * appended page adds one: after a refresh, loading 10 records from page 2 leaves it at 3.
     */
    private var page: Int = 1
    /**
     * Number of records requested per page, by both refresh and load more.
     */
    private var pageSize: Int = 10
    /**
     * Created on first use; initRecyclerView gives it the activity context before any request can
     * run.
     */
    private val repairServer: RepairServer by lazy { RepairServer() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The adapter is built first because initRecyclerView assigns it to the recycler view.
        root = inflater.inflate(R.layout.fragment_repair_unhandled, container, false)

        initAdapter()
        initRecyclerView()

        return root
    }

    /**
     * Each time the fragment becomes visible, the first page is reloaded.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            requestRepairList()
        }
    }

    /**
     * Fetches page 1 whatever the value of page; only a successful answer replaces the list and
     * resets paging.
     */
    private fun requestRepairList() {
        // The visibility hint can arrive before the view has been created
        if (this::root.isInitialized) {
            root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
        }

        // The !! throws if no current house is set.
        repairServer.sendGetRepairListRequest(
            CommunityApplication.getInstance().currentHouse!!.houseId,
            "2",
            1,
            pageSize,
            object : RepairServer.OnGetRepairListListener {
                override fun response(
                    code: String,
                    message: String,
                    repairRecordList: MutableList<RepairRecord>
                ) {
                    // Every view update in the callback runs on the main thread by posting it to
                    // the main looper.
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            // The pull-down spinner is stopped on both success and failure.
                            root.findViewById<SmartRefreshLayout>(R.id.srl_repair_unhandled_list)
                                .finishRefresh()
                            // A code of "0" or the text "null" counts as failure: the message is
                            // shown and the list, page and empty state stay as they were.
                            if ("0" == code || "null" == code) {
                                ToastUtil.show(activity, message)
                                return
                            }

                            if (repairRecordList.size != 0) {
                                root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility =
                                    View.GONE
                            } else {
                                root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility =
                                    View.VISIBLE
                            }

                            // Page 1 has just been loaded, so load more continues from page 2.
                            page = 2
                            // Re-enables load more, clearing the no-more state that an empty page
                            // could have set earlier.
                            root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(false, true)
                            // The list is cleared and refilled rather than replaced, because the
                            // adapter reads this same instance.
                            handledList.clear()
                            handledList.addAll(repairRecordList)
                            universalAdapter.refresh(handledList)
                        }
                    })
                }
            })
    }

    /**
     * Binds each row from handledList by position and opens the record's detail screen on click.
     */
    private fun initAdapter() {
        universalAdapter = UniversalAdapter(
            handledList,
            R.layout.item_repair_record,
            object : UniversalAdapter.OnBindViewListener<RepairRecord> {
                override fun onBindView(
                    viewHolder: UniversalAdapter<RepairRecord>.ViewHolder,
                    pos: Int
                ) {
                    // The adapter was built on handledList, so pos indexes the list currently
                    // shown.
                    val repairRecord = handledList[pos]

                    viewHolder.itemView.findViewById<TextView>(R.id.tv_number).text =
                        repairRecord.code
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_date).text =
                        repairRecord.createTime
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_repair_username).text =
                        repairRecord.userName
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_repair_house_number).text =
                        repairRecord.houseName
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_repair_type).text =
                        repairRecord.typeName

                    // The appointment-time and repair-time rows are always hidden in this list.
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_appointment_time).visibility =
                        View.GONE
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_repair_time).visibility =
                        View.GONE

                    // The record captured for this row is passed under the key "repairRecord" when
                    // the row is clicked.
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.rl_root)
                        .setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val intent =
                                        Intent(activity, RepairRecordDetailActivity::class.java)
                                    intent.putExtra("repairRecord", repairRecord)
                                    startActivity(intent)
                                }
                            })
                }
            })
    }

    /**
     * Sets up the layout manager, the adapter, the load-more footer and both listeners; it runs
     * from onCreateView, so activity is not null there.
     */
    private fun initRecyclerView() {

        // The empty view stays hidden until a first-page answer comes back empty.
        root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE

        repairServer.initContext(activity!!)

        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).layoutManager =
            LinearLayoutManager(activity)
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).adapter =
            universalAdapter

        // The same view is added as the footer and set as the load-more view, so it is the
        // indicator the list updates.
        val loadMoreView = MaterialLoadMoreView(activity)
        // Load more starts out enabled, with data marked as not empty and more marked as
        // available.
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(
            false,
            true
        )
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).addFooterView(
            loadMoreView
        )
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).setLoadMoreView(
            loadMoreView
        )
        root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).setLoadMoreListener(
            object : SwipeRecyclerView.LoadMoreListener {
                override fun onLoadMore() {

                    // Requests the page counter's value, so a failed or empty answer leaves page
                    // unchanged and the next attempt asks for the same page again.
                    repairServer.sendGetRepairListRequest(
                        CommunityApplication.getInstance().currentHouse!!.houseId,
                        "2",
                        page,
                        pageSize,
                        object : RepairServer.OnGetRepairListListener {
                            override fun response(
                                code: String,
                                message: String,
                                repairRecordList: MutableList<RepairRecord>
                            ) {
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        root.findViewById<SmartRefreshLayout>(R.id.srl_repair_unhandled_list)
                                            .finishRefresh()

                                        // Only a code other than "0" and "null" may change the
                                        // list.
                                        if ("0" != code && "null" != code) {
                                            // A non-empty page is appended; an empty page stops
                                            // loading more.
                                            if (repairRecordList.size != 0) {
                                                handledList.addAll(repairRecordList)
                                                universalAdapter.refresh(handledList)
                                                root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(
                                                    false,
                                                    true
                                                )
                                                // The counter moves on only after records were
                                                // appended.
                                                page++
                                            } else run {
                                                // An empty page marks the end of the data: further
                                                // load-more calls stop until a refresh resets the
                                                // state, and a hint is shown.
                                                root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list)
                                                    .loadMoreFinish(
                                                        false,
                                                        false
                                                    )
                                                ToastUtil.show(
                                                    activity,
                                                    R.string.hint_no_more_notice
                                                )
                                            }
                                        } else {
                                            // On failure the message is shown and load more stays
                                            // enabled, so scrolling again retries the same page.
                                            ToastUtil.show(activity, message)
                                            root.findViewById<SwipeRecyclerView>(R.id.rv_repair_unhandled_list).loadMoreFinish(false, true)
                                        }
                                    }
                                })

                            }
                        })
                }
            })

        // Pulling down reloads from page 1 and discards the pages appended so far.
        root.findViewById<SmartRefreshLayout>(R.id.srl_repair_unhandled_list)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    requestRepairList()
                }
            })

    }

    /**
     * Opens the photo browser at the given position over urlList, passing isOnline through
     * unchanged.
     */
    private fun startBrowserPhotoActivity(
        position: Int,
        isOnline: Boolean,
        urlList: ArrayList<String>
    ) {
        val intent = Intent(activity, BrowsePhotoActivity::class.java)
        intent.putExtra("position", position)
        intent.putExtra("isOnline", isOnline)
        intent.putStringArrayListExtra("urlList", urlList)
        startActivity(intent)
    }
}
