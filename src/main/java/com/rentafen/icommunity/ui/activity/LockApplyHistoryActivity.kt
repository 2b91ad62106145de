/*
 * Shows a paged list of lock installation applications in a list that supports pull-to-refresh and
 * load-more. onCreate sets up the toolbar, builds the adapter over mLockApplyHistoryList, attaches
 * it to the list and then requests the first page. Each server response is posted to the main
 * looper. A non-empty page is appended and advances page, while pull-to-refresh resets page to 1
 * and clears the list before fetching again. The adapter is lateinit, so initView must run before
 * initRecyclerView reads mUniversalAdapter.
 */
package com.rentafen.icommunity.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.LockApplyHistory
import com.rentafen.icommunity.biz.server.LockServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.view.MaterialLoadMoreView
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration

class LockApplyHistoryActivity : BaseActivity() {
    private val TAG = "LockApplyHistoryActivity"
    /**
     * Assigned in initView; any access before that throws, which is why onCreate calls initView
     * ahead of initRecyclerView.
     */
    private lateinit var mUniversalAdapter: UniversalAdapter<LockApplyHistory>

    private var mSelectedHouse: House? = null

    /**
     * Rows shared with the adapter: onBindView reads from it by position, initLockApplyHistoryList
     * appends to it and the refresh listener clears it.
     */
    private val mLockApplyHistoryList by lazy {
        ArrayList<LockApplyHistory>()
    }

    private val mLockServer by lazy {
        LockServer()
    }


