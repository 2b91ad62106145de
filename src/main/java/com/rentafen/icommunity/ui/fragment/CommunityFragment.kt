/*
 * Builds the community home screen. It shows the user's current house, a looping banner pager
 * whose page sets a backdrop image, a paged grid of menu buttons, the newest notices with an
 * unread marker, and a list of lifestyle articles. onCreateView wires click handlers and adapters,
 * and each resume or visible-hint change runs initData. initData asks the house server for the
 * user's houses and, once a house is chosen, sends menu, notice, article and unread requests for
 * it. Every server reply is posted to the main looper before it touches views, and a reply code of
 * "0" or "null" counts as failure and is shown as a toast. The chosen house is held by
 * CommunityApplication and ReservoirHelper and read by check() before most actions, while one
 * coroutine job at a time drives banner auto-flipping.
 */
package com.rentafen.icommunity.ui.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.Banner
import com.rentafen.icommunity.biz.response.HasUnReadMessage
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.IndexButton
import com.rentafen.icommunity.biz.response.IndexButtonPage
import com.rentafen.icommunity.biz.response.Notice
import com.rentafen.icommunity.biz.response.Version
import com.rentafen.icommunity.biz.response.WonderfulLife
import com.rentafen.icommunity.biz.server.CommunityServer
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.MessageInfoServer
import com.rentafen.icommunity.config2.VersionCheckFlag
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.activity.ApplyManageActivity
import com.rentafen.icommunity.ui.activity.MessageManageActivity
import com.rentafen.icommunity.ui.activity.MyHouseActivity
import com.rentafen.icommunity.ui.activity.MyRentActivity
import com.rentafen.icommunity.ui.activity.VehicleActivity
import com.rentafen.icommunity.ui.activity.VisitorActivity
import com.rentafen.icommunity.ui.activity.WebViewActivity
import com.rentafen.icommunity.ui.adapter.BannerPagerAdapter
import com.rentafen.icommunity.ui.adapter.IndexButtonPagerAdapter
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.dialog.CallHelpDialog
import com.rentafen.icommunity.ui.dialog.IndexHouseDialog
import com.rentafen.icommunity.ui.dialog.RepairDialog
import com.rentafen.icommunity.ui.dialog.UpdateDialog
import com.rentafen.icommunity.ui.view.MyScrollViewPager
import com.rentafen.icommunity.util.CommunityGuard
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.VersionInfo
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.umeng.analytics.MobclickAgent
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.EasyPermissions

/**
 * 首页
 */
class CommunityFragment : Fragment() {

    /**
     * The layout inflated in onCreateView; all view lookups in this class go through it.
     */
    private lateinit var root: View
    /**
     * Rebuilt by initBannerPagerAdapter each time initBanner gets banners. The first instance,
     * built over the empty view list in initRecyclerView, exists so initView can attach an adapter
     * before any data arrives.
     */
    private lateinit var mBannerPagerAdapter: BannerPagerAdapter
    private lateinit var mIndexButtonPagerAdapter: IndexButtonPagerAdapter
    /**
     * Binds rows of mWonderfulLifeList; created in initRecyclerView, which must run before
     * initView attaches it to the list view.
     */
    private lateinit var mWonderfulLifeAdapter: UniversalAdapter<WonderfulLife>
    /**
     * Created only when checkVersion finds a different version, so onDestroy checks isInitialized
     * before dismissing it; the permission callback starts its download.
     */
    private lateinit var mUpdateDialog: UpdateDialog
    /**
     * Notice opened by tapping either notice area. findNewestMessageInfo sets it to the property
     * notice or to the later of the two notices; while it is null, a tap shows the no-new-notice
     * toast.
     */
    private var mTopNotice: Notice? = null
    /**
     * Pending banner auto-flip coroutine. At most one is kept: each launch cancels the previous
     * one first, a touch on the pager cancels it, and onDestroy cancels it.
     */
    private var mBannerFlipJob: Job? = null
    /**
     * Index of the shown page in the padded mBannerViewList, kept in 1..n for n banners after the
     * wrap-around jumps; the banner data for it is mBannerList[bannerPosition - 1].
     */
    private var bannerPosition: Int = 0

