/*
 * Shows one repair record that the caller passes as a Serializable extra under "repairRecord".
 * onCreate must call initData before initView, because initView reads the lateinit mRepairRecord,
 * which throws if it is read before it is set. initView packs the non-empty photo URLs into the
 * first image views, fills the text fields, and shows the result block only for handled records.
 * Tapping a photo opens BrowsePhotoActivity at that photo's index, with the full URL list.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.RepairRecord
import kotlinx.android.synthetic.main.activity_repair_record_detail.*

class RepairRecordDetailActivity : BaseActivity() {
    private val TAG = "RepairRecordDetail"
    private lateinit var mRepairRecord: RepairRecord

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair_record_detail)
        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initView()
    }

    private fun initToolBar() {
        tool_bar.title = ""
        tv_title.setText(R.string.repair_detail)
        fl_back.setOnClickListener { finish() }
        setSupportActionBar(tool_bar)
    }

    private fun initView() {
        val imgViewList = ArrayList<SimpleDraweeView>()
        imgViewList.add(iv_repair_img_1)
        imgViewList.add(iv_repair_img_2)
        imgViewList.add(iv_repair_img_3)

        val imgUrlList = ArrayList<String>()
        // An empty URL means that photo slot has no image. The photos fill the views in order, so
        // the view made visible is the one that shows the photo.
        if (mRepairRecord.photo1Url != "") {
            imgUrlList.add(mRepairRecord.photo1Url)
            imgViewList[imgUrlList.size - 1].visibility = View.VISIBLE
        }
        // Example: if photo1Url is empty and photo2Url and photo3Url are set, the list grows to
        // sizes 1 and 2. That makes iv_repair_img_1 and iv_repair_img_2 visible, and
        // iv_repair_img_3 is not touched.
        if (mRepairRecord.photo2Url != "") {
            imgUrlList.add(mRepairRecord.photo2Url)
            imgViewList[imgUrlList.size - 1].visibility = View.VISIBLE
        }
        if (mRepairRecord.photo3Url != "") {
            imgUrlList.add(mRepairRecord.photo3Url)
            imgViewList[imgUrlList.size - 1].visibility = View.VISIBLE
        }

        if (imgUrlList.size == 0) {
            ll_photo.visibility = View.GONE
        } else {
            ll_photo.visibility = View.VISIBLE
            for (i in 0 until imgUrlList.size) {
                imgViewList[i].setImageURI(imgUrlList[i])

                // Each loop pass has its own i, so each listener opens the browser at its own
                // photo's position.
                imgViewList[i].setOnClickListener {
                    startBrowserPhotoActivity(i, true, imgUrlList)
                }
            }
        }


        tv_number.text = mRepairRecord.code
        tv_date.text = mRepairRecord.createTime
        tv_repair_username.text = mRepairRecord.userName
        tv_repair_house_number.text = mRepairRecord.houseNum
        tv_repair_type.text = mRepairRecord.typeName
        tv_question_describe.text = mRepairRecord.repairDescription

        // Status 1 counts as unhandled and hides the result block. Any other value counts as
        // handled and shows the result text.
        if (mRepairRecord.repairStatus == 1) {
            tv_repair_state.setText(R.string.unhandled_state)
            tv_repair_state.setBackgroundResource(R.mipmap.zhsq_repairsorder_img_yellow)
            ll_result.visibility = View.GONE
        } else {
            tv_repair_state.setText(R.string.handled_state)
            tv_repair_state.setBackgroundResource(R.mipmap.zhsq_repairsorder_img_blue)
            ll_result.visibility = View.VISIBLE
            tv_result.text = mRepairRecord.result
        }
    }

    private fun initData() {
        // The cast throws if the extra is missing or is not a RepairRecord, so every caller must
        // supply it under this key.
        mRepairRecord = intent.getSerializableExtra("repairRecord") as RepairRecord
    }

    private fun startBrowserPhotoActivity(position: Int, isOnline: Boolean, urlList: ArrayList<String>) {
        val intent = Intent(this@RepairRecordDetailActivity, BrowsePhotoActivity::class.java)
        intent.putExtra("position", position)
        intent.putExtra("isOnline", isOnline)
        intent.putStringArrayListExtra("urlList", urlList)
        startActivity(intent)
    }
}
