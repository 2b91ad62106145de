/*
 * Shows the details of one lock repair record. The record passed in the intent under
 * "repairRecord" fills the text fields at once, and its id is also used to ask RepairServer for
 * the detail. LockDetailListener replaces the record when the response carries one, builds the
 * list of proof photos, and then, on the main looper, shows or hides the photo strip and redraws
 * the status section. Tapping a photo opens BrowsePhotoActivity with every photo URL and the
 * tapped index. initData must run before initView, and the status logic is repeated in both places
 * so the fetched record wins.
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
import com.rentafen.icommunity.biz.response.RepairLockRecord
import com.rentafen.icommunity.biz.server.RepairServer
import com.rentafen.icommunity.config2.ResultCodes

class RepairLockRecordDetailActivity : BaseActivity() {

    private val TAG = "RepairLockRecordDetailActivity"

    /**
     * Lazy, so the server object is created on its first use in initData.
     */
    private val mRepairServer: RepairServer by lazy { RepairServer() }
    /**
     * Set from the intent in initData and possibly replaced by the detail response; reading it
     * before initData throws UninitializedPropertyAccessException.
     */
    private lateinit var mRepairRecord: RepairLockRecord


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_lock_record_detail)
        setStatusBarLightMode(this)
        initToolBar()

        // This order matters because initView reads mRepairRecord, which only initData assigns.
        initData()
        initView()

    }

    private fun initToolBar() {
        val toolBar: Toolbar = findViewById(R.id.tool_bar)
        toolBar.title = ""
        val titleTextView: TextView = findViewById(R.id.tv_title)
        titleTextView.setText(R.string.repair_detail)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener { finish() }
        setSupportActionBar(findViewById(R.id.tool_bar))
    }

    private fun initData() {
        // The caller must put a RepairLockRecord under "repairRecord"; a missing extra or one of
        // another type makes this cast throw.
        mRepairRecord = intent.getSerializableExtra("repairRecord") as RepairLockRecord
        // The server is given this activity before the request is sent.
        mRepairServer.initContext(this)

        // The request uses the id of the record passed in, and its result goes to
        // LockDetailListener.
        mRepairServer.sendGetLockRepairDetailRequest(mRepairRecord.id, LockDetailListener())

    }

    private fun initView() {
        val llPhoto = findViewById<LinearLayout>(R.id.ll_photo)
        // The photo strip starts hidden, and only the detail response can make it visible.
        llPhoto.visibility = View.GONE


        val tvNumber = findViewById<TextView>(R.id.tv_number)
        tvNumber.text = mRepairRecord.applyNo

        val tvDate = findViewById<TextView>(R.id.tv_date)
        tvDate.text = mRepairRecord.createTime

        val tvPerson = findViewById<TextView>(R.id.tv_repair_username)
        tvPerson.text = mRepairRecord.name

        val tvNum = findViewById<TextView>(R.id.tv_repair_house_number)
        tvNum.text = mRepairRecord.houseAddress

        val tvType = findViewById<TextView>(R.id.tv_repair_type)
        // type is a 1-based index into faultTypes: "1" gives faultTypes[0], "3" gives
        // faultTypes[2]. It must parse as an integer between 1 and the array size.
        tvType.text = ResultCodes.faultTypes[mRepairRecord.type.toInt() - 1]

        // The appointment row shows only when subDate is neither empty nor null, with subTime
        // appended after a space. Otherwise both paths hide it.
        if (mRepairRecord.subDate != "") {
            if (mRepairRecord.subDate != null) {
                val tvTime = findViewById<TextView>(R.id.tv_appointment_time)
                tvTime.text = mRepairRecord.subDate + " " + mRepairRecord.subTime
                val llAppointment = findViewById<LinearLayout>(R.id.ll_appointment_time)
                llAppointment.visibility = View.VISIBLE
            } else {
                val llAppointment = findViewById<LinearLayout>(R.id.ll_appointment_time)
                llAppointment.visibility = View.GONE
            }
        } else {
            val llAppointment = findViewById<LinearLayout>(R.id.ll_appointment_time)
            llAppointment.visibility = View.GONE
        }

        // The description is written 500 ms later and reads mRepairRecord at that moment, so if
        // the response has already replaced the record, the reason shown is the fetched one.
        Handler(Looper.getMainLooper()).postDelayed({
            val tvDescribe = findViewById<TextView>(R.id.tv_question_describe)
            tvDescribe.text = mRepairRecord.reason
        }, 500)



        // status must parse as an integer. Any value other than repairStatusPending or
        // repairStatusInProgress is shown as repaired, with the check time and repair description.
        if (mRepairRecord.status.toInt() == ResultCodes.repairStatusPending) {
            findViewById<TextView>(R.id.tv_repair_state).setText(R.string.pending)
            findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_yellow)
            findViewById<LinearLayout>(R.id.ll_repair_time).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_result).visibility = View.GONE
        } else if (mRepairRecord.status.toInt() == ResultCodes.repairStatusInProgress) {
            findViewById<TextView>(R.id.tv_repair_state).setText(R.string.in_progress)
            findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_green)
            findViewById<LinearLayout>(R.id.ll_repair_time).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_result).visibility = View.GONE
        } else {
            // In this branch the repair time and result rows are not hidden, so they keep their
            // layout visibility.
            findViewById<TextView>(R.id.tv_repair_state).setText(R.string.repaired)
            findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_blue)

            val tvTime = findViewById<TextView>(R.id.tv_repair_time)
            tvTime.text = mRepairRecord.checkTime
            val tvResult = findViewById<TextView>(R.id.tv_result)
            tvResult.text = mRepairRecord.repairDescription
        }
    }

    /**
     * 获取详情监听
     */
    private inner class LockDetailListener : RepairServer.OnGetRepairLockDetailListener {
        /**
         * code and message are not used. When repairRecord is null, the record from the intent
         * stays and drives the photos and status below.
         */
        override fun response(code: String, message: String, repairRecord: RepairLockRecord?) {
            if (repairRecord != null)
                mRepairRecord = repairRecord

            // The three views follow proof1, proof2, proof3 order, so list index i maps to view i.
            val photoDraweeList = ArrayList<SimpleDraweeView>()
            photoDraweeList.add(findViewById(R.id.iv_repair_img_1))
            photoDraweeList.add(findViewById(R.id.iv_repair_img_2))
            photoDraweeList.add(findViewById(R.id.iv_repair_img_3))

            val photoUrlList = ArrayList<String>()
            val photoUrl1: String? = mRepairRecord.proof1
            val photoUrl2: String? = mRepairRecord.proof2
            val photoUrl3: String? = mRepairRecord.proof3
            // Empty and null proofs are both skipped. For example, proof1 "", proof2 "a" and
            // proof3 null give the list ["a"], which is shown in iv_repair_img_1.
            if (photoUrl1 != "" && photoUrl1 != null) {
                photoUrlList.add(photoUrl1)
            }
            if (photoUrl2 != "" && photoUrl2 != null) {
                photoUrlList.add(photoUrl2)
            }
            if (photoUrl3 != "" && photoUrl3 != null) {
                photoUrlList.add(photoUrl3)
            }

            // All view changes are posted to the main looper, so they run on the UI thread
            // whatever thread delivers the response.
            Handler(Looper.getMainLooper()).post {
                if (photoUrlList.size == 0) {
                    val llPhotos = findViewById<LinearLayout>(R.id.ll_photo)
                    llPhotos.visibility = View.GONE
                } else {
                    val llPhotos = findViewById<LinearLayout>(R.id.ll_photo)
                    llPhotos.visibility = View.VISIBLE
                    // photoUrlList holds only the non-empty proofs, in proof1..proof3 order, at
                    // most three. So each index i stays within the three views, and the view that
                    // shows photo i is the one made visible.
                    for (i in photoUrlList.indices) {
                        photoDraweeList[i].visibility = View.VISIBLE
                        photoDraweeList[i].setImageURI(photoUrlList[i])
                    }
                    // Each listener captures its own i, so tapping the second visible photo passes
                    // 1 together with the whole list.
                    for (i in photoUrlList.indices) {
                        photoDraweeList[i].setOnClickListener {
                            startBrowserPhotoActivity(i, true, photoUrlList)
                        }
                    }
                }
                // This repeats the status logic of initView so that the state, time and result
                // reflect the fetched record. A status that is neither pending nor in progress
                // again falls to repaired.
                if (mRepairRecord.status.toInt() == ResultCodes.repairStatusPending) {
                    findViewById<TextView>(R.id.tv_repair_state).setText(R.string.pending)
                    findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_yellow)
                    findViewById<LinearLayout>(R.id.ll_repair_time).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_result).visibility = View.GONE
                } else if (mRepairRecord.status.toInt() == ResultCodes.repairStatusInProgress) {
                    findViewById<TextView>(R.id.tv_repair_state).setText(R.string.in_progress)
                    findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_green)
                    findViewById<LinearLayout>(R.id.ll_repair_time).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_result).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_repair_state).setText(R.string.repaired)
                    findViewById<TextView>(R.id.tv_repair_state).setBackgroundResource(R.mipmap.zhsq_repairsorder_img_blue)

                    val tvTime = findViewById<TextView>(R.id.tv_repair_time)
                    tvTime.text = mRepairRecord.checkTime
                    val tvResult = findViewById<TextView>(R.id.tv_result)
                    tvResult.text = mRepairRecord.repairDescription
                }
            }

        }
    }


    /**
     * Sends the index, the online flag and the URL list to BrowsePhotoActivity as the extras
     * "position", "isOnline" and "urlList".
     */
    private fun startBrowserPhotoActivity(position: Int, isOnline: Boolean, urlList: ArrayList<String>) {
        val intent = Intent(this, BrowsePhotoActivity::class.java)
        intent.putExtra("position", position)
        intent.putExtra("isOnline", isOnline)
        intent.putStringArrayListExtra("urlList", urlList)
        startActivity(intent)
    }
}
