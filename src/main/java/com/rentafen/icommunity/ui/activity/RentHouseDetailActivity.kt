/*
 * Shows the read-only details of a rented house. It reads a RentHouse from the launching intent
 * and shows its address at once, then asks RentServer for the full detail. When the reply arrives,
 * it fills in rooms, area, lease term, contract photos and tenants on the main thread. Contract
 * image URLs go into imgUrlList, which the inner SelectPhotoAdapter shows in a grid; tapping one
 * opens BrowsePhotoActivity. Tenants go into tenantList, which a UniversalAdapter binds into a
 * RecyclerView, and both lists are read directly by their adapters, so each change must be
 * followed by a notify or refresh call.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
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
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.RentHouse
import com.rentafen.icommunity.biz.response.Tenant
import com.rentafen.icommunity.biz.server.PersonalServer
import com.rentafen.icommunity.biz.server.RentServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.dialog.PhotoSourceDialog
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.ToastUtil
import kotlinx.android.synthetic.main.activity_rent_house_detail.*
import java.text.SimpleDateFormat

/*租房详情*/
class RentHouseDetailActivity : BaseActivity() {

    /**
     * Starts as the copy passed in the intent, of which only the address is used, and is replaced
     * by the server detail when the request succeeds.
     */
    private lateinit var rentHouse: RentHouse

    private var startDateStamp: Long = 0
    private var endDateStamp: Long = 0
    private lateinit var choosePhotoDialog: PhotoSourceDialog

    private val tag = "RentHouseDetailActivity"
    private var rentType: Int = -1

    /**
     * Shared with universalAdapter, and onBindView indexes it by position; the detail callback
     * only appends to it and never clears it.
     */
    private val tenantList: ArrayList<Tenant> by lazy { ArrayList<Tenant>() }
    /**
     * Holds from zero to three non-empty contract image strings, in the order contract one, two,
     * three.
     */
    private val imgUrlList: ArrayList<String> by lazy { ArrayList<String>() }
    private val selectPhotoAdapter: SelectPhotoAdapter by lazy { SelectPhotoAdapter() }
    private lateinit var universalAdapter: UniversalAdapter<Tenant>

    private val rentServer: RentServer by lazy { RentServer() }
    private val personalServer: PersonalServer by lazy { PersonalServer() }


