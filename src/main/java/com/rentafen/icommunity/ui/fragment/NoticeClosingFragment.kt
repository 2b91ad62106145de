/*
 * Shows a paged list of notices of type "2" for the current house's community, with
 * pull-to-refresh and load-more. onCreateView builds the adapter and then the recycler. Becoming
 * visible or pulling to refresh calls loadNotices, which fetches page 1 and replaces the list.
 * Load-more fetches the page held in pageIndex and appends it. Both paths share noticeList and
 * pageIndex, and each posts its server callback to the main looper before touching any views.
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
import com.rentafen.icommunity.ui.activity.WebViewActivity
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.view.MaterialLoadMoreView
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.SwipeRecyclerView

/**
 * 结案
 */
class NoticeClosingFragment : Fragment() {
    private val tag = "NoticeClosingFragment"
    /**
     * 获取消息提示服务代理
     * 懒加载
     */
    private val messageInfoServer: MessageInfoServer by lazy { MessageInfoServer() }
    /**
     * 当前页面根布局
     */
    private lateinit var rootView: View
    /**
     * This is the same list instance that is handed to the adapter, so both loaders change it in
     * place and then call refresh instead of replacing it.
     */
    private lateinit var noticeList: ArrayList<Notice>
    /**
     * 通告适配器
     */
    private lateinit var universalAdapter: UniversalAdapter<Notice>
    /**
     * This is the next page for load-more to request. A first-page load resets it to 2, and each
     * non-empty append adds one. For example, after a refresh a load-more asks for page 2, and if
     * that page returns items it becomes 3.
     */
    private var pageIndex = 1
    private var pageSize = 10

    /**
     * initAdapter must run before initRecyclerView, because the latter passes universalAdapter to
     * setAdapter and reading the lateinit field earlier would throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_notice_closing, container, false)
        initAdapter()
        initRecyclerView()
        return rootView
    }

    /**
     * This fires each time the page becomes visible, so switching back to it fetches page 1 again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            loadNotices()
        }
    }

    /**
     * If there is no current house or its communityId is empty, the method shows a toast, stops
     * the refresh spinner and sends no request. It uses view? here because the fragment's view may
     * not exist yet.
     */
    private fun loadNotices() {
        if (CommunityApplication.getInstance().currentHouse == null) {
            ToastUtil.show(activity, R.string.hint_unbound)
            view?.findViewById<SmartRefreshLayout>(R.id.srl_notice_closing_list)?.finishRefresh()
            return
        } else {
            if (CommunityApplication.getInstance().currentHouse!!.communityId == "") {
                ToastUtil.show(activity, R.string.hint_unbound)
                view?.findViewById<SmartRefreshLayout>(R.id.srl_notice_closing_list)?.finishRefresh()
                return
            }
        }
        //获取消息请求服务
        messageInfoServer.sendMessageInfoRequest(CommunityApplication.getInstance().currentHouse!!.communityId, "2", 1, pageSize, object : MessageInfoServer.OnMessageInfoListener {
            override fun response(code: String, message: String, notices: List<Notice>) {
                // The listener may run off the main thread, so all view and adapter work is posted
                // to the main looper.
                Handler(Looper.getMainLooper()).post {
                    rootView.findViewById<SmartRefreshLayout>(R.id.srl_notice_closing_list).finishRefresh()
                    // Any code other than "0" and the literal string "null" counts as success. On
                    // failure the server message is toasted and the current list stays as it is.
                    if (code != "0" && code != "null") {
                        if (notices.size != 0) {
                            rootView.findViewById<FrameLayout>(R.id.fl_data_empty).setVisibility(View.GONE)
                        } else {
                            rootView.findViewById<FrameLayout>(R.id.fl_data_empty).setVisibility(View.VISIBLE)
                        }
                        pageIndex = 2
                        // The method clears the list and refills it rather than creating a new
                        // one, so the adapter's reference stays valid.
                        noticeList.clear()
                        noticeList.addAll(notices)
                        universalAdapter.refresh(noticeList)
                    } else
                        ToastUtil.show(activity, message)
                }
            }
        })
    }

