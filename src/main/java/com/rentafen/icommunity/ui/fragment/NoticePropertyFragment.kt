/*
 * Shows the property notices for the current house's community as a paged list, with
 * pull-to-refresh and load-more. It first shows a locally cached list and then asks the server for
 * page 1. onCreateView builds the adapter and list, and onResume shows the cached notices and
 * sends the request. Pull-to-refresh and becoming visible send the page-1 request again. Both
 * server callbacks are posted to the main looper before they touch views. Page 1 replaces the
 * shared mNoticeList and resets pageIndex, while load-more appends the following pages to the same
 * list instance that the adapter holds.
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
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class NoticePropertyFragment : Fragment() {

    private val TAG = "NoticePropertyFragment"
    private lateinit var root: View
    private lateinit var mUniversalAdapter: UniversalAdapter<Notice>
    /**
     * The same ArrayList instance is given to the adapter, and it is only changed in place (clear,
     * addAll), so the adapter and this field always refer to one list.
     */
    private lateinit var mNoticeList: MutableList<Notice>
    /**
     * Next page for load-more to request. It is set to 2 whenever page 1 is shown and goes up by
     * one only after a non-empty page is appended.
     */
    private var pageIndex = 1
    /**
     * Number of notices asked for per request, used by both the page-1 request and load-more.
     */
    private var pageSize = 10

    /**
     * Created on first use; initRecyclerView calls initContext on it during onCreateView, before
     * any request is sent.
     */
    private val mMessageInfoServer by lazy {
        MessageInfoServer()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        root = inflater.inflate(R.layout.fragment_notice_property, container, false)
        // initAdapter must run before initRecyclerView, which attaches mUniversalAdapter; the
        // other order would hit the uninitialized lateinit field.
        initAdapter()
        initRecyclerView()
        return root
    }

    override fun onResume() {
        super.onResume()
        // The cached list fills the screen while the request is pending; initNoticeList also
        // resets paging, so load-more starts from page 2.
        initNoticeList(ReservoirHelper.getPropertyNoticeList())
        initData()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The activity check skips the request when this is called before the fragment is
        // attached.
        if (isVisibleToUser && activity != null) {
            initData()
        }
    }

    /**
     * 请求消息列表
     */
    private fun initData() {
        // A missing house or an empty communityId sends no request; the hint is shown and any
        // running refresh spinner is stopped. The safe call on view covers calls made before the
        // view exists.
        if (CommunityApplication.getInstance().currentHouse == null) {
            ToastUtil.show(activity, R.string.hint_unbound)
            view?.findViewById<SmartRefreshLayout>(R.id.srl_notice_property_list)?.finishRefresh()
            return
        }
        val currentHouse = CommunityApplication.getInstance().currentHouse!!
        if (currentHouse.communityId == "") {
            ToastUtil.show(activity, R.string.hint_unbound)
            view?.findViewById<SmartRefreshLayout>(R.id.srl_notice_property_list)?.finishRefresh()
            return
        }

        // Always asks for page 1, so a refresh drops any extra pages loaded before.
        mMessageInfoServer.sendMessageInfoRequest(CommunityApplication.getInstance().currentHouse!!.communityId,
            "1", 1, pageSize, object : MessageInfoServer.OnMessageInfoListener {
                override fun response(code: String, message: String, noticeList: List<Notice>) {
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post(object : Runnable {
                        override fun run() {
                            root.findViewById<SmartRefreshLayout>(R.id.srl_notice_property_list).finishRefresh()
                            // Only the codes "0" and the text "null" count as failure: the message
                            // is shown and the current list stays. Any other code counts as
                            // success: the notices are cached and replace the list on screen.
                            if (code == "0" || code == "null") {
                                ToastUtil.show(activity, message)
                            } else {
                                ReservoirHelper.setPropertyNoticeList(noticeList)
                                initNoticeList(noticeList)
                            }
                        }
                    })
                }
            })
    }

    private fun initAdapter() {
        mNoticeList = ArrayList()
        // The cast holds because mNoticeList was just created as an ArrayList.
        mUniversalAdapter = UniversalAdapter(mNoticeList as ArrayList<Notice>, R.layout.item_notice,
            object : UniversalAdapter.OnBindViewListener<Notice> {
                override fun onBindView(viewHolder: UniversalAdapter<Notice>.ViewHolder, position: Int) {
                    val notice = mNoticeList[position]
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_title).text =
                        notice.messageTitle
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_date).text =
                        notice.createTime
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_context).text =
                        notice.messageContent
                    // Only messageType "1" sets the blue tip background; other types leave the
                    // view's background as it is.
                    if (notice.messageType == "1") {
                        viewHolder.itemView.findViewById<View>(R.id.view_notice_type).setBackgroundResource(
                            R.mipmap.zhsq_property_img_bluetips
                        )
                    }

                    // Tapping a row opens WebViewActivity with the notice's title, redirect URL
                    // and content, and with both share flags set to true.
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.rl_root)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                val intent = Intent(
                                    activity,
                                    WebViewActivity::class.java
                                )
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

    private fun initRecyclerView() {
        // The !! throws if the fragment has no activity; this method is reached only from
        // onCreateView.
        mMessageInfoServer.initContext(activity!!)
        val recyclerView: SwipeRecyclerView = root.findViewById(R.id.rv_notice_property_list)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list).adapter = mUniversalAdapter

        val loadMoreView = MaterialLoadMoreView(activity)
        // With the library's (dataEmpty, hasMore) arguments, this marks the list as having more,
        // so load-more is active from the start.
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list).loadMoreFinish(false, true)
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list).addFooterView(loadMoreView)//添加底部
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list)
            .setLoadMoreView(loadMoreView)
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list)
            .setLoadMoreListener(object : SwipeRecyclerView.LoadMoreListener {
                override fun onLoadMore() {
                    // Without a bound house (a cached list can still be shown) load more stops.
                    val currentHouse = CommunityApplication.getInstance().currentHouse
                        ?: return root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list).loadMoreFinish(false, false)
                    // Requests page pageIndex. With pageIndex 2 and pageSize 10, it asks for
                    // notices 11 to 20.
                    mMessageInfoServer.sendMessageInfoRequest(currentHouse.communityId,
                        "1", pageIndex, pageSize, object : MessageInfoServer.OnMessageInfoListener {
                            override fun response(
                                code: String,
                                message: String,
                                noticeList: List<Notice>
                            ) {
                                val mainHandler = Handler(Looper.getMainLooper())
                                mainHandler.post(object : Runnable {
                                    override fun run() {
                                        // Also stops the refresh spinner, so a refresh started
                                        // during load-more does not keep spinning.
                                        root.findViewById<SmartRefreshLayout>(R.id.srl_notice_property_list).finishRefresh()
                                        // On failure, hasMore stays true so the user can scroll
                                        // again to retry; pageIndex is not changed, so the same
                                        // page is asked for again.
                                        if (code == "0" || code == "null") {
                                            ToastUtil.show(activity, message)
                                            root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list)
                                                .loadMoreFinish(false, true)
                                        } else {
                                            // An empty page sets hasMore to false, which turns
                                            // load-more off until initNoticeList turns it back on.
                                            if (noticeList.size == 0) {
                                                root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list)
                                                    .loadMoreFinish(false, false)
                                                ToastUtil.show(
                                                    activity,
                                                    R.string.hint_no_more_notice
                                                )
                                            } else {
                                                // Appends in place and advances the page. For
                                                // example, 10 rows shown with pageIndex 2 and 10 new
                                                // notices give 20 rows and pageIndex 3.
                                                mNoticeList.addAll(
                                                    noticeList
                                                )
                                                mUniversalAdapter.refresh(mNoticeList as ArrayList<Notice>)
                                                root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list)
                                                    .loadMoreFinish(false, true)
                                                pageIndex++
                                            }
                                        }
                                    }
                                })
                            }
                        })
                }
            })


        root.findViewById<SmartRefreshLayout>(R.id.srl_notice_property_list).setOnRefreshListener(object :
            com.scwang.smart.refresh.layout.listener.OnRefreshListener {
            // Pull-to-refresh runs the same page-1 request as onResume, including the checks for a
            // missing house.
            override fun onRefresh(refreshLayout: RefreshLayout) {
                initData()
            }
        })    }

    /**
     * Shows the empty placeholder when the list is empty and hides it otherwise, then replaces the
     * displayed notices.
     */
    private fun initNoticeList(noticeList: List<Notice>) {
        if (noticeList.isNotEmpty()) {
            root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.GONE
        } else {
            root.findViewById<FrameLayout>(R.id.fl_data_empty).visibility = View.VISIBLE
        }
        // Page 1 is now on screen, so load-more goes on from page 2 and is turned back on even if
        // an earlier empty page had stopped it.
        pageIndex = 2
        root.findViewById<SwipeRecyclerView>(R.id.rv_notice_property_list).loadMoreFinish(false, true)
        // Clearing and refilling the shared list, instead of replacing it, keeps the adapter and
        // mNoticeList pointing at the same instance.
        mNoticeList.clear()
        mNoticeList.addAll(noticeList)
        mUniversalAdapter.refresh(mNoticeList as ArrayList<Notice>)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
