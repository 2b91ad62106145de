/*
 * Shows a paged list of locks, lets each lock be frozen or unfrozen through a confirmation dialog,
 * and opens the lock application and history screens. onCreate wires the toolbar, listeners,
 * adapter and list in that order, then reads the selected house from the intent and requests the
 * first page. getLockList asks LockServer for page `page`, posts the answer to the main thread,
 * appends it to mLockList and advances the page. Pull-to-refresh clears the list and starts again
 * from page 1, and a successful freeze or unfreeze triggers that refresh automatically. Binding,
 * the dialog and loading all index the same mLockList by position.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.Lock
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.LockServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.view.MaterialLoadMoreView
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration

class LockManageActivity : BaseActivity() {

    private val TAG = "LockManageActivity"

    /**
     * Backing list for the adapter. It only grows by whole pages appended in initLockList and is
     * emptied only by pull-to-refresh, so an adapter position always maps to the same index here.
     */
    private val mLockList: ArrayList<Lock> by lazy { ArrayList<Lock>() }
    /**
     * Next page to request, starting at 1. It advances only after a non-empty page arrives, so a
     * failed or empty response leaves the next request on the same page. With pageSize 10, two
     * full loads leave page at 3 and 20 locks in mLockList.
     */
    private var page = 1
    private var pageSize = 10
    private lateinit var mUniversalAdapter: UniversalAdapter<Lock>
    private val mLockServer: LockServer by lazy { LockServer()}

    private val mHouseServer: HouseServer by lazy { HouseServer() }
    /**
     * Assigned in initData, the last step of onCreate. The toolbar's add button and the apply
     * button forward it to LockApplyActivity when tapped.
     */
    private lateinit var mSelectedHouse : House

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        setStatusBarLightMode(this)
        initToolBar()
        initListener()
        // initView must come before initRecyclerView, because setAdapter reads the lateinit
        // mUniversalAdapter created here.
        initView()
        initRecyclerView()
        // Runs last so the first getLockList response finds the refresh layout, the recycler view
        // and the adapter already set up.
        initData()
    }

    private fun initData(){
        // The intent must carry a House under "currentHouse"; if the extra is missing, the
        // non-null cast throws and the screen fails to start.
        mSelectedHouse = intent.getSerializableExtra("currentHouse") as House
        getLockList()
    }

    private fun initListener(){
        findViewById<TextView>(R.id.tv_apply_lock).setOnClickListener{
            val intent = Intent(this, LockApplyActivity::class.java)
            intent.putExtra("currentHouse",mSelectedHouse)
            intent.putExtra("canSelectHouse",true)
            startActivity(intent)
        }
    }

    private fun initView() {
        mUniversalAdapter = UniversalAdapter<Lock>(mLockList, R.layout.item_lock, object : UniversalAdapter.OnBindViewListener<Lock> {
            override fun onBindView(viewHolder: UniversalAdapter<Lock>.ViewHolder, position: Int) {
                val lock = mLockList[position]
                with(viewHolder.itemView) {
                    findViewById<TextView>(R.id.tv_lock_id).text = lock.lockNo
                    findViewById<TextView>(R.id.tv_house_address).text = lock.houseAddress
                    findViewById<TextView>(R.id.tv_installation_time).text = lock.dealTime
                    // Status codes map to the normal, frozen, arrears and fault texts and title
                    // colours. For any other code these views keep whatever the recycled holder
                    // last showed.
                    when (lock.status) {
                        "0" -> {
                            findViewById<TextView>(R.id.tv_status).setText(R.string.normal)
                            findViewById<LinearLayout>(R.id.ll_title).setBackgroundResource(R.color.lock_title_normal_color)
                            findViewById<TextView>(R.id.tv_frozen).setText(R.string.frozen)
                            // Enabling the row is what lets its click listener open the dialog.
                            // Arrears (status "2") disables it and greys the label instead.
                            findViewById<LinearLayout>(R.id.ll_frozen).isEnabled = true
                        }
                        "1" -> {
                            findViewById<TextView>(R.id.tv_status).setText(R.string.frozen)
                            findViewById<LinearLayout>(R.id.ll_title).setBackgroundResource(R.color.lock_title_frozen_color)
                            findViewById<TextView>(R.id.tv_frozen).setText(R.string.unfrozen)
                            findViewById<LinearLayout>(R.id.ll_frozen).isEnabled = true
                        }
                        "2" -> {
                            findViewById<TextView>(R.id.tv_status).setText(R.string.arrears)
                            findViewById<LinearLayout>(R.id.ll_title).setBackgroundResource(R.color.lock_title_arrears_color)
                            findViewById<TextView>(R.id.tv_frozen).setTextColor(this@LockManageActivity.resources.getColor(R.color.normal_hint_color))
                            findViewById<View>(R.id.view_frozen).setBackgroundResource(R.mipmap.zhsq_sign_btn_un_click)
                            findViewById<LinearLayout>(R.id.ll_frozen).isEnabled = false
                        }
                        "3" -> {
                            findViewById<TextView>(R.id.tv_status).setText(R.string.fault)
                            findViewById<LinearLayout>(R.id.ll_title).setBackgroundResource(R.color.lock_title_fault_color)
                            findViewById<TextView>(R.id.tv_frozen).setText(R.string.frozen)
                            findViewById<LinearLayout>(R.id.ll_frozen).isEnabled = true
                        }
                    }
                    // The listener captures the bound position, and showFrozenDialog reads
                    // mLockList at that index when it opens.
                    findViewById<LinearLayout>(R.id.ll_frozen).setOnClickListener { showFrozenDialog(position) }
                    findViewById<LinearLayout>(R.id.rl_root).setOnClickListener{

                    }
                }
            }
        })
    }

    private fun initToolBar() {
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        toolBar.title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.lock_management)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener {
            finish()
        }
        findViewById<FrameLayout>(R.id.fl_add).setOnClickListener {
            val intent = Intent(this, LockApplyActivity::class.java)
            intent.putExtra("currentHouse",mSelectedHouse)
            intent.putExtra("canSelectHouse",true)
            startActivity(intent)
        }
        findViewById<FrameLayout>(R.id.fl_history).setOnClickListener {
            val intent = Intent(this, LockApplyHistoryActivity::class.java)
            startActivity(intent)
        }
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    private fun initRecyclerView() {
        mLockServer.initContext(this)
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Transparent 20dp spacing between cards. The -1 is passed through to
        // DefaultItemDecoration for the width argument.
        val whiteHeightDivider = DefaultItemDecoration(Color.TRANSPARENT, -1, DensityUtil.dip2px(this, 20f))
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).addItemDecoration(whiteHeightDivider)
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).setAdapter(mUniversalAdapter)
        val mLoadMoreView = MaterialLoadMoreView(this)
        // The first argument says the data is not empty, and the second says more can be loaded,
        // so the footer starts out ready to request further pages.
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).loadMoreFinish(false, true)
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).addFooterView(mLoadMoreView)
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).setLoadMoreView(mLoadMoreView)
        // Load-more reuses getLockList with the current page, which has already been advanced past
        // the last loaded page.
        findViewById<SwipeRecyclerView>(R.id.rv_lock_list).setLoadMoreListener { getLockList() }
        findViewById<SmartRefreshLayout>(R.id.srl_lock_list).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Resetting the page, clearing the list and notifying the adapter before the
                // request keep the fresh page 1 from being appended onto stale rows.
                page = 1
                mLockList.clear()
                mUniversalAdapter.notifyDataSetChanged()
                getLockList()
            }
        })
    }

    private fun showFrozenDialog(position: Int) {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_lock_frozen, null)
        builder.setView(view)
        // show() both builds and displays the dialog; the returned instance is kept so the confirm
        // and cancel handlers can dismiss it.
        val alertDialog = builder.show()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Status and lock number are read once when the dialog opens, so the request sent on
        // confirm uses these values even if the list changes in the meantime.
        val status = mLockList[position].status
        val lockNo = mLockList[position].lockNo
        // Only a frozen lock (status "1") switches the dialog to unfreeze wording; every other
        // status keeps the layout's default texts.
        if (status == "1") {
            view.findViewById<TextView>(R.id.tv_frozen_title).setText(R.string.hint_unfreeze_confirm)
            view.findViewById<TextView>(R.id.tv_freeze_or_not).setText(R.string.hint_unfreeze_or_not)
            view.findViewById<TextView>(R.id.tv_freeze_success).setText(R.string.hint_unfzeeze_success)
        }
        val spanBuilder = SpannableStringBuilder()
        spanBuilder.append(mLockList[position].houseAddress)
        // The colour span covers only the address. The hint is appended afterwards, and
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over it. For a 12-character
        // address, only characters 0 to 12 are coloured.
        spanBuilder.setSpan(ForegroundColorSpan(resources.getColor(R.color.vehicle_house_color)), 0, spanBuilder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanBuilder.append(resources.getString(R.string.hint_of_lock))
        view.findViewById<TextView>(R.id.tv_address).text = spanBuilder
        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            alertDialog.dismiss()
            if (status == "1") {
                // A frozen lock is sent operation 0, and any other status is sent operation 1. The
                // callback is posted to the main thread before it touches the UI.
                mLockServer.sendLockOperateRequest(lockNo, 0, object : LockServer.OnLockOperateListener {
                    override fun response(code: String, info: String) {
                        Handler(Looper.getMainLooper()).post {
                            DialogUtil.dismiss()
                            // The code is compared as text: "0" or the literal "null" counts as
                            // failure and shows the server's info. Any other code starts
                            // autoRefresh, which runs the refresh listener and reloads from page
                            // 1.
                            if (code == "0" || code == "null") {
                                ToastUtil.show(this@LockManageActivity, info)
                            } else {
                                findViewById<SmartRefreshLayout>(R.id.srl_lock_list).autoRefresh()
                            }
                        }
                    }
                })
            } else {
                mLockServer.sendLockOperateRequest(lockNo, 1, object : LockServer.OnLockOperateListener {
                    override fun response(code: String, info: String) {
                        Handler(Looper.getMainLooper()).post {
                            DialogUtil.dismiss()
                            if (code == "0" || code == "null") {
                                ToastUtil.show(this@LockManageActivity, info)
                            } else {
                                findViewById<SmartRefreshLayout>(R.id.srl_lock_list).autoRefresh()
                            }
                        }
                    }
                })
            }
        }
        view.findViewById<View>(R.id.view_cancel).setOnClickListener {
            alertDialog.dismiss()
        }
    }


    private fun getLockList() {
        mLockServer.sendGetLockListRequest(page, pageSize, object : LockServer.OnGetLockListListener {
            override fun response(code: String, info: String, lockList: MutableList<Lock>?) {
                Handler(Looper.getMainLooper()).post {
                    // Stops the pull-to-refresh indicator for every response, whatever its
                    // outcome.
                    findViewById<SmartRefreshLayout>(R.id.srl_lock_list).finishRefresh()
                    // On a failure code, the info is shown and neither the list, the page nor the
                    // load-more state changes.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@LockManageActivity, info)
                    } else {
                        if (lockList != null) {
                            // Any non-empty page keeps load-more open, even a short one. With 13
                            // locks, page 1 returns 10 and page 2 returns 3, and then page 3 comes
                            // back empty and ends loading with the no-more hint.
                            if (lockList.isNotEmpty()) {
                                findViewById<SwipeRecyclerView>(R.id.rv_lock_list).loadMoreFinish(false, true)
                                initLockList(lockList)
                                page++
                            } else {
                                findViewById<SwipeRecyclerView>(R.id.rv_lock_list).loadMoreFinish(false, false)
                                ToastUtil.show(this@LockManageActivity, R.string.hint_no_more)
                            }
                        } else {
                            // A null list ends load-more without showing a message.
                            findViewById<SwipeRecyclerView>(R.id.rv_lock_list).loadMoreFinish(false, false)
                        }
                    }
                }
            }
        })
    }

    private fun initLockList(lockList: List<Lock>) {
        // The empty placeholder appears only when page 1 comes back empty; every other call hides
        // it and appends.
        if (lockList.isEmpty() && page == 1) {
            findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
            mLockList.addAll(lockList)
            // Hands the adapter the same mLockList instance it was built with, now holding all
            // pages loaded so far.
            mUniversalAdapter.refresh(mLockList)
        }
    }
}