    /**
     * 通知适配器(UniversalAdapter)
     */
    private fun initAdapter() {
        noticeList = ArrayList()
        universalAdapter = UniversalAdapter(noticeList, R.layout.item_notice, object : UniversalAdapter.OnBindViewListener<Notice> {
            /**
             * 数据和Item控件间的绑定
             */
            override fun onBindView(viewHolder: UniversalAdapter<Notice>.ViewHolder, position: Int) {
                // The notice is captured for this row, so the click listener below opens this
                // item's own URL.
                var notice = noticeList[position]
                viewHolder.itemView.findViewById<TextView>(R.id.tv_title).text = notice.messageTitle
                viewHolder.itemView.findViewById<TextView>(R.id.tv_date).text = notice.createTime
                viewHolder.itemView.findViewById<TextView>(R.id.tv_context).text = notice.messageContent
                // Each bind resets the load-more footer to its "more available" state.
                rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).loadMoreFinish(false, true)
                // Only messageType "2" sets the yellow tip background on the type marker.
                if (notice.messageType == "2") {
                    viewHolder.itemView.findViewById<View>(R.id.view_notice_type).setBackgroundResource(R.mipmap.zhsq_process_img_yellowtips)
                }
                //Item点击
                viewHolder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                            //跳转关联的url
                            var intent: Intent = Intent(getActivity(), WebViewActivity::class.java)
                            // These extras give WebViewActivity the title, URL and content, plus
                            // two flags that enable sharing from a notice.
                            intent.putExtra("title", notice.messageTitle)
                            intent.putExtra("url", notice.redirectUrl)
                            intent.putExtra("isShare", true)
                            intent.putExtra("isFromNoticeShare", true)
                            intent.putExtra("content", notice.messageContent)
                            startActivity(intent)
                    }
                })
            }
        })
    }

    /**
     * Recycler初始化
     */
    private fun initRecyclerView() {
        // activity!! throws if the fragment is not attached. The server needs this context before
        // any request is sent.
        messageInfoServer.initContext(activity!!)
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).setLayoutManager(LinearLayoutManager(activity))
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).setAdapter(universalAdapter)
        //布局加载更多
        var loadMoreView = MaterialLoadMoreView(activity)
        //加载完成状态 true为显示“上拉加载更多”，false为显示“已加载全部”
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).loadMoreFinish(false, true)
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).addFooterView(loadMoreView)
        // The same view is added as a footer and registered as the load-more indicator.
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).setLoadMoreView(loadMoreView)
        rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener {
            /**
             * 加载更多监听
             */
            override fun onLoadMore() {
                // This requests the page in pageIndex with the same type and size as loadNotices.
                messageInfoServer.sendMessageInfoRequest(CommunityApplication.getInstance().currentHouse!!.communityId, "2", pageIndex, pageSize, object : MessageInfoServer.OnMessageInfoListener {
                    override fun response(code: String, message: String, notices: List<Notice>) {
                        Handler(Looper.getMainLooper()).post {
                            rootView.findViewById<SmartRefreshLayout>(R.id.srl_notice_closing_list).finishRefresh()
                            if (code != "0" && code != "null") {
                                if (notices.size != 0) {
                                    noticeList.addAll(notices)
                                    universalAdapter.refresh(noticeList)

                                    // pageIndex advances only after a non-empty page is appended,
                                    // so an empty page leaves it unchanged.
                                    rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).loadMoreFinish(false, true)
                                    pageIndex++
                                } else {
                                    //false为显示“已加载全部”
                                    rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).loadMoreFinish(false, false)
                                    ToastUtil.show(activity, R.string.hint_no_more_notice)
                                }
                            } else {
                                ToastUtil.show(activity, message)
                                // On failure the footer returns to "more available" and pageIndex
                                // is unchanged, so the next pull-up asks for the same page again.
                                rootView.findViewById<SwipeRecyclerView>(R.id.rv_notice_closing_list).loadMoreFinish(false, true)
                            }
                        }
                    }
                })
            }
        })
        // Pull-to-refresh reuses loadNotices, which resets the list to page 1 and sets pageIndex
        // back to 2.
        rootView.findViewById<SmartRefreshLayout>(R.id.srl_notice_closing_list).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                loadNotices()
            }
        })
    }
}