    /**
     * Number of the next page to request. It starts at 1 and grows by one after each non-empty
     * page, so after two pages of 10 rows it is 3. Pull-to-refresh sets it back to 1.
     */
    private var page = 1
    private var pageSize = 10  //分页查询每页记录数量

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_apply_history)
        setStatusBarLightMode(this@LockApplyHistoryActivity)
        initToolBar()
        initListener()
        // The order matters: initView creates the adapter that initRecyclerView attaches, and
        // initData runs last, after the server has its context and the listeners are registered.
        initView()
        initRecyclerView()
        initData()
    }


    private fun initView() {
        mUniversalAdapter = UniversalAdapter<LockApplyHistory>(mLockApplyHistoryList, R.layout.item_lock_apply_history,
            object : UniversalAdapter.OnBindViewListener<LockApplyHistory> {
                override fun onBindView(viewHolder: UniversalAdapter<LockApplyHistory>.ViewHolder, position:Int) {
                    val lockApplyHistory = mLockApplyHistoryList[position]
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_lock_order_id).text = lockApplyHistory.applyNo
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_apply_time).text = lockApplyHistory.createTime
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_house_address).text = lockApplyHistory.houseAddress
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_appointment_date).text = lockApplyHistory.subDate
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_appointment_time).text = lockApplyHistory.subTime
                    // Status "0" is pending, "1" is in progress and "2" is installed. Only "2"
                    // shows the installation row, filled with dealTime. Any other value matches no
                    // branch, so the recycled row keeps the status text, colour and visibility it
                    // last had.
                    when (lockApplyHistory.status) {
                        "0" -> {
                            viewHolder.itemView.findViewById<TextView>(R.id.tv_status).setText(R.string.pending)
                            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_title).setBackgroundResource(R.color.lock_title_fault_color)
                            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_installation_time).visibility = View.GONE
                        }
                        "1" -> {
                            viewHolder.itemView.findViewById<TextView>(R.id.tv_status).setText(R.string.in_progress)
                            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_title).setBackgroundResource(R.color.lock_title_normal_color)
                            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_installation_time).visibility = View.GONE
                        }
                        "2" -> {
                            viewHolder.itemView.findViewById<TextView>(R.id.tv_status).setText(R.string.installed)
                            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_title).setBackgroundResource(R.color.vehicle_normal_color)
                            viewHolder.itemView.findViewById<TextView>(R.id.tv_installation_time).text = lockApplyHistory.dealTime
                            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_installation_time).visibility = View.VISIBLE
                        }
                    }
                }
            })
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        //去掉标题
        toolbar.title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.lock_apply_history)

        //点击左上角返回图标关闭页面
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@LockApplyHistoryActivity.finish()
            }
        })
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
    }

    private fun initRecyclerView() {
        // 初始化服务
        mLockServer.initContext(this)

        val swipeRecyclerView = findViewById<SwipeRecyclerView>(R.id.rv_lock_list)
        val linearLayoutManager: LinearLayoutManager = LinearLayoutManager(this,  LinearLayoutManager.VERTICAL, false)
        swipeRecyclerView.layoutManager = linearLayoutManager
        // Rows are separated by a transparent decoration sized from 20dp converted to pixels.
        val decor = DefaultItemDecoration(Color.TRANSPARENT, -1, DensityUtil.dip2px(this, 20f))
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).addItemDecoration(decor)
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).adapter = mUniversalAdapter
        val loadMoreView = MaterialLoadMoreView(this)
        // Starts in the state "not empty, more available", so reaching the footer can trigger
        // onLoadMore.
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).loadMoreFinish(false, true)
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).addFooterView(loadMoreView)
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).setLoadMoreView(loadMoreView)

        // initData requests the current value of page, which already points past the last page
        // loaded.
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener {
            override fun onLoadMore() {
                initData()
            }
        });

        findViewById<SmartRefreshLayout>(R.id.srl_lock_list).setOnRefreshListener(object: OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // Reset before fetching so the first page replaces the old rows instead of being
                // appended to them. notifyDataSetChanged clears the visible rows right away.
                page = 1
                mLockApplyHistoryList.clear()
                mUniversalAdapter.notifyDataSetChanged()
                initData()
                }
        })


    }

    private fun initData() {
        mLockServer.sendGetLockApplyHistoryListRequest(page, pageSize, object : LockServer.OnGetLockApplyHistoryListListener {
            override fun response(code: String, message: String, list: MutableList<LockApplyHistory>?) {
                // The callback thread is not assumed, so the views and the shared list are only
                // touched inside this posted Runnable on the main thread.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // Called for every outcome, including errors, so the refresh spinner never
                        // stays open.
                        findViewById<SmartRefreshLayout>(R.id.srl_lock_list).finishRefresh()
                        when (code) {
                            "0", "null" -> {
                                ToastUtil.show(this@LockApplyHistoryActivity, message)
                            }
                            else -> {
                                if (list != null) {
                                    // An empty page disables load-more and returns before the page
                                    // counter moves, so page stays where it was; an empty first page
                                    // shows the empty view.
                                    if (list.size == 0) {
                                        // For an empty first page this shows the empty view. For a
                                        // later empty page it hides that view and appends nothing.
                                        initLockApplyHistoryList(list)
                                        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).loadMoreFinish(false, false);
                                        ToastUtil.show(this@LockApplyHistoryActivity, R.string.hint_no_more)
                                        return
                                    } else {
                                        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).loadMoreFinish(false, true);
                                    }
                                    initLockApplyHistoryList(list)
                                    // Advanced only after rows were added. For example, a first
                                    // page of 10 items moves page from 1 to 2.
                                    page = page + 1
                                } else {
                                    // A missing list turns load-more off without a toast and
                                    // leaves page as it is.
                                    findViewById<SwipeRecyclerView>(R.id.rv_lock_list).loadMoreFinish(false, false);
                                }
                            }
                        }
                    }
                })
            }
        })
    }

    private fun initLockApplyHistoryList(lockApplyHistoryList: List<LockApplyHistory>) {
        // The empty view appears only when the first page has no rows. Later empty pages keep the
        // rows already shown.
        if (lockApplyHistoryList.isEmpty() && page == 1) {
            findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
            mLockApplyHistoryList.addAll(lockApplyHistoryList)
            // Hands the adapter the same list instance it was built with, now holding the appended
            // rows.
            mUniversalAdapter.refresh(mLockApplyHistoryList)
        }
    }

    /**
     * Called from onCreate but registers nothing.
     */
    private fun initListener() {
    }
}