    private val TAG = "CommunityFragment"
    /**
     * Milliseconds a banner stays before the job advances the pager by one page.
     */
    private val BANNER_FLIP_TIME: Long = 5000
    private val BANNER_BG_CHANGE_ANIMATION_TIME: Long = 500
    /**
     * Banner data in server order; initData and the banner reply fall back to one blank Banner, so
     * the pager index math always has an entry.
     */
    private val mBannerList by lazy { ArrayList<Banner>() }
    /**
     * Pager views with one extra copy at each end: for banners A, B, C it holds C, A, B, C, A, so
     * index i shows banner i - 1 and indexes 0 and n + 1 are wrap-around copies.
     */
    private val mBannerViewList by lazy { ArrayList<SimpleDraweeView>() }
    private val mIndexButtonList by lazy { ArrayList<IndexButton>() }
    /**
     * Visible menu buttons grouped eight per page; handed to IndexButtonPagerAdapter.
     */
    private val mIndexButtonPageList by lazy { ArrayList<IndexButtonPage>() }
    /**
     * One indicator dot per button page; the pager listener highlights the dot at the selected
     * page index.
     */
    private val mPointImageViewList by lazy { ArrayList<ImageView>() }
    /**
     * Houses from the last successful house lookup. They are handed to IndexButtonPagerAdapter and
     * IndexHouseDialog, and check() treats an empty list as not bound.
     */
    private val mHouseList by lazy { ArrayList<House>() }
    private val mWonderfulLifeList by lazy { ArrayList<WonderfulLife>() }

