/*
 * Shows one rental report in detail: it takes a Report from the intent, or builds an empty one,
 * and fetches the full record from ReportServer. The result comes back on the main thread and
 * fills the status header, dates, house facts, contract photos and the list of people. The people
 * list is shown by a RecyclerView through UniversalAdapter over mTenantList. The contract photos
 * are shown by a GridView through the inner SelectPhotoAdapter, which reads mImgUrlList directly.
 * Both lists start empty and are filled only by the detail callback, which then tells each adapter
 * to redraw.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Report
import com.rentafen.icommunity.biz.response.Tenant
import com.rentafen.icommunity.biz.server.ReportServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration

/**
 * @title: 报备详情界面
 * @projectName icommunity
 */
class ReportDetailActivity : BaseActivity() {
    private val TAG = "ReportDetailActivity"

    private val MAX_SIZE = 3

    /**
     * Holds the people shown in the RecyclerView; the callback puts the applicant at index 0 and
     * cohabitants after, which is why onBindView labels position 0 as the applicant.
     */
    private val mTenantList: ArrayList<Tenant> by lazy { ArrayList<Tenant>() }

    private lateinit var mUniversalAdapter: UniversalAdapter<Tenant>

    /**
     * Holds the contract photo paths shown by the grid; the callback adds only non-empty values,
     * so it holds between zero and three entries.
     */
    private val mImgUrlList: ArrayList<String> by lazy { ArrayList<String>() }

    private val mSelectPhotoAdapter: SelectPhotoAdapter by lazy {
        SelectPhotoAdapter()
    }

    private val mReportServer: ReportServer by lazy { ReportServer() }

    /**
     * Assigned in initData before initRecyclerView reads it, so the lateinit is always set by the
     * time it is used in onCreate.
     */
    private lateinit var mReport: Report

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco must be initialized before any SimpleDraweeView is inflated, which includes the
        // grid cells built from item_select_photo.
        initFresco()
        setContentView(R.layout.activity_report_detail)
        setStatusBarLightMode(this)
        initToolBar()
        initView()
        // Sends the detail request. Its result is posted to the main looper, so it runs only after
        // onCreate returns, when the adapters below already exist and are attached.
        initData()
        // initAdapter creates mUniversalAdapter, which initRecyclerView then attaches. Keep this
        // order, since the lateinit adapter is read there.
        initAdapter()
        initRecyclerView()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initFresco() {
        val imagePipelineConfig: ImagePipelineConfig = ImagePipelineConfig.newBuilder(applicationContext)
            .setDownsampleEnabled(true)
            .setResizeAndRotateEnabledForNetwork(true)
            .setBitmapsConfig(Bitmap.Config.RGB_565)
            .build()
        Fresco.initialize(this, imagePipelineConfig)
    }

