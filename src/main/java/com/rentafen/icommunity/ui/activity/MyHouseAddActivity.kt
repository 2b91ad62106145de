/*
 * Runs the form that binds the user to a house. An address dialog supplies the chosen house and
 * its level lists, and the house id then starts a user-type request whose reply decides whether
 * the owner usage row or the tenant relationship row is shown. Usage, relationship, room count,
 * area and one certificate picture are gathered into fields by dialogs, text watchers and the
 * picture picker. Submit checks these fields against the user type, builds a BoundHouseParam and
 * sends it, opening the success screen on a good reply. Server replies are posted to the main
 * looper before any view is touched.
 */
package com.rentafen.icommunity.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.BoundHouseParam
import com.rentafen.icommunity.biz.response.Address
import com.rentafen.icommunity.biz.response.UserType
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.ui.adapter.FullyGridLayoutManager
import com.rentafen.icommunity.ui.adapter.GridImageAdapter
import com.rentafen.icommunity.ui.dialog.HouseUseSelectDialog
import com.rentafen.icommunity.ui.dialog.MenuDialog
import com.rentafen.icommunity.ui.dialog.RelationshipWithManagerSelectDialog
import com.rentafen.icommunity.ui.dialog.SelectAddressDialog
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.PictureImageEngine
import com.rentafen.icommunity.util.ToastUtil
import com.umeng.analytics.MobclickAgent

class MyHouseAddActivity : BaseActivity() {

    private val TAG = "MyHouseAddActivity"

    /**
     * Copies of each address level list from the dialog, kept so the street, estate and house rows
     * can reopen the dialog at the earlier selection.
     */
    private lateinit var mProvinceList: ArrayList<Address>
    private lateinit var mCityList: ArrayList<Address>
    private lateinit var mDistrictList: ArrayList<Address>
    private lateinit var mStreetList: ArrayList<Address>
    private lateinit var mHouseEstateList: ArrayList<Address>
    private lateinit var mBuildList: ArrayList<Address>
    private lateinit var mUnitList: ArrayList<Address>
    private lateinit var mHouseList: ArrayList<Address>
    /**
     * Relationship texts shown to a tenant, built only by a tenant user-type reply from the full
     * string array minus entries that depend on the house's purpose.
     */
    private lateinit var mRelationshipWithManagerList: ArrayList<String>
    /**
     * Usage menu entries for an owner, filled by the user-type reply according to moduleType and
     * read by chooseHousePurpose.
     */
    private lateinit var mPurposeList: ArrayList<String>
    /**
     * Set only by a successful user-type reply; reading a lateinit before that throws
     * UninitializedPropertyAccessException, and submit reads it only after the house check passes.
     */
    private lateinit var mUserType: UserType
    /** The house that mUserType was answered for; submit waits until it is the chosen house. */
    private var mUserTypeHouseId = ""

    /**
     * The value "-8" means no house has been chosen yet; every address row click and the submit
     * check test for it.
     */
    private var mHouseId = "-8"
    /**
     * -1 until a usage is chosen; 0 is lease and 1 is owner occupation, matching the texts the
     * usage listeners set.
     */
    private var mHousePurpose = -1
    /**
     * -1 until a relationship is chosen; otherwise the index of the chosen text in the full
     * relationship array, not in the filtered list.
     */
    private var mRelationshipWithManagerType = -1
    /**
     * Names of the selected address levels, passed back to the dialog's restore methods so it can
     * reopen at the earlier choice.
     */
    private var mProv = ""
    private var mCity = ""
    private var mDistrict = ""
    private var mStreet = ""
    private var mHouseEstate = ""
    private var mBuild = ""
    private var mUnit = ""
    private var mHouseAddress = ""
    /**
     * Trimmed text of the room count and area fields, kept current by text watchers and sent as
     * strings.
     */
    private var mHouseNum = ""
    private var mHouseArea = ""

    private val mHouseServer by lazy {
        HouseServer()
    }

    private val mSelectAddressDialog by lazy {
        SelectAddressDialog(this@MyHouseAddActivity)
    }

    private val mHouseUseSelectDialog by lazy {
        HouseUseSelectDialog(this@MyHouseAddActivity)
    }

    private val mRelationshipWithManagerSelectDialog by lazy {
        RelationshipWithManagerSelectDialog(this@MyHouseAddActivity)
    }