    /**
     * initData sends the detail request before initRecyclerView assigns universalAdapter. The
     * callback still finds the adapter ready because its work is posted to the main looper, which
     * runs only after onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rent_house_detail)

        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initView()
        initRecyclerView()

    }

    private fun initToolBar() {
        tool_bar.title = ""
        tv_title.setText(R.string.house_detail)
        fl_back.setOnClickListener {
            finish()
        }
        setSupportActionBar(tool_bar)
    }

    private fun initData() {
        // Throws if the "rentHouse" extra is absent, because null cannot be cast to the non-null
        // RentHouse type.
        rentHouse = intent.getSerializableExtra("rentHouse") as RentHouse
        // The type extra falls back to -1 when it is not supplied.
        rentType = intent.getIntExtra("type", -1)

        // Each server gets this activity as its context before any request is sent through it.
        rentServer.initContext(this)
        personalServer.initContext(this)

        //获取租房合同
        initRentDetail()
    }

    private fun initView() {
        // 房屋信息
        tv_house_address.text = rentHouse.houseAddress
    }

    private fun initRentDetail() {
        rentServer.sendGetRentHouseDetailRequest(rentHouse.houseId, object : RentServer.OnGetDetailListener {
            override fun response(code: String, message: String, detail: RentHouse) {

                // The listener may be called off the main thread, so all view and list updates are
                // posted to the main looper.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        DialogUtil.dismiss()

                        // A code of "0" or "null" counts as failure: the message is toasted, the
                        // intent's data stays, and both lists stay empty.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(this@RentHouseDetailActivity, message)
                            return
                        }
                        rentHouse = detail

                        tv_room_num.text = rentHouse.rentRoom.toString()
                        tv_area.text = rentHouse.houseArea


                        // If either date is empty, the whole term row is hidden. Otherwise both
                        // dates are parsed as year-month-day with dashes and shown with the
                        // Chinese year, month and day characters.
                        if (detail.startTime == "" || detail.endTime == "") {
                            ll_term.visibility = View.GONE
                        } else {
                            // parse throws ParseException when the server string does not match
                            // the yyyy-MM-dd pattern.
                            val dateStart = SimpleDateFormat("yyyy-MM-dd").parse(detail.startTime)
                            val dateEnd = SimpleDateFormat("yyyy-MM-dd").parse(detail.endTime)
                            val formatter = SimpleDateFormat("yyyy年MM月dd日")

                            tv_date_start.text = formatter.format(dateStart)
                            tv_date_start.setTextColor(resources.getColor(R.color.normal_text_color))
                            tv_date_end.text = formatter.format(dateEnd)
                            tv_date_end.setTextColor(resources.getColor(R.color.normal_text_color))

                            startDateStamp = dateStart.time
                            endDateStamp = dateEnd.time
                        }
                        //添加租房合同
                        if (rentHouse.constractOne != "") {
                            imgUrlList.add(rentHouse.constractOne)
                        }
                        if (rentHouse.constractTwo != "") {
                            imgUrlList.add(rentHouse.constractTwo)
                        }
                        if (rentHouse.constractThree != "") {
                            imgUrlList.add(rentHouse.constractThree)
                        }
                        selectPhotoAdapter.notifyDataSetChanged()

                        // With no contract images, the certificate section is hidden instead of
                        // showing an empty grid.
                        if (imgUrlList.size == 0) {
                            ll_house_cert_root.visibility = View.GONE
                        }

                        // Appends rather than replaces, so a second successful callback would list
                        // each tenant twice.
                        tenantList.addAll(detail.users)
                        universalAdapter.refresh(tenantList)
                    }
                });
            }
        })
    }


    private fun initRecyclerView() {
        universalAdapter = UniversalAdapter<Tenant>(tenantList, R.layout.item_tenant_detail, object : UniversalAdapter.OnBindViewListener<Tenant> {
            override fun onBindView(viewHolder: UniversalAdapter<Tenant>.ViewHolder, position: Int) {

                val tenant= tenantList.get(position)
                val itemView=viewHolder.itemView
                // The label is the tenant string followed by a 1-based index, so position 0 shows
                // the suffix 1.
                itemView.findViewById<TextView>(R.id.tv_tenant_no).text = resources.getString(R.string.tenant) + (position + 1)
                itemView.findViewById<TextView>(R.id.tv_tenant_name).text = tenant.userName
                itemView.findViewById<TextView>(R.id.tv_cert_no).text = tenant.cardId
                itemView.findViewById<TextView>(R.id.tv_tenant_phone).text = tenant.telphone

                // certType is a 1-based code string: "2" maps to idCardTypes[1]. A non-numeric
                // value throws NumberFormatException, and a code past the array throws an index
                // error.
                if (tenant.certType != "") {
                    itemView.findViewById<TextView>(R.id.tv_cert_type)
                            .setTextColor(resources.getColor(R.color.normal_text_color))
                    itemView.findViewById<TextView>(R.id.tv_cert_type).text = ResultCodes.idCardTypes[tenant.certType.toInt() - 1]
                } else {
                    // With no certificate type, the hint text is shown in the hint color.
                    itemView.findViewById<TextView>(R.id.tv_cert_type)
                            .setTextColor(resources.getColor(R.color.normal_hint_color))
                    itemView.findViewById<TextView>(R.id.tv_cert_type).setText(R.string.hint_pls_select)
                }

            }
        })

        rv_tenant.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        rv_tenant.setAdapter(universalAdapter)

        gv_select_photo.adapter = selectPhotoAdapter
    }

    /**
     * Read-only grid adapter over imgUrlList: every cell hides its delete marker and opens the
     * photo browser when tapped.
     */
    inner class SelectPhotoAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return imgUrlList.size
        }

        override fun getItem(position: Int): Any {
            return imgUrlList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val holder: ViewHolder
            // Inflates only when there is no recycled view. It fixes the cell height at 100dp and
            // caches the child views in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(this@RentHouseDetailActivity).inflate(R.layout.item_select_photo, null)
                convertView.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this@RentHouseDetailActivity, 100f))
                holder = ViewHolder()

                holder.img = convertView.findViewById(R.id.iv_repair_img)
                holder.viewDel = convertView.findViewById(R.id.view_del)
                holder.flRoot = convertView.findViewById(R.id.fl_root)
                convertView.setTag(holder)

            } else {
                holder = convertView.tag as ViewHolder
            }

            if (imgUrlList[position].indexOf("http") == 0) {
                holder.img.setImageURI(imgUrlList[position])
            } else {
                holder.img.setImageURI(Uri.parse("file:///" + imgUrlList[position]))
            }
            holder.viewDel.visibility = View.GONE
            holder.img.setOnClickListener {
                // Empty entries do nothing when tapped.
                if (imgUrlList[position] == "") {
                    return@setOnClickListener
                }

                // Because the list is filtered of empty strings, position matches the filtered
                // list only while imgUrlList holds no empty entries, which the detail callback
                // ensures.
                val intent = Intent(this@RentHouseDetailActivity, BrowsePhotoActivity::class.java)
                intent.putExtra("position", position)
                intent.putExtra("isOnline", false)

                val onlineList = ArrayList<String>()
                for (url in imgUrlList) {
                    if (url != "") {
                        onlineList.add(url)
                    }
                }

                intent.putStringArrayListExtra("urlList", onlineList)
                startActivity(intent)
            }
            return convertView!!
        }


        /**
         * Caches one cell's views so recycled cells skip the findViewById lookups.
         */
        internal inner class ViewHolder {
            lateinit var img: SimpleDraweeView
            lateinit var flRoot: FrameLayout
            lateinit var viewDel: View
        }
    }

}