    private val mMessageInfoServer by lazy { MessageInfoServer() }
    private val mHouseServer by lazy { HouseServer() }
    private val mCommunityServer by lazy { CommunityServer() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        root = inflater.inflate(R.layout.fragment_community, container, false)

        // The wait dialog stays up until the house lookup in initData answers and calls
        // DialogUtil.dismiss.
        DialogUtil.showById(activity, R.string.hint_wait)

        // Order matters: initRecyclerView creates mWonderfulLifeAdapter and mBannerPagerAdapter,
        // and initView then attaches them to the views. Reversing the calls would read
        // uninitialized lateinit fields.
        initListener()
        initRecyclerView()
        initView()

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the banner loop, whose coroutine runs in GlobalScope and is not tied to the
        // fragment's lifecycle.
        mBannerFlipJob?.cancel()
        if (this::mUpdateDialog.isInitialized) {
            mUpdateDialog.dismiss()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to EasyPermissions so its callbacks on this fragment fire; the when
        // below handles request 1002 itself.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)

        //检测申请运行时权限的回调
        when (requestCode) {
            1002 -> {
                //用户同意
                var isPermission = true
                // The download starts only if no entry in grantResults is PERMISSION_DENIED.
                grantResults.forEach {
                    if (it == PackageManager.PERMISSION_DENIED) isPermission = false
                }
                if (isPermission) {
                    mUpdateDialog.startDownLoad()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume and the visible hint run the same version check and reload. The global flag in
        // checkVersion limits the version request to one, while initData runs on every call.
        checkVersion()
        initData()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // The hint can arrive before the fragment is attached, so the reload waits until
            // activity exists.
            if (activity != null) {
                checkVersion()
                initData()
            }
        }
    }

    private fun initData() {
        //初始化数据的操作
        mHouseServer.sendFindUserHouseByTypeRequest("5", object : HouseServer.OnFindUserHouseByTypeListener {
            override fun response(code: String, message: String, houseList: MutableList<House>?) {

                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {

                        val refreshLayout = root.findViewById<SmartRefreshLayout>(R.id.srl_community)
                        // Ends the pull-to-refresh spinner; each reply handler in this class
                        // except the unread and notice ones calls this as well.
                        refreshLayout.finishRefresh()

                        DialogUtil.dismiss()

                        if (code == "0" || code == "null") {
                            //失败
                            ToastUtil.show(activity, message)
                        } else {

                            //成功
                            var currentHouse: House? = null

                            // A null list skips this block and only loads the menu for an empty
                            // house id.
                            houseList?.let {

                                mHouseList.clear()
                                mHouseList.addAll(it)

                                // With no houses, the global current house is cleared, the
                                // not-bound hint is shown and the default menu is loaded.
                                // Returning from run means no community requests are sent.
                                if (it.size == 0) {

                                    //解除绑定情况或未绑定情况下
                                    CommunityApplication.getInstance().currentHouse = null
                                    root.findViewById<TextView>(R.id.tv_house_estate).setText(R.string.hint_not_bound)
                                    root.findViewById<TextView>(R.id.tv_house_address).text = ""
                                    getHomeMenu("")
                                    return
                                }

                                //遍历比对选中小区
                                it.forEach {
                                    // Keeps the house whose id matches the one chosen before, so a
                                    // refresh does not switch houses; if several match, the last
                                    // one wins.
                                    if (CommunityApplication.getInstance().currentHouse?.houseId == it.houseId) {
                                        currentHouse = it
                                    }
                                }

                                // When nothing matches, including when no house was chosen yet,
                                // the first house in the reply is used.
                                if (currentHouse == null) {
                                    currentHouse = it[0]
                                }

                                //保存至用户信息中
                                CommunityApplication.getInstance().currentHouse = currentHouse

                                // Persists the choice through ReservoirHelper as well as the
                                // in-memory CommunityApplication copy.
                                ReservoirHelper.setHouse(currentHouse!!)

                                root.findViewById<TextView>(R.id.tv_house_estate).text = currentHouse!!.communityName
                                root.findViewById<TextView>(R.id.tv_house_address).text = currentHouse!!.houseName

                                //获取首页菜单
                                getHomeMenu(currentHouse!!.houseId)
                                //获取最新数据
                                findNewestMessageInfo(currentHouse!!.communityId)
                                //获取精彩生活数据
                                getNews(currentHouse!!.communityId)
                                //获取新消息提示
                                hasNewMessageInfo(currentHouse!!.communityId)
                            } ?: getHomeMenu("")
                        }
                    }
                })
            }
        })

        // The banner reply replaces the banner data and rebuilds the pager views through
        // initBanner.
        mCommunityServer.sendGetBannerListRequest(object : CommunityServer.OnBannerListener {
            override fun response(code: String, message: String, bannerList: List<Banner>) {

                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        root.findViewById<SmartRefreshLayout>(R.id.srl_community).finishRefresh()

                        if (code == "0" || code == "null") {
                            //失败
                            ToastUtil.show(activity, message)
                        } else {

                            //成功
                            // An empty reply keeps one empty Banner, as initData does, so the
                            // pager's views and timer always have a banner to index.
                            mBannerList.clear()
                            mBannerList.addAll(bannerList.ifEmpty { listOf(Banner()) })
                            initBanner(mBannerList)

                        }
                    }
                })
            }
        })

        // Sets the backdrop placeholder that shows until a banner background loads.
        if (this::root.isInitialized) {
            root.findViewById<SimpleDraweeView>(R.id.iv_current).let {
                it.hierarchy.setPlaceholderImage(R.mipmap.zhsq_home_banner_01bg)
            }
        }

        // Without a house, or with an empty house id, the article list is requested with the fixed
        // community id "888".
        if (CommunityApplication.getInstance().currentHouse?.houseId == "" || CommunityApplication.getInstance().currentHouse == null) {
            getNews("888")
        }

        // Until the banner reply arrives, a single blank Banner keeps the pager populated. This
        // runs only while mBannerList is empty, so a later refresh keeps the previous banners
        // until the reply replaces them.
        if (activity != null && mBannerList.size < 1) {

            val banner = Banner()
            mBannerList.add(banner)
            initBanner(mBannerList)

        }

        // Shows the cached menu at once; getHomeMenu later replaces it with the server's list and
        // caches that list.
        val buttonList = ReservoirHelper.getIndexButtonList()
        if (buttonList.size != 0) {
            initIndexButtonList(buttonList as MutableList<IndexButton>)
        }
    }

    private fun initListener() {
        //点击公告
        root.findViewById<FrameLayout>(R.id.fl_notice).setOnClickListener {

            // check() shows its own hint dialog when it fails, so the handler only returns.
            if (!check()) return@setOnClickListener

            if (mTopNotice != null) {

                MobclickAgent.onEvent(activity, "nj_notification_list")

                startActivity(Intent(activity, MessageManageActivity::class.java).apply {
                    putExtra("messageType", mTopNotice!!.messageType)
                })
            } else {
                ToastUtil.show(activity, R.string.hint_no_new_notice)
            }
        }
        //点击公告
        root.findViewById<LinearLayout>(R.id.ll_notice).setOnClickListener {

            // Same action as the frame above, on the second notice area.
            if (!check()) return@setOnClickListener


            if (mTopNotice != null) {

                MobclickAgent.onEvent(activity, "nj_notification_list")

                startActivity(Intent(activity, MessageManageActivity::class.java).apply {
                    putExtra("messageType", mTopNotice!!.messageType)
                })
            } else {
                ToastUtil.show(activity, R.string.hint_no_new_notice)
            }

        }
        //点击租赁管理
        root.findViewById<LinearLayout>(R.id.ll_lease_manage).setOnClickListener {
            // Only shows an in-development toast.
            ToastUtil.show(activity, R.string.hint_in_development)

        }
        //点击呼叫帮助
        root.findViewById<LinearLayout>(R.id.ll_call_help).setOnClickListener {

            if (!check()) return@setOnClickListener

            // Call help needs a current house with a non-empty community id on top of check();
            // otherwise the tap is ignored without a message.
            if (CommunityApplication.getInstance().currentHouse == null) return@setOnClickListener

            if (CommunityApplication.getInstance().currentHouse!!.communityId == "") return@setOnClickListener


            MobclickAgent.onEvent(activity, "nj_pop_call")

            CallHelpDialog(activity).show()

        }
        //点击租金管理
        root.findViewById<LinearLayout>(R.id.ll_rent).setOnClickListener {

            if (!check()) return@setOnClickListener

            startActivity(Intent(activity, MyRentActivity::class.java))

        }
        //点击访客管理
        root.findViewById<LinearLayout>(R.id.ll_visit).setOnClickListener {

            if (!check()) return@setOnClickListener

            startActivity(Intent(activity, VisitorActivity::class.java))

        }
        //点击报修管理
        root.findViewById<LinearLayout>(R.id.ll_repair).setOnClickListener {

            if (!check()) return@setOnClickListener

            RepairDialog(activity!!).show()

        }
        //点击我的车辆
        root.findViewById<LinearLayout>(R.id.ll_my_vehicle).setOnClickListener {

            if (!check()) return@setOnClickListener

            startActivity(Intent(activity, VehicleActivity::class.java).apply {
                // Passes the current House as an extra; check() has already required it to be
                // non-null.
                putExtra("currentHouse", CommunityApplication.getInstance().currentHouse)
            })
        }
        //点击申请管理
        root.findViewById<LinearLayout>(R.id.ll_apply_manage).setOnClickListener {

            if (!check()) return@setOnClickListener

            MobclickAgent.onEvent(activity, "nj_apply_list")

            startActivity(Intent(activity, ApplyManageActivity::class.java))
        }

        //点击苏宁
        root.findViewById<LinearLayout>(R.id.ll_suning).setOnClickListener {

            // Opens the web view with a fixed title and page. Unlike most buttons here, this one
            // skips check().
            startActivity(Intent(activity, WebViewActivity::class.java).apply {
                putExtra("title", "苏宁")
                putExtra("url", "https://sugs.suning.com/IFAh1VnH")
            })

        }
        //点击房屋
        root.findViewById<LinearLayout>(R.id.ll_house).setOnClickListener {

            // Only the authentication step of check() applies here, so an authenticated user
            // without a house can still open the house screen.
            if (CommunityApplication.getInstance().personInfo != null) {
                if (CommunityApplication.getInstance().personInfo!!.isAuthentication == 0) {
                    CommunityGuard.showAuthHint(activity!!)
                    return@setOnClickListener
                }
            }

            MobclickAgent.onEvent(activity, "nj_house")

            startActivity(Intent(activity, MyHouseActivity::class.java))

        }
        //点击我的房屋
        root.findViewById<LinearLayout>(R.id.ll_my_house).setOnClickListener {

            if (!check()) return@setOnClickListener

            MobclickAgent.onEvent(activity, "nj_house")

            // The dialog receives mHouseList and the current house id. Choosing a house reloads
            // notices and articles for its community, stores it as the current house, updates the
            // header and reloads the menu.
            IndexHouseDialog(activity!!, mHouseList, CommunityApplication.getInstance().currentHouse?.houseId, object : IndexHouseDialog.OnSelectHouseListener {
                override fun onSelectHouse(house: House) {

                    findNewestMessageInfo(house.communityId)

                    getNews(house.communityId)

                    //保存至用户信息中
                    CommunityApplication.getInstance().currentHouse = house

                    ReservoirHelper.setHouse(house)

                    root.findViewById<TextView>(R.id.tv_house_estate).text = house.communityName
                    root.findViewById<TextView>(R.id.tv_house_address).text = house.houseName

                    //获取首页菜单
                    getHomeMenu(house.houseId)
                }
            }).show()
        }

        //刷新
        root.findViewById<SmartRefreshLayout>(R.id.srl_community).setOnRefreshListener(object : com.scwang.smart.refresh.layout.listener.OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Pull-to-refresh reruns the full load; the reply handlers end the spinner.
                initData()
            }
        })

        //切换轮播
        root.findViewById<MyScrollViewPager>(R.id.svp_banner).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the loop going: with n banners the views are 0..n+1, and landing on a padded
            // copy jumps without animation to the real page it mirrors. For n = 3, selecting 0
            // jumps to 3 and selecting 4 jumps to 1, so bannerPosition ends up in 1..3.
            override fun onPageSelected(position: Int) {

                // Stops the pending flip before any jump so it cannot advance from the old
                // position.
                mBannerFlipJob?.cancel()

                //滚动到第一张时候，切换到上一张
                if (position == 0) {
                    root.findViewById<MyScrollViewPager>(R.id.svp_banner).setCurrentItem(mBannerViewList.size - 2, false)
                    bannerPosition = mBannerViewList.size - 2
                }
                //滚动到最后一张时候，切换到下一张
                else if (position == mBannerViewList.size - 1) {
                    root.findViewById<MyScrollViewPager>(R.id.svp_banner).setCurrentItem(1, false)
                    bannerPosition = 1
                } else {
                    bannerPosition = position
                }

                //开启轮播
                mBannerFlipJob?.cancel()
                // Restarts the loop: it sets the backdrop for this page's banner, waits
                // BANNER_FLIP_TIME, then animates one page forward. ViewPager then reports the new
                // page to onPageSelected, which schedules the next flip.
                mBannerFlipJob = GlobalScope.launch(Dispatchers.Main) {
                    //改变背景
                    requireView().findViewById<SimpleDraweeView>(R.id.iv_current).setImageURI(
                            mBannerList[bannerPosition - 1].backgroundUrl)
                    delay(BANNER_FLIP_TIME)
                    root.findViewById<MyScrollViewPager>(R.id.svp_banner).setCurrentItem(bannerPosition + 1, true)
                }
            }
        })
        root.findViewById<MyScrollViewPager>(R.id.svp_banner).setOnTouchListener(object : View.OnTouchListener {

            // Any touch cancels the pending flip. Returning false lets the pager still handle the
            // swipe, and the next page selection restarts the timer.
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                mBannerFlipJob?.cancel()

                view.performClick()

                return false
            }
        })
    }

    private fun initRecyclerView() {
        mWonderfulLifeAdapter = UniversalAdapter(mWonderfulLifeList, R.layout.item_wonderful_life, object : UniversalAdapter.OnBindViewListener<WonderfulLife> {
            override fun onBindView(viewHolder: UniversalAdapter<WonderfulLife>.ViewHolder, position: Int) {

                // Skips binding when the backing list is empty.
                if (mWonderfulLifeList.size == 0) return

                val wonderfulLife = mWonderfulLifeList[position]

                viewHolder.itemView.findViewById<TextView>(R.id.tv_title).text = wonderfulLife.title
                viewHolder.itemView.findViewById<TextView>(R.id.tv_context).text = wonderfulLife.content
                viewHolder.itemView.findViewById<SimpleDraweeView>(R.id.iv_fresco).setImageURI(wonderfulLife.imgUrl)
                // Tapping an article logs an analytics event and opens its contentUrl in the web
                // view under its title.
                viewHolder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener {
                    //友盟统计
                    MobclickAgent.onEvent(activity, "nj_ad")

                    startActivity(Intent(activity, WebViewActivity::class.java).apply {
                        putExtra("title", wonderfulLife.title)
                        putExtra("url", wonderfulLife.contentUrl)
                    })
                }
            }
        })

        // Builds the first banner adapter over the still-empty view list so initView has one to
        // attach; initBanner replaces it once banners exist.
        initBannerPagerAdapter(mBannerViewList)

        // The adapter receives mHouseList and mIndexButtonPageList; initIndexButtonList refills
        // the page list and then calls refresh and notifyDataSetChanged.
        mIndexButtonPagerAdapter = IndexButtonPagerAdapter(activity!!, mHouseList, mIndexButtonPageList)
        root.findViewById<ViewPager>(R.id.vp_index_button_page).adapter = mIndexButtonPagerAdapter

        root.findViewById<ViewPager>(R.id.vp_index_button_page).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                //设置圆点选中状态
                for (i in 0 until mPointImageViewList.size) {
                    // Every dot is reset to unfocused before the selected one is highlighted.
                    mPointImageViewList[i].setBackgroundResource(R.drawable.page_indicator_unfocused)
                }
                // position is a page index and there is one dot per page.
                mPointImageViewList[position].setBackgroundResource(R.drawable.page_indicator_focused)
            }
        })
    }

    private fun initView() {
        // Each server gets the activity before any request is sent; the fragment is attached
        // during onCreateView, so activity is available here.
        mCommunityServer.initContext(activity!!)
        mHouseServer.initContext(activity!!)
        mMessageInfoServer.initContext(activity!!)

        // Fills the header from the house already held by CommunityApplication, before the house
        // lookup answers.
        if (CommunityApplication.getInstance().currentHouse?.communityName != "") {
            root.findViewById<TextView>(R.id.tv_house_estate).text = CommunityApplication.getInstance().currentHouse?.communityName
            root.findViewById<TextView>(R.id.tv_house_address).text = CommunityApplication.getInstance().currentHouse?.houseName
        }

        root.findViewById<SwipeRecyclerView>(R.id.rv_wonderful_life_list).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        root.findViewById<SwipeRecyclerView>(R.id.rv_wonderful_life_list).adapter = mWonderfulLifeAdapter

        root.findViewById<MyScrollViewPager>(R.id.svp_banner).adapter = mBannerPagerAdapter

        root.findViewById<SimpleDraweeView>(R.id.iv_current).let {
            it.hierarchy.setPlaceholderImage(R.mipmap.zhsq_home_banner_01bg)
        }
    }

    /**
     * 获取精彩生活数据
     *
     * @param communityId 小区编号
     */
    private fun getNews(communityId: String) {
        // On success, a non-empty reply replaces the articles and hides the empty view. An empty
        // reply shows the empty view but leaves the previous items in the list and adapter.
        mCommunityServer.sendGetNewsRequest(communityId, object : CommunityServer.OnGetNewsListener {
            override fun response(code: String, message: String, wonderfulLifeList: List<WonderfulLife>) {
                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        root.findViewById<SmartRefreshLayout>(R.id.srl_community).finishRefresh()

                        if (code == "0" || code == "null") {
                            //失败
                            ToastUtil.show(activity, message)
                        } else {
                            //成功
                            if (wonderfulLifeList.size != 0) {
                                requireView().findViewById<LinearLayout>(R.id.ll_data_empty).visibility = View.GONE
                                mWonderfulLifeList.clear()
                                mWonderfulLifeList.addAll(wonderfulLifeList)

                                mWonderfulLifeAdapter.refresh(mWonderfulLifeList)
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.ll_data_empty).visibility = View.VISIBLE
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * 是否有新消息
     *
     * @param communityId 小区编号
     */
    private fun hasNewMessageInfo(communityId: String) {
        mMessageInfoServer.sendHasNewMessageInfoRequest(communityId, object : MessageInfoServer.OnHasNewMessageInfoListener {
            override fun response(code: String, message: String, hasUnReadMessage: HasUnReadMessage) {

                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        if (code == "0" || code == "null") {
                            //失败
                            ToastUtil.show(activity, message)
                        } else {
                            //成功
                            val viewNoticeRedPoint = root.findViewById<View>(R.id.view_notice_red_point)
                            // The unread flag is compared as the string "true"; any other value
                            // hides the dot, and INVISIBLE keeps its layout space.
                            if (hasUnReadMessage.hasUnReadMessage == "true") {
                                viewNoticeRedPoint.visibility = View.VISIBLE
                            } else {
                                viewNoticeRedPoint.visibility = View.INVISIBLE
                            }
                        }
                    }
                })
            }
        })
    }

    private fun checkVersion() {
        // VersionCheckFlag is global and is set before the request is sent. While it stays true,
        // later calls from any caller send no version request, whatever this reply turns out to
        // be.
        if (VersionCheckFlag.enabled) return

        VersionCheckFlag.enabled = true

        mCommunityServer.sendGetVersionRequest("0", object : CommunityServer.OnGetVersionListener {
            override fun response(code: String, message: String, version: Version) {
                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        if (activity != null) {
                            // The activity may be gone by the time the reply is posted, hence the
                            // null check. Any difference from the installed version name, not only
                            // a newer one, opens the update dialog.
                            if (version.versionNo != VersionInfo.getVersionName(activity!!)) {
                                mUpdateDialog = UpdateDialog(activity!!, version)
                                mUpdateDialog.showUpdateDialog()
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * 获取首页菜单
     *
     * @param houseId 房屋编号
     */
    private fun getHomeMenu(houseId: String) {
        // On success the menu is cached through ReservoirHelper before it is shown, so the next
        // initData can show it right away.
        mCommunityServer.sendGetTableMenuRequest(houseId, object : CommunityServer.OnGetTableMenuListener {
            override fun response(code: String, message: String, indexButtonList: List<IndexButton>) {

                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {
                        root.findViewById<SmartRefreshLayout>(R.id.srl_community).finishRefresh()
                        if (code == "0" || code == "null") {
                            //失败
                            ToastUtil.show(activity, message)
                        } else {
                            //成功
                            ReservoirHelper.setIndexButtonList(indexButtonList)
                            // initIndexButtonList removes hidden buttons from this list in place.
                            initIndexButtonList(indexButtonList as MutableList<IndexButton>)
                        }
                    }
                })
            }
        })
    }

    /**
     * 将首页菜单的按钮数据进行分页
     *
     * @param list 所有按钮集合
     */
    private fun initIndexButtonList(list: MutableList<IndexButton>) {

        // A reply can arrive after the fragment detaches; in that case nothing is updated.
        if (activity == null) return

        mIndexButtonList.clear()

        // Walks backwards so that removeAt does not shift the indexes still to be visited. Buttons
        // whose isVisible is "0" are removed from the caller's list itself.
        for (i in list.size - 1 downTo 0) {
            if (list[i].isVisible == "0") {
                list.removeAt(i)
            }
        }

        mIndexButtonList.addAll(list)

        // Shown again for any count; the else branch below hides them when there are none.
        root.findViewById<ViewPager>(R.id.vp_index_button_page).visibility = View.VISIBLE
        root.findViewById<LinearLayout>(R.id.ll_index_button_page_point).visibility = View.VISIBLE

        //改变当前的高度
        when (list.size) {
            in 1..4 -> {
                // Pager height depends on the count: 1 to 4 buttons give 75dp, 5 or more give
                // 150dp, and 0 hides the pager and its dots.
                root.findViewById<ViewPager>(R.id.vp_index_button_page).layoutParams.height = DensityUtil.dip2px(activity,
                        75f)
            }
            else -> {
                if (list.size > 4) {
                    root.findViewById<ViewPager>(R.id.vp_index_button_page).layoutParams.height = DensityUtil.dip2px(activity,
                            150f)
                } else if (list.size == 0) {
                    root.findViewById<ViewPager>(R.id.vp_index_button_page).visibility = View.GONE
                    root.findViewById<LinearLayout>(R.id.ll_index_button_page_point).visibility = View.GONE
                }
            }
        }

        //每8个按钮进行分页操作
        mIndexButtonPageList.clear()
        for (i in 0 until mIndexButtonList.size) {

            // A new page starts at every eighth button. With 11 buttons, indexes 0 to 7 fill page
            // 0 and indexes 8 to 10 fill page 1, which gives two dots.
            if (i % 8 == 0) {
                mIndexButtonPageList.add(IndexButtonPage())
            }

            mIndexButtonPageList[mIndexButtonPageList.size - 1].indexButtonList.add(mIndexButtonList[i])
        }

        // Dots are rebuilt from scratch, 20 by 20 with 10 on each side, all in pixels because
        // LayoutParams take pixel values.
        root.findViewById<LinearLayout>(R.id.ll_index_button_page_point).removeAllViews()
        mPointImageViewList.clear()
        for (i in 0 until mIndexButtonPageList.size) {
            val pointImageView = ImageView(activity)
            val layoutParams = LinearLayout.LayoutParams(20, 20)
            layoutParams.setMargins(10, 0, 10, 0)
            pointImageView.layoutParams = layoutParams

            mPointImageViewList.add(pointImageView)

            if (i == 0) {
                mPointImageViewList[i].setBackgroundResource(R.drawable.page_indicator_focused)
            } else {
                mPointImageViewList[i].setBackgroundResource(R.drawable.page_indicator_unfocused)
            }

            root.findViewById<LinearLayout>(R.id.ll_index_button_page_point).addView(pointImageView)
        }

        mIndexButtonPagerAdapter.refresh(mIndexButtonPageList)
        mIndexButtonPagerAdapter.notifyDataSetChanged()
    }

    private fun initBannerPagerAdapter(bannerViewList: ArrayList<SimpleDraweeView>) {
        mBannerPagerAdapter = BannerPagerAdapter(bannerViewList, object : BannerPagerAdapter.OnBannerClickListener {
            override fun onBannerClick(container: ViewGroup, position: Int) {

                // A click is ignored while there is no banner data.
                if (mBannerList.size == 0) return

                //友盟统计
                MobclickAgent.onEvent(activity, "nj_ad")

                startActivity(Intent(activity, WebViewActivity::class.java).apply {
                    // Page p opens banner p - 1 because of the leading padded copy; for banners A,
                    // B, C, page 1 opens A and page 3 opens C.
                    putExtra("title", mBannerList[position - 1].imgName)
                    putExtra("url", mBannerList[position - 1].linkUrl)
                })
            }
        })
    }

    private fun initBanner(bannerList: List<Banner>) {

        // Nothing is built for an empty list; initData and the banner reply both supply at least
        // one Banner.
        if (bannerList.size < 1) return

        mBannerViewList.clear()

        // A copy of the last banner goes first and a copy of the first goes last, so n banners
        // give n + 2 views. With one banner, the pager holds three views of it.
        mBannerViewList.add(mBannerPagerAdapter.createBannerView(activity!!, bannerList[bannerList.size - 1]))

        bannerList.forEach { banner ->
            mBannerViewList.add(mBannerPagerAdapter.createBannerView(activity!!, banner))
        }

        mBannerViewList.add(mBannerPagerAdapter.createBannerView(activity!!, bannerList[0]))

        // A fresh adapter is built and attached over the new views, and the pager is set to index
        // 1, the first real banner.
        initBannerPagerAdapter(mBannerViewList)

        root.findViewById<MyScrollViewPager>(R.id.svp_banner).adapter = mBannerPagerAdapter

        root.findViewById<MyScrollViewPager>(R.id.svp_banner).currentItem = 1

        if (bannerList.size >= 3) {
            // With three or more banners, up to three pages on each side of the current one stay
            // created.
            root.findViewById<MyScrollViewPager>(R.id.svp_banner).offscreenPageLimit = 3
        }

        //改变背景
        if (bannerList.isNotEmpty()) {
            // The backdrop starts with the first banner's background; onPageSelected changes it
            // for later pages.
            requireView().findViewById<SimpleDraweeView>(R.id.iv_current).setImageURI(bannerList[0].backgroundUrl)
        }

        mBannerFlipJob?.cancel()
        // Starts the first auto-flip: after BANNER_FLIP_TIME the pager animates to bannerPosition
        // + 1, and onPageSelected runs the loop from there.
        mBannerFlipJob = GlobalScope.launch(Dispatchers.Main) {
            delay(BANNER_FLIP_TIME)
            root.findViewById<MyScrollViewPager>(R.id.svp_banner).setCurrentItem(bannerPosition + 1, true)
        }
    }

    /**
     * 获取最新消息记录
     *
     * @param communityId 小区编号
     */
    private fun findNewestMessageInfo(communityId: String) {
        //获取最新消息记录
        mMessageInfoServer.sendFindNewestMessageInfoRequest(communityId, object : MessageInfoServer.OnFindNewestMessageInfoListener {
            // The property notice becomes the tap target when present. A system notice takes the
            // spot when there is no top notice yet, or replaces it only if it was created later.
            override fun response(code: String, message: String, propertyNotice: Notice?, systemNotice: Notice?) {

                val handler = Handler(Looper.getMainLooper())
                handler.post(object : Runnable {
                    override fun run() {

                        if (code == "0" || code == "null") {
                            //失败
                            ToastUtil.show(activity, message)
                        } else {
                            //成功
                            propertyNotice?.let {
                                root.findViewById<TextView>(R.id.tv_property_notice).text = it.messageTitle
                                mTopNotice = propertyNotice
                            } ?: run {
                                root.findViewById<TextView>(R.id.tv_property_notice).text = resources.getString(R.string.hint_no_new_notice)
                            }
                            systemNotice?.let {
                                root.findViewById<TextView>(R.id.tv_system_notice).text = systemNotice.messageTitle
                                if (mTopNotice == null) {
                                    mTopNotice = systemNotice
                                } else {
                                    // Both createTime values must match this pattern, because
                                    // SimpleDateFormat.parse throws ParseException on text it
                                    // cannot read. For example, a system notice created an hour
                                    // after the property notice becomes the top notice.
                                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    if (sdf.parse(mTopNotice!!.createTime)!! < sdf.parse(systemNotice.createTime)!!) {
                                        mTopNotice = systemNotice
                                    }
                                }
                            } ?: run {
                                root.findViewById<TextView>(R.id.tv_system_notice).text = resources.getString(R.string.hint_no_new_notice)
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Gate for actions that need an authenticated user with a house; the checks run in order and
     * stop at the first failure. An isAuthentication of 0 gets the auth hint, and a null current
     * house, an empty house id or an empty mHouseList gets the bind hint. A null personInfo skips
     * the auth step, and the result is true only when every check passes.
     */
    private fun check(): Boolean {
        if (CommunityApplication.getInstance().personInfo != null) {
            if (CommunityApplication.getInstance().personInfo!!.isAuthentication == 0) {
                CommunityGuard.showAuthHint(activity!!)
                return false
            }
        }

        if (CommunityApplication.getInstance().currentHouse == null) {
            CommunityGuard.showBindHint(activity!!)
            return false
        }

        if (CommunityApplication.getInstance().currentHouse?.houseId == "") {
            CommunityGuard.showBindHint(activity!!)
            return false

        }

        if (mHouseList.size == 0) {
            CommunityGuard.showBindHint(activity!!)
            return false
        }
        return true
    }
}