    /**
     * Picked certificate pictures; starts empty in initRecyclerView and is replaced whole by each
     * picker result.
     */
    private lateinit var picList: List<LocalMedia>
    private val themeId = R.style.picture_default_style
    private lateinit var picAdapter: GridImageAdapter
    private lateinit var onAddPicClickListener: GridImageAdapter.onAddPicClickListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_house_add)
        setStatusBarLightMode(this)
        initToolBar()
        // Order matters: initData creates the lists the address listener fills, and
        // initRecyclerView creates picList and picAdapter, which submit and onActivityResult read.
        initData()
        initListener()
        initRecyclerView()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a wait dialog that is still open, for example when the activity goes away before
        // the bind reply arrives.
        DialogUtil.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // 图片、视频、音频选择结果回调
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // The picker result replaces the list rather than adding to it; the picker is
                    // limited to one picture.
                    picList = PictureSelector.obtainMultipleResult(data)
                    picAdapter.setList(picList)
                    picAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun initData() {
        // Only the lists filled by the address dialog and the usage list are created here; the
        // relationship list is created by a tenant reply.
        mProvinceList = ArrayList()
        mCityList = ArrayList()
        mDistrictList = ArrayList()
        mStreetList = ArrayList()
        mHouseEstateList = ArrayList()
        mBuildList = ArrayList()
        mUnitList = ArrayList()
        mHouseList = ArrayList()
        mPurposeList = ArrayList()
    }

    /**
     * Shows an explanation dialog; the transparent window background leaves only the inflated
     * layout visible, and its cancel view dismisses it.
     */
    private fun showHouseUseRemindDialog() {
        val builder = AlertDialog.Builder(this@MyHouseAddActivity)
        val view = LayoutInflater.from(this@MyHouseAddActivity).inflate(R.layout.dialog_house_use_remind,
                null)
        builder.setView(view)
        val dialog = builder.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.view_house_use_cancel).setOnClickListener(HouseUseRemindCancelListener(dialog))
    }

    /**
     * Same pattern as the usage explanation, for the relationship explanation layout.
     */
    private fun showRelationshipWithHouseManagerRemindDialog() {
        val builder = AlertDialog.Builder(this@MyHouseAddActivity)
        val view = LayoutInflater.from(this@MyHouseAddActivity).inflate(R.layout.dialog_relationship_with_house_manager_remind,
                null)
        builder.setView(view)
        val dialog = builder.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.view_relationship_cancel).setOnClickListener(RelationshipRemindCancelListener(dialog))
    }

    private fun initListener() {
        mSelectAddressDialog.setListener(object : SelectAddressDialog.OnAddressSelectedListener {
            override fun onAddressSelected(prov: String, city: String, district: String, street: String,
                                           houseEstate: String, build: String, unit: String,
                                           houseAddress: String, houseId: String) {
                // The user-type request starts before the fields are set, but its reply is posted
                // to the main looper, so it is handled after this method has stored mHouseId.
                getUserType(houseId)
                mHouseId = houseId
                mProv = prov
                mCity = city
                mDistrict = district
                mStreet = street
                mHouseEstate = houseEstate
                mBuild = build
                mUnit = unit
                mHouseAddress = houseAddress
                // The area text joins province, city and district names with no separator.
                findViewById<TextView>(R.id.tv_area).text = prov + city + district
                findViewById<TextView>(R.id.tv_street).text = street
                findViewById<TextView>(R.id.tv_house_estate_name).text = houseEstate
                findViewById<TextView>(R.id.tv_house_info).text = build + unit + houseAddress
                findViewById<TextView>(R.id.tv_area).setTextColor(resources.getColor(R.color.normal_text_color))
                findViewById<TextView>(R.id.tv_street).setTextColor(resources.getColor(R.color.normal_text_color))
                findViewById<TextView>(R.id.tv_house_estate_name).setTextColor(resources.getColor(R.color.normal_text_color))
                findViewById<TextView>(R.id.tv_house_info).setTextColor(resources.getColor(R.color.normal_text_color))
                // 清空用途选择和出租房屋信息
                mHousePurpose = -1
                findViewById<TextView>(R.id.tv_house_use).setText(R.string.hint_pls_select)
                findViewById<TextView>(R.id.tv_house_use).setTextColor(resources.getColor(R.color.normal_hint_color))
                // The rental rows are hidden again because the usage was reset for the new house.
                findViewById<LinearLayout>(R.id.ll_house_room_num).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_house_m_area).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_house_cert_root).visibility = View.GONE
                findViewById<View>(R.id.divider_room_num).visibility = View.GONE
                findViewById<View>(R.id.divider_m_area).visibility = View.GONE
                findViewById<View>(R.id.divider_house_cert).visibility = View.GONE
            }

            override fun onAddressListsChanged(areaList: ArrayList<Address>,
                                               citList: ArrayList<Address>,
                                               districtList: ArrayList<Address>,
                                               streetList: ArrayList<Address>,
                                               houseEstateList: ArrayList<Address>,
                                               buildList: ArrayList<Address>,
                                               unitList: ArrayList<Address>,
                                               houseList: ArrayList<Address>) {
                // Clear then addAll keeps the same list objects, which the restore calls pass back
                // to the dialog.
                mProvinceList.clear()
                mCityList.clear()
                mDistrictList.clear()
                mStreetList.clear()
                mHouseEstateList.clear()
                mBuildList.clear()
                mUnitList.clear()
                mHouseList.clear()
                mProvinceList.addAll(areaList)
                mCityList.addAll(citList)
                mDistrictList.addAll(districtList)
                mStreetList.addAll(streetList)
                mHouseEstateList.addAll(houseEstateList)
                mBuildList.addAll(buildList)
                mUnitList.addAll(unitList)
                mHouseList.addAll(houseList)
            }

        })
        mHouseUseSelectDialog.setOnHouseUseSelectedListener(object : HouseUseSelectDialog.OnHouseUseSelectedListener {
            // Position 0 means lease and shows the room count, area and certificate rows; 1 means
            // owner occupation and hides them; any other position only recolours the text and
            // stores the position.
            override fun onHouseUseSelected(position: Int) {
                when (position) {
                    0 -> {
                        findViewById<TextView>(R.id.tv_house_use).setText(R.string.lease)
                        findViewById<LinearLayout>(R.id.ll_house_room_num).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ll_house_m_area).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ll_house_cert_root).visibility = View.VISIBLE
                        findViewById<View>(R.id.divider_room_num).visibility = View.VISIBLE
                        findViewById<View>(R.id.divider_m_area).visibility = View.VISIBLE
                        findViewById<View>(R.id.divider_house_cert).visibility = View.VISIBLE
                    }
                    1 -> {
                        findViewById<TextView>(R.id.tv_house_use).setText(R.string.owner_occupation)
                        findViewById<LinearLayout>(R.id.ll_house_room_num).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_house_m_area).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_house_cert_root).visibility = View.GONE
                        findViewById<View>(R.id.divider_room_num).visibility = View.GONE
                        findViewById<View>(R.id.divider_m_area).visibility = View.GONE
                        findViewById<View>(R.id.divider_house_cert).visibility = View.GONE
                    }
                }
                findViewById<TextView>(R.id.tv_house_use).setTextColor(resources.getColor(R.color.normal_text_color))
                mHousePurpose = position
            }
        })
        mRelationshipWithManagerSelectDialog.setOnRelationshipSelectListener(object : RelationshipWithManagerSelectDialog.OnRelationshipSelectListener {
            override fun onRelationshipSelected(position: Int) {
                findViewById<TextView>(R.id.tv_relationship_with_house_manager).text = mRelationshipWithManagerList[position]
                findViewById<TextView>(R.id.tv_relationship_with_house_manager).setTextColor(resources.getColor(R.color.normal_text_color))
                // Converts the filtered list position back to the index in the full relationship
                // array by matching the text. With housePurpose 1, entries 5, 4 and 0 were
                // removed, so filtered position 0 is array index 1 and the type becomes 1.
                var index = 0
                resources.getStringArray(R.array.relationship_with_manager).toCollection(ArrayList())
                        .forEach { s ->
                            if (s == mRelationshipWithManagerList[position]) {
                                mRelationshipWithManagerType = index
                                // forEach is inline, so this return leaves onRelationshipSelected
                                // at the first match; if nothing matches, the earlier type stays.
                                return
                            }
                            index++
                        }
            }

        })
        findViewById<LinearLayout>(R.id.ll_area).setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View?) {
                // With no house chosen the dialog starts at its area level; once a house is chosen
                // it opens at district level.
                if (mHouseId == "-8") {
                    mSelectAddressDialog.showAreaLevel()
                } else {
                    mSelectAddressDialog.showDistrictLevel()
                }
            }

        })
        findViewById<LinearLayout>(R.id.ll_street).setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (mHouseId == "-8") {
                    mSelectAddressDialog.showAreaLevel()
                } else {
                    // Passes the saved lists and names so the dialog reopens with the street level
                    // selected; the estate and house rows below pass more levels in the same way.
                    mSelectAddressDialog.restoreStreetSelection(mProvinceList, mCityList,
                    mDistrictList, mStreetList, mCity, mDistrict, mStreet)
                }
            }

        })
        findViewById<LinearLayout>(R.id.ll_house_estate_name).setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (mHouseId == "-8") {
                    mSelectAddressDialog.showAreaLevel()
                } else {
                    mSelectAddressDialog.restoreEstateSelection(mProvinceList, mCityList,
                            mDistrictList, mStreetList, mHouseEstateList, mCity, mDistrict, mStreet, mHouseEstate)
                }
            }

        })
        findViewById<LinearLayout>(R.id.ll_house_address).setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (mHouseId == "-8") {
                    mSelectAddressDialog.showAreaLevel()
                } else {
                    mSelectAddressDialog.restoreHouseSelection(mProvinceList, mCityList,
                            mDistrictList, mStreetList, mHouseEstateList, mBuildList, mUnitList, mHouseList,
                            mCity, mDistrict, mStreet, mHouseEstate, mBuild, mUnit, mHouseAddress)
                }
            }

        })
        findViewById<LinearLayout>(R.id.ll_house_use).setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View?) {
                chooseHousePurpose()
            }

        })

        findViewById<LinearLayout>(R.id.ll_relationship_with_house_manager).setOnClickListener {
            // The dialog shows the list handed to it by the last tenant reply through setList.
            mRelationshipWithManagerSelectDialog.show()
        }

        findViewById<FrameLayout>(R.id.fl_house_use_remind).setOnClickListener {
            showHouseUseRemindDialog()
        }

        findViewById<FrameLayout>(R.id.fl_relationship_with_house_manager_remind).setOnClickListener {
            showRelationshipWithHouseManagerRemindDialog()
        }

        findViewById<EditText>(R.id.et_house_nums).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Stores the trimmed text on every change, so submit reads the field's current
                // value without querying the view.
                mHouseNum = s.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        findViewById<EditText>(R.id.et_house_area).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                mHouseArea = s.toString().trim()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                run {
                    // Checks run in order and stop at the first failure, each with its own toast.
                    // No request is sent until all of them pass. A house whose user type has not
                    // arrived (or failed) counts as not chosen.
                    if (mHouseId == "-8" || mUserTypeHouseId != mHouseId) {
                        ToastUtil.show(this@MyHouseAddActivity, R.string.hint_pls_select_house)
                        return
                    }
                    // Reached only after a house is chosen and its user type response has set
                    // mUserType.
                    if (mUserType.userTypeValue == 0) {
                        // 业主提交需校验房屋用途
                        if (mHousePurpose == -1) {
                            ToastUtil.show(this@MyHouseAddActivity, R.string.hint_pls_select_house_use)
                            return
                        }
                    }
                    // 出租房屋信息校验
                    if (mUserType.userTypeValue == 0
                        && (mUserType.moduleType == 2 || mUserType.moduleType == 3)
                            && mHousePurpose == 0) {
                        if (mHouseNum == "") {
                            ToastUtil.show(this@MyHouseAddActivity, R.string.hint_pls_select_house_num)
                            return
                        }
                        // The texts are compared as whole numbers: 10 rooms passes and 11 stops
                        // here; likewise 500 square metres passes and 501 stops.
                        if (mHouseNum.toInt() > 10) {
                            // 出租房屋间数最多10间
                            ToastUtil.show(this@MyHouseAddActivity, R.string.hint_house_num_more)
                            return
                        }
                        if (mHouseArea == "") {
                            ToastUtil.show(this@MyHouseAddActivity, R.string.hint_pls_select_house_area)
                            return
                        }
                        if (mHouseArea.toInt() > 500) {
                            // 出租房屋面积最多500平方米
                            ToastUtil.show(this@MyHouseAddActivity, R.string.hint_house_area_more)
                            return
                        }
                        // At least one certificate picture must have been picked; only the first
                        // is sent.
                        if (picList.isEmpty()) {
                            ToastUtil.show(this@MyHouseAddActivity, R.string.hint_pls_select_house_cert)
                            return
                        }
                    }
                    // Tenants never see the usage row, so the house's own purpose from the user
                    // type reply is checked. In module types 2 and 3 a lease stops them here, and
                    // otherwise a relationship must have been chosen.
                    if (mUserType.userTypeValue == 1) {
                        // 租客提交需校验与房主关系
                        if (mUserType.housePurpose == 0) {
                            // A lease in any other module type passes here without a relationship,
                            // so the relationship type sent may still be -1.
                            if (mUserType.moduleType == 2 || mUserType.moduleType == 3) {
                                ToastUtil.show(this@MyHouseAddActivity, "该房屋为出租屋，如需绑定，请联系房东进行租客添加或联系已入住租客进行同行报备申请")
                                return
                            }
                        } else {
                            if (mRelationshipWithManagerType == -1) {
                                ToastUtil.show(this@MyHouseAddActivity, R.string.hint_pls_select_relationship_with_manager)
                                return
                            }
                        }
                    }
                    // The wait dialog opens before the picture is decoded and is closed in the
                    // bind reply or in onDestroy.
                    DialogUtil.showById(this@MyHouseAddActivity, R.string.hint_wait)
                    // Filled by the branch for the user type: a tenant sends the relationship
                    // type, an owner the purpose and, for a lease, picture, room count and area.
                    var param: BoundHouseParam? = null
                    when (mUserType.userTypeValue) {
                        1 -> {
                            param = BoundHouseParam(mHouseId, mUserType.userTypeValue.toString(),
                                    mRelationshipWithManagerType.toString(), "", "", "", "")
                        }
                        0 -> {
                            when (mHousePurpose) {
                                0 -> {
                                    var imageBase64 = ""
                                    if (picList.isNotEmpty()) {
                                        // Uses the picker's real path when it set one, otherwise
                                        // its path.
                                        val sImgPath = picList.get(0).realPath ?: picList.get(0).path
                                        if (sImgPath != "") {
                                            // Both bitmaps are recycled once the Base64 text is
                                            // built, since only that text goes into the request.
                                            val bm = BitmapFactory.decodeFile(sImgPath)
                                            val sBitmap = BitmapUtil.scaleBitmap(bm, 4)
                                            val buffer = StringBuffer(BitmapUtil.toBase64(sBitmap))
                                            imageBase64 = buffer.toString()
                                            bm.recycle()
                                            sBitmap.recycle()
                                        }
                                    }
                                    param = BoundHouseParam(mHouseId, mUserType.userTypeValue.toString(), "",
                                            mHousePurpose.toString(), imageBase64, mHouseNum, mHouseArea)
                                }
                                1 -> {
                                    param = BoundHouseParam(mHouseId, mUserType.userTypeValue.toString(), "",
                                            mHousePurpose.toString(), "", "", "")
                                }
                            }
                        }
                    }
                    mHouseServer.sendBoundHouseRequest(param!!, object : HouseServer.OnHouseBoundListener {
                        override fun response(code: String, message: String) {
                            // Posting to the main looper lets the reply touch views, toasts and
                            // activities on the UI thread, whichever thread the server calls back
                            // on.
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    DialogUtil.dismiss()
                                    // Code "0" or the text "null" counts as failure: the message
                                    // is shown and the form stays open for another try; any other
                                    // code opens the success screen and closes this one.
                                    if (code == "0" || code == "null") {
                                        ToastUtil.show(this@MyHouseAddActivity, message)
                                        return
                                    }
                                    startActivity(Intent(this@MyHouseAddActivity, SubmitSuccessActivity::class.java))
                                    finish()
                                }

                            })
                        }

                    })
                }
            }
        })
    }

    private fun initRecyclerView() {
        // Four columns, vertical; the adapter below is limited to one picture, matching the
        // picker's single selection.
        val manager = FullyGridLayoutManager(this@MyHouseAddActivity, 4,
                GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.pic_recycler).layoutManager = manager
        onAddPicClickListener = object : GridImageAdapter.onAddPicClickListener {
            override fun onAddPicClick() {
                // Opens the gallery for images only, exactly one picture, with camera and preview;
                // selectionMedia hands over the current list so an earlier pick shows as selected,
                // and the result returns through onActivityResult with CHOOSE_REQUEST.
                PictureSelector.create(this@MyHouseAddActivity)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(PictureImageEngine)// 图片加载引擎
                        .theme(themeId)//主题样式
                        .maxSelectNum(1)// 最大图片选择数量
                        .minSelectNum(1)// 最小选择数量
                        .imageSpanCount(4)// 每行显示个数
                        .selectionMode(PictureConfig.MULTIPLE)// 多选 or 单选
                        .previewImage(true)// 是否可预览图片
                        .isCamera(true)// 是否显示拍照按钮
                        .isZoomAnim(true)// 图片列表点击 缩放效果
                        .compress(true)// 是否压缩
                        .synOrAsy(true)//同步true或异步false 压缩
                        .selectionMedia(picList)// 是否传入已选图片
                        .minimumCompressSize(100)// 小于100kb的图片不压缩
                        .forResult(PictureConfig.CHOOSE_REQUEST)
            }

        }
        picAdapter = GridImageAdapter(this@MyHouseAddActivity, onAddPicClickListener)
        // picList must exist before the adapter and picker read it; it starts empty, which the
        // lease certificate check treats as nothing picked.
        picList = ArrayList()
        picAdapter.setList(picList)
        picAdapter.setSelectMax(1)
        findViewById<RecyclerView>(R.id.pic_recycler).adapter = picAdapter
        picAdapter.setOnItemClickListener(object : GridImageAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, v: View?) {
                // Ignores clicks while no picture exists; otherwise opens a preview by the media's
                // type, images in a gallery preview starting at the clicked position.
                if (picList.size > 0) {
                    val media = picList[position]
                    val pictureType = media.mimeType
                    when (PictureMimeType.getMimeType(pictureType)) {
                        PictureConfig.TYPE_IMAGE -> {
                            // 预览图片
                            PictureSelector.create(this@MyHouseAddActivity).themeStyle(themeId).imageEngine(PictureImageEngine)
                                .openExternalPreview(position, picList)
                        }
                        PictureConfig.TYPE_VIDEO -> {//预览视频
                            PictureSelector.create(this@MyHouseAddActivity).externalPictureVideo(media.path)
                        }
                        PictureConfig.TYPE_AUDIO -> {//预览音频
                            PictureSelector.create(this@MyHouseAddActivity).externalPictureAudio(media.path)
                        }

                    }
                }
            }

        })
    }

    private fun initToolBar() {
        // The toolbar's own title is blanked so only the custom title view shows text.
        findViewById<Toolbar>(R.id.tool_bar).title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.bound_house)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        findViewById<FrameLayout>(R.id.fl_my_apply).setOnClickListener (object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Logs an analytics event before opening the user's applications screen.
                MobclickAgent.onEvent(this@MyHouseAddActivity, "nj_my_apply")
                startActivity(Intent(this@MyHouseAddActivity, MyApplyActivity::class.java))
            }

        })
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
    }

    private fun initView() {
        // Gives the server this activity as its context; it runs last in onCreate, yet before any
        // request, since requests start only from clicks.
        mHouseServer.initContext(this@MyHouseAddActivity)
    }

    private fun chooseHousePurpose() {
        // The menu lists whatever the last owner reply put in mPurposeList; the choice is matched
        // by text, not position, so the one-entry list of module type 2 still maps to the right
        // purpose.
        val purposeDialog = MenuDialog(this@MyHouseAddActivity, mPurposeList)
        purposeDialog.setOnSelectMenuListener(object: MenuDialog.OnSelectMenuListener {
            override fun onMenuSelected(menuName: String, position: Int) {
                if (menuName == "自住") {
                    mHousePurpose = 1
                    findViewById<TextView>(R.id.tv_house_use).setText(R.string.owner_occupation)
                    findViewById<LinearLayout>(R.id.ll_house_room_num).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_house_m_area).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_house_cert_root).visibility = View.GONE
                    findViewById<View>(R.id.divider_room_num).visibility = View.GONE
                    findViewById<View>(R.id.divider_m_area).visibility = View.GONE
                    findViewById<View>(R.id.divider_house_cert).visibility = View.GONE
                } else if (menuName == "出租") {
                    mHousePurpose = 0
                    findViewById<TextView>(R.id.tv_house_use).setText(R.string.lease)
                    // The rental rows open only in module types 2 and 3, the same case in which
                    // submit asks for them; otherwise a lease needs no room count, area or
                    // picture.
                    if (mUserType.moduleType == 2 || mUserType.moduleType == 3) {
                        findViewById<LinearLayout>(R.id.ll_house_room_num).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ll_house_m_area).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ll_house_cert_root).visibility = View.VISIBLE
                        findViewById<View>(R.id.divider_room_num).visibility = View.VISIBLE
                        findViewById<View>(R.id.divider_m_area).visibility = View.VISIBLE
                        findViewById<View>(R.id.divider_house_cert).visibility = View.VISIBLE
                    }
                }
                findViewById<TextView>(R.id.tv_house_use).setTextColor(resources.getColor(R.color.normal_text_color))
            }

        }
        )
        purposeDialog.show()
    }

    private fun getUserType(houseId: String) {
        // Asks the server which user type the chosen house gives this user, then reshapes the form
        // on the UI thread.
        mHouseServer.sendFindUserTypeByHouseIdRequest(houseId, object : HouseServer.OnFindUserTypeByHouseIdListener {
            override fun response(code: String, message: String, userType: UserType) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // On failure mUserType is left as it was, for an earlier house or never
                        // set, and submit then asks for a house again.
                        if (code == "0" || code == "null") {
                            ToastUtil.show(this@MyHouseAddActivity, message)
                            return
                        }
                        // mUserType and mUserTypeHouseId are set together, so submit can tell
                        // whether the reply matches the house still chosen; a late reply for an
                        // earlier house leaves them not matching until the current house's reply
                        // arrives.
                        mUserType = userType
                        mUserTypeHouseId = houseId
                        findViewById<TextView>(R.id.tv_id_type).text = userType.userTypeName
                        findViewById<TextView>(R.id.tv_id_type).setTextColor(resources.getColor(R.color.normal_text_color))
                        findViewById<LinearLayout>(R.id.ll_id_type).visibility = View.VISIBLE
                        when (mUserType.userTypeValue) {
                            0 -> {
                                // 展示房屋用途选择
                                findViewById<LinearLayout>(R.id.ll_house_use).visibility = View.VISIBLE
                                // 隐藏租客与房主关系选择
                                findViewById<LinearLayout>(R.id.ll_relationship_with_house_manager).visibility = View.GONE
                                // 初始化出租或自住列表
                                mPurposeList.clear()
                                // Module type 2 offers lease only; 1 and every other value offer
                                // both choices.
                                when (mUserType.moduleType) {
                                    1 -> {
                                        mPurposeList.add("自住")
                                        mPurposeList.add("出租")
                                    }
                                    2 -> {
                                        mPurposeList.add("出租")
                                    }
                                    else -> {
                                        mPurposeList.add("自住")
                                        mPurposeList.add("出租")
                                    }
                                }
                            }
                            1 -> {
                                // 隐藏房屋用途选择
                                findViewById<LinearLayout>(R.id.ll_house_use).visibility = View.GONE
                                // 展示租客与房主关系选择
                                findViewById<LinearLayout>(R.id.ll_relationship_with_house_manager).visibility = View.VISIBLE
                                // 过滤与房东的关系
                                mRelationshipWithManagerList = resources.getStringArray(R.array.relationship_with_manager).toCollection(ArrayList<String>())
                                // Entries are removed from the highest index down so each removal
                                // leaves the lower indices in place. For a lease, indices 6, 3, 2,
                                // 1 and 0 go, leaving 4, 5 and anything after 6; for owner
                                // occupation 5, 4 and 0 go. The array needs at least seven
                                // entries, and any other purpose keeps the full list.
                                when (mUserType.housePurpose) {
                                    0 -> {
                                        // 出租
                                        mRelationshipWithManagerList.removeAt(6)
                                        mRelationshipWithManagerList.removeAt(3)
                                        mRelationshipWithManagerList.removeAt(2)
                                        mRelationshipWithManagerList.removeAt(1)
                                        mRelationshipWithManagerList.removeAt(0)
                                    }
                                    1 -> {
                                        // 自住
                                        mRelationshipWithManagerList.removeAt(5)
                                        mRelationshipWithManagerList.removeAt(4)
                                        mRelationshipWithManagerList.removeAt(0)
                                    }
                                }
                                // onRelationshipSelected maps positions in this filtered list back
                                // to indexes in the full array.
                                mRelationshipWithManagerSelectDialog.setList(mRelationshipWithManagerList)
                            }
                        }
                    }
                })
            }
        })
    }

}
