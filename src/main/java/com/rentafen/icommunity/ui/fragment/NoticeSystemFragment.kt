/*
 * Shows a paged list of system notices for the current house's community. On each resume, the
 * cached list from ReservoirHelper is shown first. initData then asks MessageInfoServer for page 1
 * of type "2" and replaces both the cache and the list. Load-more appends later pages from
 * pageIndex, and pull-to-refresh reruns initData. Every server reply is posted to the main looper
 * before any view is touched, and all views are reached through root.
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
import com.rentafen.icommunity.biz.response.Notice
import com.rentafen.icommunity.biz.server.MessageInfoServer
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.WebViewActivity
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.view.MaterialLoadMoreView
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class NoticeSystemFragment : Fragment() {

    /**
     * Created on first use. initView must call initContext on it before any request is sent.
     */
    private val mMessageInfoServer: MessageInfoServer by lazy { MessageInfoServer() }

    private lateinit var root: View
    private lateinit var mUniversalAdapter: UniversalAdapter<Notice>
    /**
     * This is the same list object the adapter was built with, so clearing it or adding to it
     * changes what the adapter shows.
     */
    private lateinit var mNoticeList: MutableList<Notice>

    private val TAG = "NoticeSystemFragment"

    /**
     * 页码，从1开始，调用上拉加载则自增
     */
    private var pageIndex = 1
    /**
     * 列表条数
     */
    private var pageSize = 10

    /**
     * 生命周期方法：创建视图，在该方法中添加ui
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The view is inflated without attaching it. It is kept in root because later callbacks
        // look up views through it.
        root = inflater.inflate(R.layout.fragment_notice_system, container, false)
        // Order matters: initRecyclerView creates mNoticeList and the adapter that initView
        // attaches. Swapping the two calls would throw on the uninitialized lateinit adapter.
        initRecyclerView()
        initView()
        return root
    }

    override fun onResume() {
        super.onResume()
        // The cached list fills the screen while the request runs. initNoticeList also resets
        // pageIndex to 2.
        initNoticeList(ReservoirHelper.getSystemNoticeList())
        initData()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // This can fire before the fragment is attached, so the activity check stops initData
        // until there is a context. It can also send a second request alongside onResume.
        if (isVisibleToUser) {
            if (activity != null) {
                initData()
            }
        }
    }

    private fun initData() {
        // A missing house and an empty communityId are handled the same way: the unbound hint is
        // shown and any running refresh spinner is stopped. The view is read with a null check
        // because this path can run before onCreateView.
        if (CommunityApplication.getInstance().currentHouse == null) {
            ToastUtil.show(activity, R.string.hint_unbound)
            view?.findViewById<SmartRefreshLayout>(R.id.srl_notice_system_list)?.finishRefresh()
            return
        }

        val house = CommunityApplication.getInstance().currentHouse

        if (house!!.communityId == "") {
            ToastUtil.show(activity, R.string.hint_unbound)
            view?.findViewById<SmartRefreshLayout>(R.id.srl_notice_system_list)?.finishRefresh()
            return
        }

        // The request always asks for page 1, whatever pageIndex holds, with pageSize items of
        // type "2".
        mMessageInfoServer.sendMessageInfoRequest(CommunityApplication.getInstance().currentHouse!!.communityId, "2", 1, pageSize, object : MessageInfoServer.OnMessageInfoListener {
            override fun response(code: String, message: String, noticeList: List<Notice>) {
                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        root.findViewById<SmartRefreshLayout>(R.id.srl_notice_system_list).finishRefresh()
                        // Any code other than the strings "0" and "null" counts as success. For
                        // example, "1" caches and shows the list, while "0" only toasts the
                        // message.
                        if (code != "0" && code != "null") {
                            // The cache is written first, so the next onResume starts from this
                            // list.
                            ReservoirHelper.setSystemNoticeList(noticeList)
                            initNoticeList(noticeList)
                        } else {
                            ToastUtil.show(activity, message)
                        }

                    }
                })
            }
        })
    }

    /**
     * 初始化列表
     */
    private fun initRecyclerView() {
        /*通知列表*/
        mNoticeList = ArrayList()
        /*通知列表适配器*/
        val onBindViewListener = object : UniversalAdapter.OnBindViewListener<Notice> {
            // Each row is read from mNoticeList by position, which is the same list the adapter
            // holds.
            override fun onBindView(holder: UniversalAdapter<Notice>.ViewHolder, position: Int) {
                val notice = mNoticeList[position]
                holder.itemView.findViewById<TextView>(R.id.tv_title).text = notice.messageTitle
                holder.itemView.findViewById<TextView>(R.id.tv_date).text = notice.createTime
                holder.itemView.findViewById<TextView>(R.id.tv_context).text = notice.messageContent
                // Every bind calls loadMoreFinish(false, true) on the list, which keeps load-more
                // armed while rows are drawn.
                root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).loadMoreFinish(false, true)

                // Only type "2" sets the yellow tip background. Other types keep whatever the
                // row's view already has.
                if (notice.messageType == "2") {
                    holder.itemView.findViewById<View>(R.id.view_notice_type).setBackgroundResource(R.mipmap.zhsq_process_img_yellowtips)
                }

                // A tap opens WebViewActivity with the notice's title, redirect URL and content,
                // and sets both share flags to true.
                holder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        intent.putExtra("title", notice.messageTitle)
                        intent.putExtra("url", notice.redirectUrl)
                        intent.putExtra("isShare", true)
                        intent.putExtra("isFromNoticeShare", true)
                        intent.putExtra("content", notice.messageContent)
                        startActivity(intent)
                    }
                })
            }
        }
        // The cast holds because mNoticeList was just created as an ArrayList.
        mUniversalAdapter = UniversalAdapter<Notice>(mNoticeList as ArrayList<Notice>, R.layout.item_notice, onBindViewListener)
    }

    private fun initView() {
        // activity!! throws if the fragment is detached. Here it runs from onCreateView.
        mMessageInfoServer.initContext(activity!!)
        /**
         * 列表刷新
         */
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).layoutManager = LinearLayoutManager(activity)
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).adapter = mUniversalAdapter

        // One view serves as both the footer and the load-more indicator. The
        // loadMoreFinish(false, true) call before it arms the first load-more.
        val loadMoreView = MaterialLoadMoreView(activity)
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).loadMoreFinish(false, true)
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).addFooterView(loadMoreView)
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).setLoadMoreView(loadMoreView)
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener {
            override fun onLoadMore() {
                // Without a bound house (the cached list can still be shown) load more stops.
                val house = CommunityApplication.getInstance().currentHouse
                    ?: return root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).loadMoreFinish(false, false)
                // This request uses pageIndex, which is 2 right after a refresh or a resume.
                mMessageInfoServer.sendMessageInfoRequest(house.communityId, "2", pageIndex, pageSize, object : MessageInfoServer.OnMessageInfoListener {
                    override fun response(code: String, message: String, noticeList: List<Notice>) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post(object : Runnable {
                            override fun run() {
                                // finishRefresh is called here too, even though this path comes
                                // from load-more.
                                root.findViewById<SmartRefreshLayout>(R.id.srl_notice_system_list).finishRefresh()
                                if (code != "0" && code != "null") {
                                    // An empty page means there is nothing more to load. pageIndex
                                    // only advances after a non-empty page, so the next load-more
                                    // asks for the same page again.
                                    if (noticeList.size != 0) {
                                        mNoticeList.addAll(noticeList)
                                        mUniversalAdapter.refresh(mNoticeList as ArrayList<Notice>)
                                        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).loadMoreFinish(false, true)
                                        pageIndex++
                                        return
                                    }
                                    root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).loadMoreFinish(false, false)
                                    ToastUtil.show(activity, R.string.hint_no_more_notice)
                                } else {
                                    // On failure, hasMore stays true and pageIndex is unchanged,
                                    // so scrolling again retries the same page.
                                    ToastUtil.show(activity, message)
                                    root.findViewById<SwipeRecyclerView>(R.id.rv_notice_system_list).loadMoreFinish(false, true)
                                }
                            }
                        })
                    }
                })
            }
        })

        // Pull-to-refresh reloads page 1, and initNoticeList then resets pageIndex to 2.
        root.findViewById<SmartRefreshLayout>(R.id.srl_notice_system_list).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                initData()
            }
        })

    }

    /**
     * 初始化通知列表
     */
    private fun initNoticeList(listData: List<Notice>) {
        // The empty-state frame is shown only when the incoming list has no items.
        if (listData.isNotEmpty()) {
            root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
        } else {
            root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE
        }
        // Page 1 is already shown here, so the next load-more asks for page 2; with pageSize = 10 it
        // then fetches items 11–20.
        pageIndex = 2
        // The list is cleared and refilled instead of replaced, so the adapter and the row binder
        // keep reading the same instance.
        mNoticeList.clear()
        mNoticeList.addAll(listData)
        mUniversalAdapter.refresh(mNoticeList as ArrayList<Notice>)
    }

    /**
     * 生命周期方法：销毁视图时调用
     */
    override fun onDestroyView() {
        // Nothing beyond the default is released here, and root keeps pointing at the old view.
        super.onDestroyView()
    }

}
