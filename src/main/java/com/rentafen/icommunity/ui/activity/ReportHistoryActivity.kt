/*
 * Builds the adapter over reportList, then requests the reports once in onCreate. The response is
 * handled on the main looper: codes "0" and "null" only show the message. Any other code replaces
 * the list, toggles the empty view and refreshes the adapter.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Report
import com.rentafen.icommunity.biz.server.ReportServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.ToastUtil

/**
 * 报备记录: the cohabitant reports the user has made; a row opens its detail.
 */
class ReportHistoryActivity : BaseActivity() {

    /**
     * Backing list of the adapter, refilled in place so the adapter keeps the same reference.
     */
    private val reportList = ArrayList<Report>()

    private val reportServer by lazy { ReportServer() }

    private lateinit var adapter: UniversalAdapter<Report>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_history)
        setStatusBarLightMode(this)
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.report_history)
        findViewById<View>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))

        adapter = UniversalAdapter(reportList, R.layout.item_report_history, object : UniversalAdapter.OnBindViewListener<Report> {
            override fun onBindView(viewHolder: UniversalAdapter<Report>.ViewHolder, position: Int) {
                val report = reportList[position]
                val itemView = viewHolder.itemView
                itemView.findViewById<TextView>(R.id.tv_house_address).text = report.houseName
                // The count gets a 人 suffix, e.g. 3 is shown as "3人".
                itemView.findViewById<TextView>(R.id.tv_report_person_num).text = report.userCount.toString() + "人"
                itemView.findViewById<TextView>(R.id.tv_report_time).text = report.createTime
                // 0 pending, 1 agreed, 2 refused, as in ReportDetailActivity
                itemView.findViewById<TextView>(R.id.tv_status).setText(
                    when (report.approveResult) {
                        // Values other than 1 and 2 all show as pending, not just 0.
                        1 -> R.string.hint_agreed
                        2 -> R.string.refused
                        else -> R.string.pending
                    })
                itemView.setOnClickListener {
                    startActivity(Intent(this@ReportHistoryActivity, ReportDetailActivity::class.java).putExtra("report", report))
                }
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.rv_report_history)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // The list is loaded only here, not on resume, so a report added or approved meanwhile
        // appears only when the screen is opened again.
        reportServer.initContext(this)
        reportServer.sendGetReportListRequest(object : ReportServer.OnGetReportListListener {
            override fun response(code: String, message: String, reports: MutableList<Report>) {
                Handler(Looper.getMainLooper()).post {
                    // On failure the rows and empty view stay as they were, which on first load
                    // means an empty list with the empty view untouched.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@ReportHistoryActivity, message)
                        return@post
                    }
                    reportList.clear()
                    reportList.addAll(reports)
                    // The empty view shows only for a successful response that holds no reports.
                    findViewById<View>(R.id.fl_data_empty).visibility = if (reportList.isEmpty()) View.VISIBLE else View.GONE
                    adapter.refresh(reportList)
                }
            }
        })
    }
}