    private fun initAdapter() {
        mUniversalAdapter = UniversalAdapter(mTenantList, R.layout.item_cohabitant_history,
            object : UniversalAdapter.OnBindViewListener<Tenant> {
                override fun onBindView(
                    viewHolder: UniversalAdapter<Tenant>.ViewHolder,
                    position: Int
                ) {
                    // Rows come from mTenantList by position, so the list must not change between
                    // refresh and binding.
                    val tenant = mTenantList[position]
                    if (position == 0) {
                        viewHolder.itemView.findViewById<TextView>(R.id.tv_role).setText(R.string.applicant)
                    } else {
                        viewHolder.itemView.findViewById<TextView>(R.id.tv_role).setText(R.string.cohabitant)
                    }
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_cohabitant_name).setText(tenant.userName ?: "")
                    // certType is one-based here: a certType of 1 selects idCardTypes[0].
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_cohabitant_document_type)
                        .setText(ResultCodes.idCardTypes[tenant.certType.toInt() - 1])
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_cohabitant_document_number).setText(tenant.cardId)
                    // A sex value other than 0 or 1 leaves the gender text as it already is.
                    when (tenant.sex) {
                        0 -> viewHolder.itemView.findViewById<TextView>(R.id.tv_tenant_gender).setText("男")
                        1 -> viewHolder.itemView.findViewById<TextView>(R.id.tv_tenant_gender).setText("女")
                    }
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_contact_number).setText(tenant.telphone)
                }
            })
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        // The toolbar's own title is cleared so only the custom tv_title text shows once it
        // becomes the support action bar.
        toolbar.title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.report_detail)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    private fun initData() {
        mReportServer.initContext(this)
        // The "report" extra, when present, must be a Serializable Report; otherwise a blank
        // Report is used and only its id matters for the request.
        if (intent.getSerializableExtra("report") != null) {
            mReport = intent.getSerializableExtra("report") as Report
        } else {
            mReport = Report()
        }

        // When a houseId extra is given, it replaces the report id, and that id is what the detail
        // request below is sent with.
        val houseId = intent.getStringExtra("houseId")
        houseId?.also {
            mReport.setId(it)
        }

        // The wait dialog stays up until the callback, which dismisses it on both the failure and
        // success paths.
        DialogUtil.showById(this, R.string.hint_wait)
        mReportServer.sendGetReportDetailRequest(mReport.id, object :ReportServer.OnGetReportDetailListener{
            override fun response(code: String, message: String, report: Report) {
                // The listener may be called off the main thread, so all view work is posted to
                // the main looper.
                Handler(Looper.getMainLooper()).post(object : Runnable{
                    override fun run() {
                        DialogUtil.dismiss()
                        // A code of "0" or the text "null" is treated as failure: the message is
                        // toasted and the screen keeps what initRecyclerView drew from the
                        // intent's report.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(this@ReportDetailActivity, message)
                            return
                        }
                        mReport = report

                        // Same status mapping as in initRecyclerView, now applied to the fetched
                        // report. For example, 2 gives the refused text and the refused-opinion
                        // label, 1 relabels that row as comments, and values outside 0 to 2 leave
                        // the header unchanged.
                        when(mReport.approveResult) {
                            0 -> {
                                findViewById<FrameLayout>(R.id.fl_title).setBackgroundColor(resources.getColor(R.color
                                    .lock_title_fault_color))
                                findViewById<TextView>(R.id.tv_status).setText(R.string.pending)
                            }
                            1 -> {
                                findViewById<FrameLayout>(R.id.fl_title).setBackgroundColor(resources.getColor
                                    (R.color.lock_title_agree_color))
                                findViewById<TextView>(R.id.tv_refused_opinion_title).setText(R.string.apply_comments)
                                findViewById<TextView>(R.id.tv_status).setText(R.string.hint_agreed)
                            }
                            2 -> {
                                findViewById<FrameLayout>(R.id.fl_title).setBackgroundColor(resources.getColor(R.color.lock_title_normal_color))
                                findViewById<TextView>(R.id.tv_status).setText(R.string.refused)
                                findViewById<TextView>(R.id.tv_refused_opinion_title).setText(R.string.refused_opinion)
                            }
                        }
                        // Count and unit are joined as text, e.g. a userCount of 3 shows "3人";
                        // room count and area below use the same form.
                        findViewById<TextView>(R.id.tv_report_person_num).setText(mReport.userCount.toString()+"人")
                        findViewById<TextView>(R.id.tv_report_time).setText(mReport.createTime)
                        // The approval time row is shown only when the fetched time is neither
                        // null nor empty, and is hidden otherwise.
                        if (report.approveTime != "" && report.approveTime != null) {
                            findViewById<LinearLayout>(R.id.ll_report_approve_time).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_report_approve_time).setText(report.approveTime)
                        } else {
                            findViewById<LinearLayout>(R.id.ll_report_approve_time).visibility = View.GONE
                        }
                        // The opinion row follows the same rule; its title was set above according
                        // to the status.
                        if (mReport.approveIdea != "" && mReport.approveIdea != null) {
                            findViewById<LinearLayout>(R.id.ll_refused_opinion).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_refused_opinion).setText(mReport.approveIdea)
                        } else {
                            findViewById<LinearLayout>(R.id.ll_refused_opinion).visibility = View.GONE
                        }

                        findViewById<TextView>(R.id.tv_house_address).setText(mReport.houseName)
                        findViewById<TextView>(R.id.tv_rental_room_num).setText(mReport.rentRoom.toString()+"间")
                        findViewById<TextView>(R.id.tv_house_area).setText(mReport.roomArea.toString()+"平")
                        // Builds "start 至 end " from rentVO, which must be non-null here.
                        findViewById<TextView>(R.id.tv_lease_term).setText("${mReport.rentVO.startTime} 至 ${mReport.rentVO.endTime} ")
                        // Empty contract fields are skipped, so the grid shows only real photos,
                        // in the order one, two, three.
                        if (mReport.rentVO.constractOne != "") {
                            mImgUrlList.add(mReport.rentVO.constractOne)
                        }
                        if (mReport.rentVO.constractTwo != "") {
                            mImgUrlList.add(mReport.rentVO.constractTwo)
                        }
                        if (mReport.rentVO.constractThree != "") {
                            mImgUrlList.add(mReport.rentVO.constractThree)
                        }
                        mSelectPhotoAdapter.notifyDataSetChanged()

                        // The applicant goes in first so it lands at position 0, which onBindView
                        // labels as the applicant.
                        mTenantList.add(mReport.userInfo)
                        mTenantList.addAll(mReport.users)
                        // Passes the same list instance the adapter was built with, after it has
                        // been filled.
                        mUniversalAdapter.refresh(mTenantList)
                    }

                })
            }
        })
    }

    private fun initRecyclerView() {
        findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_history_list).layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false)

        //设置分割线
        val divider: DefaultItemDecoration = DefaultItemDecoration(Color.TRANSPARENT, -1, DensityUtil.dip2px(this, 20f))
        findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_history_list).addItemDecoration(divider)
        findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_history_list).adapter = mUniversalAdapter
        findViewById<GridView>(R.id.gv_select_photo).adapter = mSelectPhotoAdapter
        // At this point mReport is still the intent's report or a blank one, so this header
        // reflects the passed-in status until the fetched report replaces it.
        when(mReport.approveResult) {
            0 -> {
                findViewById<FrameLayout>(R.id.fl_title).setBackgroundColor(resources.getColor(R.color
                    .lock_title_fault_color))
                findViewById<TextView>(R.id.tv_status).setText(R.string.pending)
            }
            1 -> {
                findViewById<FrameLayout>(R.id.fl_title).setBackgroundColor(resources.getColor
                    (R.color.lock_title_agree_color))
                findViewById<TextView>(R.id.tv_refused_opinion_title).setText(R.string.apply_comments)
                findViewById<TextView>(R.id.tv_status).setText(R.string.hint_agreed)
            }
            2 -> {
                findViewById<FrameLayout>(R.id.fl_title).setBackgroundColor(resources.getColor(R.color.lock_title_normal_color))
                findViewById<TextView>(R.id.tv_status).setText(R.string.refused)
                findViewById<TextView>(R.id.tv_refused_opinion_title).setText(R.string.refused_opinion)
            }
        }

    }

    private fun initView() {
    }

    /**
     * A display-only grid adapter over mImgUrlList; each cell is fixed at 100dp tall and opens the
     * photo browser when tapped.
     */
    inner class SelectPhotoAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return mImgUrlList.size
        }

        override fun getItem(position: Int): Any {
            return mImgUrlList.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder
            // New cells are inflated and their views cached in a ViewHolder on the tag; recycled
            // cells reuse that holder instead of looking views up again.
            if (convertView == null) {
                view = LayoutInflater.from(this@ReportDetailActivity).inflate(R.layout
                    .item_select_photo, null)
                view.layoutParams = AbsListView.LayoutParams (AbsListView.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this@ReportDetailActivity, 100f))
                holder = ViewHolder()
                holder.img = view.findViewById<SimpleDraweeView>(R.id.iv_repair_img)
                holder.viewDel = view.findViewById(R.id.view_del)
                holder.flRoot = view.findViewById<FrameLayout>(R.id.fl_root)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            if (mImgUrlList.get(position).indexOf("http") == 0) {
                holder.img.setImageURI(mImgUrlList.get(position))
            } else {
                holder.img.setImageURI(Uri.parse("file:///"+mImgUrlList.get(position)))
            }
            // The delete marker from the shared cell layout is hidden because this screen only
            // views photos.
            holder.viewDel.visibility = View.GONE
            holder.img.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The callback never adds empty entries, so the filtered urlList below matches
                    // mImgUrlList, and the tapped position points to the same photo in the
                    // browser.
                    if (mImgUrlList.get(position) == "") {
                        return
                    }
                    val intent = Intent(this@ReportDetailActivity, BrowsePhotoActivity::class.java)
                    intent.putExtra("position", position)
                    intent.putExtra("isOnline", false)
                    val urlList = ArrayList<String>()
                    for (url in mImgUrlList) {
                        if (url != "") {
                            urlList.add(url)
                        }
                    }
                    intent.putStringArrayListExtra("urlList", urlList)
                    startActivity(intent)
                }
            })
            return view
        }

        inner class ViewHolder {
            lateinit var img : SimpleDraweeView
            lateinit var viewDel: View
            lateinit var flRoot : FrameLayout
        }

    }
}
