/*
 * Shows one complaint that arrives as a serializable intent extra. onCreate first sets up the
 * toolbar, then initData reads the complaint and starts a detail request, then initView fills the
 * screen from that complaint. initView reads the lateinit complaint, so initData must run first.
 * The request's callback posts to the main looper and either shows a toast or overwrites the check
 * time and result with the fetched detail. Up to three proof images fill fixed image views, and
 * tapping one opens a photo browser at that image's index with the whole URL list.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Complaint
import com.rentafen.icommunity.biz.server.ComplaintReportServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.util.ToastUtil

class ComplaintDetailActivity : BaseActivity() {

    private val tag = ComplaintDetailActivity::class.java.simpleName
    /**
     * Assigned in initData from the "complaint" extra; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var complaint: Complaint
    /**
     * Built on first use in initData, where initContext is called before any request is sent.
     */
    private val mComplaintReportServer by lazy { ComplaintReportServer() }

    private fun initToolBar() {
        val toolBar = findViewById<Toolbar>(R.id.tool_bar)
        // The toolbar's own title is cleared so that only tv_title shows the screen name.
        toolBar.title = ""
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = resources.getText(R.string.complaint_detail)
        val flBack = findViewById<FrameLayout>(R.id.fl_back)
        flBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    private fun initView() {
        val complaintPhotoLayout: LinearLayout = findViewById(R.id.ll_photo)
        // Hidden at first; the posted block below sets its final visibility from how many proofs
        // exist.
        complaintPhotoLayout.visibility = View.GONE

        val type: TextView = findViewById(R.id.tv_type)
        type.text = complaint.getType()

        val date: TextView = findViewById(R.id.tv_date)
        date.text = complaint.getCreateTime()

        val complaintContent: TextView = findViewById(R.id.tv_complaint_content)
        complaintContent.text = complaint.getDescType()

        val complaintExplain: TextView = findViewById(R.id.tv_complaint_explain)
        complaintExplain.text = complaint.getComplainDescription()

        // A complaint still in the initial state is shown as pending and has no result yet
        if (complaint.getDealStatus().toInt() == ResultCodes.dealStatusPending) {
            val repairState: TextView = findViewById(R.id.tv_repair_state)
            repairState.text = resources.getText(R.string.pending)
            repairState.setBackgroundResource(R.mipmap.zhsq_repairsorder_img_yellow)

            val repairResultLayout: LinearLayout = findViewById(R.id.ll_result)
            repairResultLayout.visibility = View.GONE
        } else {
            // Any status other than pending counts as handled, so the check time and result are
            // filled from the passed complaint.
            val repairState: TextView = findViewById(R.id.tv_repair_state)
            repairState.text = resources.getText(R.string.repaired)
            repairState.setBackgroundResource(R.mipmap.zhsq_repairsorder_img_blue)

            val finishDate: TextView = findViewById(R.id.tv_check_time)
            finishDate.text = complaint.getCheckTime()

            val presentResult: TextView = findViewById(R.id.tv_result)
            presentResult.text = complaint.getResult()
        }

        // Views are matched to proofs by their place in urlList, not by proof number.
        val repairImages = arrayListOf<SimpleDraweeView>()
        repairImages.add(findViewById(R.id.iv_repair_img_1))
        repairImages.add(findViewById(R.id.iv_repair_img_2))
        repairImages.add(findViewById(R.id.iv_repair_img_3))

        val urlList = arrayListOf<String>()
        // Only non-empty proofs are kept, in order, so urlList never holds more than the three
        // image views and repairImages[i] stays in range; the view shown for each proof is the one
        // at its place in urlList, which the posted block below fills.
        if (complaint.getProof1() != "") {
            urlList.add(complaint.getProof1())
            repairImages[urlList.size - 1].visibility = View.VISIBLE
        }
        if (complaint.getProof2() != "") {
            // Example: proof1 is empty and proof2 and proof3 are set, so proof2 goes to index 0
            // and proof3 to index 1, showing the first two views.
            urlList.add(complaint.getProof2())
            repairImages[urlList.size - 1].visibility = View.VISIBLE
        }
        if (complaint.getProof3() != "") {
            urlList.add(complaint.getProof3())
            repairImages[urlList.size - 1].visibility = View.VISIBLE
        }

        // Runs as a later main-thread message, after onCreate has finished; empty proofs keep the
        // whole photo row hidden.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (urlList.size == 0) {
                    complaintPhotoLayout.visibility = View.GONE
                } else {
                    complaintPhotoLayout.visibility = View.VISIBLE
                    for (i in 0 until urlList.size) {
                        repairImages[i].setImageURI(urlList[i])
                        // Each listener keeps its own position, so a tap opens the browser at that
                        // image.
                        val index = i
                        repairImages[i].setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                startBrowserPhotoActivity(index, true, urlList)
                            }
                        })
                    }
                }
            }
        })
    }

    private fun initData() {
        // The cast throws if the extra is missing or is not a Complaint, so the launcher must
        // always supply it.
        complaint = intent.getSerializableExtra("complaint") as Complaint
        mComplaintReportServer.initContext(this)
        // The response is handled only through a post to the main looper, so the views are touched
        // on the main thread.
        mComplaintReportServer.sendGetComplaintDetailRequest(complaint.getId(), object : ComplaintReportServer.OnGetComplaintDetailListener {
            override fun response(code: String, message: String, detail: Complaint?) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // A code of "0" or the text "null" is treated as failure and only the
                        // message is shown. Any other code overwrites the check time and result,
                        // even for a pending complaint whose result row is hidden. A null detail
                        // sets both texts to null.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(this@ComplaintDetailActivity, message)
                        } else {
                            val finishDate: TextView = findViewById(R.id.tv_check_time)
                            finishDate.text = detail?.getCheckTime()

                            val presentResult: TextView = findViewById(R.id.tv_result)
                            presentResult.text = detail?.getResult()
                        }
                    }
                })
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_detail)
        setStatusBarLightMode(this)
        initToolBar()
        // Must come before initView, which reads complaint.
        initData()
        initView()
    }

    /**
     * Passes the start position, the online flag and the URL list under the keys "position",
     * "isOnline" and "urlList".
     */
    private fun startBrowserPhotoActivity(position: Int, isOnline: Boolean, urlList: ArrayList<String>) {
        val intent = Intent(this, BrowsePhotoActivity::class.java)
        intent.putExtra("position", position)
        intent.putExtra("isOnline", isOnline)
        intent.putStringArrayListExtra("urlList", urlList)
        startActivity(intent)
    }
}
