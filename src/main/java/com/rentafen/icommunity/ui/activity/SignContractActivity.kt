/*
 * Collects the details of a rental contract for one house: the lease start and end dates, up to
 * three contract photos, and a list of tenants. The intent's "type" decides the mode. Type 1 only
 * adds tenants. Types 0 and 2 sign the contract, and type 2 first loads the existing contract from
 * the server and deletes tenants through it. Photos live in mImgUrlList, which ends with an empty
 * add-photo slot, and tenants live in mTenantList, which UniversalAdapter binds. Field edits are
 * written back into each Tenant when focus leaves. The confirm button validates everything, then
 * sends either addTenant or signContract, which base64-encodes the photos. Every server callback
 * is posted to the main looper before it touches views or lists.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.IsRegisterParam
import com.rentafen.icommunity.biz.parameter.SaveOrUpdateRentHouseParam
import com.rentafen.icommunity.biz.response.RentHouse
import com.rentafen.icommunity.biz.response.SimpleUserInfo
import com.rentafen.icommunity.biz.response.Tenant
import com.rentafen.icommunity.biz.server.PersonalServer
import com.rentafen.icommunity.biz.server.RentServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.dialog.DialogCallback
import com.rentafen.icommunity.ui.dialog.PhotoSourceDialog
import com.rentafen.icommunity.util.ActivityHelper
import com.rentafen.icommunity.util.BitmapUtil
import com.rentafen.icommunity.util.CommunityGuard
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.FileUtil
import com.rentafen.icommunity.util.IdCardMaskTransformation
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil
import kotlinx.android.synthetic.main.activity_sign_contract.*
import kotlinx.android.synthetic.main.item_tenant.view.*
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Activity that holds all of the screen's state. Its lists are shared between the adapters, the
 * validation code and the request parameters.
 */
class SignContractActivity : BaseActivity() {
    private val TAG = "SignContractActivity"
    /**
     * Built in initView and shown when an empty photo cell is tapped. Its album and camera choices
     * each lead to a permission request before the picker opens.
     */
    private lateinit var mChoosePhotoDialog: PhotoSourceDialog
    /**
     * Each entry is either an http URL (from the server) or a local file path. An empty string
     * marks the add-photo slot, and it is only ever kept at the end of the list, while fewer than
     * MAX_SIZE photos are present. The list starts as a single "" added in initData.
     */
    private val mImgUrlList by lazy { ArrayList<String>() }
    private val mSelectPhotoAdapter by lazy {SelectPhotoAdapter()}

    /**
     * Read from the intent extra "type". The value 1 adds tenants only. The values 0 and 2 sign
     * the contract, and 2 also loads the existing detail. The default of -1 matches no branch in
     * initView or in the confirm handler.
     */
    private var mRentType = -1

    /**
     * Caps the photos at three. It also fixes how many base64 entries signContract reads from
     * getBase64List.
     */
    private val MAX_SIZE = 3

    /**
     * The same list instance is handed to UniversalAdapter and assigned to the request's users.
     * Changes to it are sent as they stand.
     */
    private val mTenantList by lazy { ArrayList<Tenant>() }

    private lateinit var mUniversalAdapter: UniversalAdapter<Tenant>

    /**
     * Used only for display. Requests use mSimpleDateFormatBar.
     */
    private val mSimpleDateFormatChinese by lazy { SimpleDateFormat("yyyy年MM月dd日") }

    /**
     * Rebuilt on every open in initOptionPicker, so it always writes into the row that opened it.
     */
    private lateinit var documentTypePicker: OptionsPickerView<String>

    private val mSimpleDateFormatBar by lazy { SimpleDateFormat("yyyy-MM-dd") }

    /**
     * Epoch milliseconds, set by the date pickers or by initRentDetail. 0 stays the value until a
     * date is chosen.
     */
    private var mStartDateStamp = 0L
    private var mEndDateStamp = 0L

    /**
     * Comes from the intent. For type 2 it is replaced by the server's detail, which is where
     * contract photos, dates and tenants come from.
     */
    private lateinit var mRentHouse: RentHouse

    /**
     * Both servers need initContext (called in initData) before any request is sent.
     */
    private val mRentServer by lazy { RentServer() }

    private val mPersonalServer by lazy { PersonalServer() }

    /**
     * The init order matters. initData sets mRentHouse and mRentType, which initView reads. The
     * detail callback posts to the main looper, and a post from inside onCreate runs only after
     * onCreate returns, so mUniversalAdapter is already assigned by initRecyclerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_contract)
        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initView()
        initRecyclerView()
        setListener()
    }

    /**
     * The caller must pass a RentHouse under "rentHouse", because the non-null cast throws
     * otherwise.
     */
    private fun initData() {
        mRentHouse = intent.getSerializableExtra("rentHouse") as RentHouse
        mRentType = intent.getIntExtra("type", -1)

        // Seeds the add-photo slot, so the grid shows one empty cell from the start.
        mImgUrlList.add("")

        mRentServer.initContext(this)
        mPersonalServer.initContext(this)

        if (mRentType == 2) {
            initRentDetail()
        }
    }

    /**
     * Loads the saved contract for type 2 and fills in the dates, photos and tenants from it.
     */
    private fun initRentDetail() {
        mRentServer.sendGetRentHouseDetailRequest(mRentHouse.houseId,
            object : RentServer.OnGetDetailListener{
            override fun response(code: String, message: String, rentHouse: RentHouse) {
                Handler(Looper.getMainLooper()).post {
                    DialogUtil.dismiss()
                    // A code of "0", or the literal string "null", is treated as a failure. The
                    // server message is shown and nothing on screen changes. Every request
                    // callback in this class uses the same check.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@SignContractActivity, message)
                        return@post
                    }

                    mRentHouse = rentHouse

                    // The server sends dates as yyyy-MM-dd. They are shown in the display format
                    // and kept as stamps for the later request.
                    val dateStart = SimpleDateFormat("yyyy-MM-dd").parse(rentHouse.startTime)
                    val dateEnd = SimpleDateFormat("yyyy-MM-dd").parse(rentHouse.endTime)

                    tv_date_start.text = SimpleDateFormat("yyyy年MM月dd日").format(dateStart)
                    tv_date_start.setTextColor(resources.getColor(R.color.normal_text_color))

                    tv_date_end.text = SimpleDateFormat("yyyy年MM月dd日").format(dateEnd)
                    tv_date_end.setTextColor(resources.getColor(R.color.normal_text_color))

                    mStartDateStamp = dateStart.time
                    mEndDateStamp = dateEnd.time

                    // Each non-empty contract image fills the current trailing "" and then appends
                    // a new one. With all three present, the list goes from [""] to [one,""] to
                    // [one,two,""] to [one,two,three]. At that point the size equals MAX_SIZE, so
                    // no slot is added. With only one and three present, the result is
                    // [one,three,""].
                    if (mRentHouse.constractOne != "") {
                        mImgUrlList[mImgUrlList.size - 1] = mRentHouse.constractOne
                        mImgUrlList.add("")
                    }

                    if (mRentHouse.constractTwo != "") {
                        mImgUrlList[mImgUrlList.size - 1] = mRentHouse.constractTwo
                        mImgUrlList.add("")
                    }

                    if (mRentHouse.constractThree != "") {
                        mImgUrlList[mImgUrlList.size - 1] = mRentHouse.constractThree
                        if (mImgUrlList.size != MAX_SIZE) {
                            mImgUrlList.add("")
                        }
                    }

                    mSelectPhotoAdapter.notifyDataSetChanged()

                    // For type 2, initView adds no blank row, so the list holds only the server's
                    // tenants.
                    mTenantList.addAll(rentHouse.users)
                    mUniversalAdapter.refresh(mTenantList)
                }
            }
        })
    }

    /**
     * The Toolbar's own title is blanked, and tv_title carries the text instead.
     */
    private fun initToolBar() {
        tool_bar.setTitle("")
        tv_title.setText(R.string.contracted_tenant)

        fl_back.setOnClickListener {
            finish()
        }

        setSupportActionBar(tool_bar)
    }

    /**
     * Type 1 hides the lease term and certificate sections, shows how many tenants the house
     * already has, and relabels confirm as submit.
     */
    private fun initView() {
        if (mRentType == 1) {
            ll_term.visibility = View.GONE
            ll_house_cert_root.visibility = View.GONE
            tv_has_count_tenant.visibility = View.VISIBLE
            tv_has_count_tenant.text = String.format(resources.getString(R.string.hint_has_count_tenant),
                                                     mRentHouse.userCount)
            tv_confirm.setText(R.string.submit)
        }

        tv_house_address.text = mRentHouse.houseAddress

        mChoosePhotoDialog = object : PhotoSourceDialog(this) {
            override fun onAlbumClick() {
                requestAlbumPermission()
            }

            override fun onTakePhotoClick() {
                requestTakePhotoPermission()
            }
        }

        // Types 0 and 1 start with one blank tenant row. Type 2 waits for the server list instead.
        if (mRentType == 1 || mRentType == 0) {
            mTenantList.add(Tenant())
        }
    }

    /**
     * Binds each Tenant to an item_tenant row. It also wires the photo grid.
     */
    private fun initRecyclerView() {
        mUniversalAdapter = UniversalAdapter(mTenantList, R.layout.item_tenant,
            object : UniversalAdapter.OnBindViewListener<Tenant> {
                override fun onBindView(viewHolder: UniversalAdapter<Tenant>.ViewHolder, position: Int) {
                    // The captured Tenant is the object that focus listeners and the picker write
                    // into. The adapter shows exactly these objects.
                    val tenant = mTenantList[position]

                    // Labels are 1-based, so position 0 shows the tenant string followed by 1.
                    viewHolder.itemView.tv_tenant_no.text = resources.getString(R.string.tenant) + (position + 1)

                    viewHolder.itemView.et_cert_no.transformationMethod = IdCardMaskTransformation()
                    viewHolder.itemView.et_tenant_name.setText(tenant.userName)
                    viewHolder.itemView.et_cert_no.setText(tenant.cardId)
                    viewHolder.itemView.et_tenant_phone.setText(tenant.telphone)

                    // A tenant with a server id has a locked name and certificate number. The
                    // phone field stays editable only while the tenant is not registered.
                    if (tenant.id != "") {
                        viewHolder.itemView.et_tenant_name.isEnabled = false
                        viewHolder.itemView.et_cert_no.isEnabled = false
                    } else {
                        viewHolder.itemView.et_tenant_name.isEnabled = true
                        viewHolder.itemView.et_cert_no.isEnabled = true
                    }

                    viewHolder.itemView.et_tenant_phone.isEnabled = !tenant.register

                    if (tenant.certType != "") {
                        viewHolder.itemView.tv_cert_type.setTextColor(resources.getColor(R.color.normal_text_color))
                        // certType is stored as a 1-based string, so "1" selects index 0 of
                        // idCardTypes.
                        viewHolder.itemView.tv_cert_type.text =
                            ResultCodes.idCardTypes[tenant.certType.toInt()- 1]
                    } else {
                        viewHolder.itemView.tv_cert_type.setTextColor(resources.getColor(R.color.normal_hint_color))
                        viewHolder.itemView.tv_cert_type.setText(R.string.hint_pls_select)
                    }

                    // Values reach the Tenant only when the field loses focus. Text typed into a
                    // field that still has focus would be missed if the confirm handler did not
                    // move focus first.
                    viewHolder.itemView.et_tenant_name.setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            tenant.userName = viewHolder.itemView.et_tenant_name.text.toString()
                        }
                    }
                    viewHolder.itemView.et_cert_no.setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) {
                            tenant.cardId = viewHolder.itemView.et_cert_no.text.toString()
                        }
                    }

                    // Hides the keyboard so the picker is not covered, then opens the
                    // certificate-type picker for this row.
                    viewHolder.itemView.ll_cert_type.setOnClickListener {

                        KeyboardUtil.hideKeyboard(this@SignContractActivity, rv_tenant)

                        initOptionPicker(position)
                    }

                    // On gaining focus, asks the server whether this name and certificate number
                    // belong to a registered user. On losing focus, stores the typed phone. The
                    // query is skipped when either field is empty.
                    viewHolder.itemView.et_tenant_phone.setOnFocusChangeListener { v, hasFocus ->
                        if (hasFocus) {

                            val param = IsRegisterParam()
                            param.houseId = mRentHouse.houseId
                            // Uppercased with Locale.ROOT so that letters in the number compare
                            // the same whatever the device locale is.
                            param.cardId = viewHolder.itemView.et_cert_no.text.toString().toUpperCase(Locale.ROOT)
                            param.userName = viewHolder.itemView.et_tenant_name.text.toString()

                            if (param.cardId == "" || param.userName == "") return@setOnFocusChangeListener

                            mPersonalServer.sendGetIsRegisterRequest(param,
                                object : PersonalServer.OnGetIsRegisterListener{
                                override fun response(code: String, message: String, simpleUserInfo: SimpleUserInfo) {

                                    Handler(Looper.getMainLooper()).post {

                                        // The server result is applied only if the phone is still
                                        // empty and the server has a number. This keeps a phone
                                        // the user already typed. The tenant's telphone itself is
                                        // set later, when this field loses focus.
                                        if (viewHolder.itemView.et_tenant_phone.text.toString() == "" &&
                                            simpleUserInfo.telephone != "") {
                                            viewHolder.itemView.et_tenant_phone.setText(simpleUserInfo.telephone)
                                            viewHolder.itemView.et_tenant_name.isEnabled = false
                                            viewHolder.itemView.et_cert_no.isEnabled = false
                                            viewHolder.itemView.et_tenant_phone.isEnabled = !simpleUserInfo.register

                                            tenant.id = simpleUserInfo.id
                                            tenant.register = simpleUserInfo.register
                                        }

                                    }
                                }
                            })
                        } else {
                            tenant.telphone = viewHolder.itemView.et_tenant_phone.text.toString()
                        }
                    }

                    // Type 2 deletes through the server. Other types remove the row locally.
                    // Removing the only row replaces it with a blank Tenant, so the list never
                    // becomes empty there.
                    viewHolder.itemView.iv_delete_tenant.setOnClickListener {

                        if (mRentType == 2) {
                            deleteTenant(position, tenant)
                            return@setOnClickListener
                        }

                        if (position == 0 && mTenantList.size == 1) {
                            mTenantList.removeAt(position)
                            mTenantList.add(Tenant())
                        } else {
                            mTenantList.removeAt(position)
                        }

                        viewHolder.itemView.et_tenant_name.isEnabled = true
                        viewHolder.itemView.et_cert_no.isEnabled = true
                        viewHolder.itemView.et_tenant_phone.isEnabled = true

                        mUniversalAdapter.refresh(mTenantList)
                    }
                }
            })
        // Vertical list. The rows sit inside sv_tenant, which the add button scrolls.
        rv_tenant.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_tenant.adapter = mUniversalAdapter

        gv_select_photo.adapter = mSelectPhotoAdapter
    }

    /**
     * Shows one grid cell per mImgUrlList entry, including the trailing add slot.
     */
    inner class SelectPhotoAdapter:BaseAdapter() {

        override fun getCount(): Int {
            return mImgUrlList.size
        }

        override fun getItem(position: Int): Any {
            return mImgUrlList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val view: View
            val viewHolder: ViewHolder

            if (convertView == null) {
                // Inflating with a null parent drops the root's layout params. The cell height is
                // therefore set explicitly to 100dp.
                view = LayoutInflater.from(this@SignContractActivity).inflate(R.layout.item_select_photo, null)
                view.layoutParams =
                    AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this@SignContractActivity, 100f))
                viewHolder = ViewHolder()
                viewHolder.repairImg = view.findViewById(R.id.iv_repair_img)
                viewHolder.viewDel = view.findViewById(R.id.view_del)
                viewHolder.flRoot = view.findViewById(R.id.fl_root)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as ViewHolder
            }

            // Entries starting with "http" load as remote URIs, and everything else as a local
            // file. An empty entry passes through here too, and the placeholder set below then
            // replaces its image.
            if (mImgUrlList[position].indexOf("http") == 0) {
                viewHolder.repairImg.setImageURI(mImgUrlList[position])
            } else {
                viewHolder.repairImg.setImageURI(Uri.parse("file:///" + mImgUrlList[position]))
            }

            if (mImgUrlList[position] == "") {
                viewHolder.viewDel.visibility = View.GONE

                // The placeholder drawable depends on which slot (0, 1 or 2) is currently empty.
                when (position) {
                    0 -> viewHolder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto3)
                    1 -> viewHolder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto2)
                    2 -> viewHolder.repairImg.setImageResource(R.mipmap.zhsq_repairs_btn_addphoto1)
                }
            } else {
                viewHolder.viewDel.visibility = View.VISIBLE
            }

            // Because "" only ever sits at the end, the position in mImgUrlList equals the index
            // in the filtered list handed to BrowsePhotoActivity.
            viewHolder.repairImg.setOnClickListener {
                if (mImgUrlList[position] == "") {
                    mChoosePhotoDialog.show()
                } else {
                    val intent = Intent(this@SignContractActivity, BrowsePhotoActivity::class.java)
                    intent.putExtra("position", position)
                    intent.putExtra("isOnline", false)
                    val list = arrayListOf<String>()
                    for (url in mImgUrlList) {
                        if (url != "") {
                            list.add(url)
                        }
                    }
                    intent.putStringArrayListExtra("urlList", list)
                    startActivity(intent)
                }
            }

            // If the list is full, a "" is appended before removing, so an add slot remains. For
            // example, deleting index 1 from [a,b,c] gives [a,b,c,""] and then [a,c,""]. Deleting
            // index 0 from [a,""] adds nothing and leaves [""].
            viewHolder.viewDel.setOnClickListener {
                // Clears the cell at once. notifyDataSetChanged then rebinds every cell from the
                // list.
                viewHolder.repairImg.setImageURI("")
                viewHolder.viewDel.visibility = View.GONE

                if (mImgUrlList[mImgUrlList.size - 1] != "") {
                    mImgUrlList.add("")
                }
                mImgUrlList.removeAt(position)
                mSelectPhotoAdapter.notifyDataSetChanged()
            }

            return view
        }

        /**
         * Cached in the view's tag, so a recycled convertView skips the findViewById lookups.
         */
        inner class ViewHolder {
            lateinit var repairImg: SimpleDraweeView
            lateinit var flRoot: FrameLayout
            lateinit var viewDel: View
        }
    }

    private fun setListener() {
        // Any scroll-state change hides the keyboard.
        rv_tenant.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                KeyboardUtil.hideKeyboard(this@SignContractActivity, rv_tenant)
            }
        })

        // Appends a blank tenant. The scroll is posted so it runs after the new row has been laid
        // out.
        btn_add_renter.setOnClickListener {
            mTenantList.add(Tenant())
            mUniversalAdapter.refresh(mTenantList)
            sv_tenant.post {
                sv_tenant.fullScroll(View.FOCUS_DOWN)
            }
        }

        // Each picker stores its date as a stamp for the request and as formatted text for
        // display. The two dates are picked independently.
        ll_date_start.setOnClickListener {
            TimePickerBuilder(this, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    mStartDateStamp = date.time
                    tv_date_start.text = mSimpleDateFormatChinese.format(date)
                    tv_date_start.setTextColor(resources.getColor(R.color.normal_text_color))
                }
            }).build().show()
        }
        ll_date_end.setOnClickListener {
            TimePickerBuilder(this, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    mEndDateStamp = date.time
                    tv_date_end.text = mSimpleDateFormatChinese.format(date)
                    tv_date_end.setTextColor(resources.getColor(R.color.normal_text_color))
                }
            }).build().show()
        }

        // Taking focus here makes the focused EditText lose focus, so its listener saves its text
        // into the Tenant before validation reads it.
        tv_confirm.setOnClickListener {
            tv_confirm.isFocusableInTouchMode = true
            tv_confirm.requestFocus()

            // Type 2 uses the same signContract path as type 0. The rentId it carries makes it an
            // update.
            when (mRentType) {
                0 -> signContract()
                1 -> addTenant()
                2 -> signContract()
            }
        }
    }

    /**
     * Used for type 1. It checks each tenant in list order and stops at the first failure with a
     * matching toast. Then it sends only the house, the optional rentId and the users, with no
     * dates or photos.
     */
    private fun addTenant() {
        for (tenant in mTenantList) {
            // Accepted when the name is non-empty and at most 20 characters. The empty branch
            // means pass, and the else branch rejects.
            if (tenant.userName != "" && tenant.userName.length <= 20) {
            } else {
                ToastUtil.show(this, R.string.hint_pls_enter_cohabitant_name)
                return
            }

            if (tenant.telphone != "" && ValidatorUtil.isPhone(tenant.telphone)) {
            } else {
                ToastUtil.show(this, R.string.hint_phone_error)
                return
            }

            if (tenant.certType == "") {
                ToastUtil.show(this, R.string.hint_pls_select_document_type)
                return
            }

            if (!ValidatorUtil.isIdCard(tenant.cardId)) {
                ToastUtil.show(this, R.string.hint_pls_enter_document_number)
                return
            }
        }

        // The wait dialog stays up until the callback dismisses it.
        DialogUtil.showById(this@SignContractActivity, R.string.hint_wait)

        val param = SaveOrUpdateRentHouseParam()
        param.houseId = mRentHouse.houseId
        if (mRentHouse.rentId != "") {
            param.rentId = mRentHouse.rentId
        }
        // The users are sent with whatever id, register and certType values binding and the
        // registration lookup put on them.
        param.users = mTenantList

        mRentServer.sendAddRentUserRequest(param, object : RentServer.OnAddRentUserListener {
            override fun response(code: String, message: String) {
                Handler(Looper.getMainLooper()).post {
                    DialogUtil.dismiss()
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@SignContractActivity, message)
                        return@post
                    }

                    ToastUtil.show(this@SignContractActivity, R.string.hint_save_success)

                    finish()
                }
            }
        })
    }

    /**
     * Checks run in order: both dates are set, then a first photo exists, then the tenant list is
     * non-empty, then each tenant is valid. The first check that fails shows its toast and
     * returns.
     */
    private fun signContract() {
        // A zero stamp means that date was not picked.
        if (mStartDateStamp == 0L || mEndDateStamp == 0L) {
            ToastUtil.show(this, R.string.hint_pls_select_time)
            return
        }

        // Since "" only ever trails, a non-empty first entry means at least one photo has been
        // chosen.
        if (mImgUrlList[0] == "" || mImgUrlList[0].isEmpty()) {
            ToastUtil.show(this, R.string.hint_pls_send_rent_contract)
            return
        }

        if (mTenantList.size == 0) {
            ToastUtil.show(this, R.string.hint_pls_add_tenant)
            return
        }

        for (tenant in mTenantList) {
            if (tenant.userName != "" && tenant.userName.length <= 20) {
            } else {
                ToastUtil.show(this, R.string.hint_pls_enter_cohabitant_name)
                return
            }

            if (tenant.telphone != "" && ValidatorUtil.isPhone(tenant.telphone)) {
            } else {
                ToastUtil.show(this, R.string.hint_phone_error)
                return
            }

            if (tenant.certType == "") {
                ToastUtil.show(this, R.string.hint_pls_select_document_type)
                return
            }

            if (!ValidatorUtil.isIdCard(tenant.cardId)) {
                ToastUtil.show(this, R.string.hint_pls_enter_document_number)
                return
            }
        }

        DialogUtil.showById(this@SignContractActivity, R.string.hint_wait)

        // Runs synchronously on this thread, after the wait dialog appears. It may wait on
        // downloads of the server images.
        val constractBase64List = getBase64List()

        val param = SaveOrUpdateRentHouseParam()
        // Indices 0 to 2 always exist because getBase64List pads its result. A missing photo is
        // sent as an empty string.
        param.constractOne = constractBase64List[0].toString()
        param.constractTwo = constractBase64List[1].toString()
        param.constractThree = constractBase64List[2].toString()
        param.startTime = mSimpleDateFormatBar.format(Date(mStartDateStamp))
        param.endTime = mSimpleDateFormatBar.format(Date(mEndDateStamp))
        param.houseId = mRentHouse.houseId

        // rentId is set only when the house already has one.
        if (mRentHouse.rentId != "") {
            param.rentId = mRentHouse.rentId
        }

        param.users = mTenantList
        mRentServer.sendSaveOrUpdateRentHouseRequest(param, object : RentServer.OnSignContractListener {
            override fun response(code: String, message: String) {
                Handler(Looper.getMainLooper()).post {
                    DialogUtil.dismiss()
                    if (code == "0" || code == "null") {
                        ToastUtil.show(this@SignContractActivity, message)
                        return@post
                    }

                    ToastUtil.show(this@SignContractActivity, R.string.submit_success)

                    finish()
                }
            }
        })
    }

    /**
     * Used only for type 2. A single remaining row cannot be deleted. A tenant without the
     * rentUser flag is removed locally without any request. Otherwise at least two tenants must
     * have a server id, and the user must confirm before the server delete runs.
     */
    private fun deleteTenant(position: Int, tenant: Tenant) {

        if (position == 0 && mTenantList.size == 1) {
            ToastUtil.show(this, R.string.hint_only_one_tenant)
            return
        }

        if (!tenant.rentUser) {
            mTenantList.removeAt(position)
            mUniversalAdapter.refresh(mTenantList)
            return
        }

        // Counts the tenants that have a server id. If this one is the last of them, the delete is
        // refused.
        var count = 0
        for (t in mTenantList) {
            if (t.id != "") {
                count++
            }
        }

        if (count <= 1) {
            ToastUtil.show(this, R.string.hint_only_one_tenant)
            return
        }

        val builder = SpannableStringBuilder()
        // Builds the same 1-based row label used in binding, followed by a full-width colon and
        // the tenant's name.
        val text = "" + (resources.getString(R.string.tenant) + (position + 1)) + "：" + tenant.userName
        builder.append(String.format(
            resources.getString(R.string.hint_delete_tenant), text
        ))

        // Bolds text.length characters starting at offset 7 of the formatted message. The format
        // string must place its argument at that offset for the bold to land on the label.
        builder.setSpan(StyleSpan(Typeface.BOLD), 7, text.length + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        CommunityGuard.showConfirmDialog(this, CommunityGuard.getConfirmType(),
            resources.getString(R.string.delete_confirm_no_question_mark),
            builder,
            object : DialogCallback {
                override fun onCallback() {
                    // The position and tenant were captured when the row was bound. The success
                    // path removes that same index.
                    mRentServer.sendDeleteRentUserRequest(mRentHouse.houseId, tenant.id,
                        object : RentServer.OnDeleteRentUserListener{
                        override fun response(code: String, message: String) {
                            Handler(Looper.getMainLooper()).post {
                                DialogUtil.dismiss()
                                if (code == "0" || code == "null") {
                                    ToastUtil.show(this@SignContractActivity, message)
                                    return@post
                                }

                                mTenantList.removeAt(position)

                                mUniversalAdapter.refresh(mTenantList)
                            }
                        }
                    })
                }
            })
    }

    /**
     * A new picker is built for each open. Its 0-based choice is stored as a 1-based string,
     * matching the read in onBindView. For example, choosing option 0 stores "1". The refresh then
     * redraws the row with the type's name.
     */
    private fun initOptionPicker(position: Int) {
        documentTypePicker = OptionsPickerBuilder(this, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                mTenantList[position].certType = (options1 + 1).toString()
                mUniversalAdapter.refresh(mTenantList)
            }
        }).build()

        documentTypePicker.setPicker(ResultCodes.idCardTypes)
        documentTypePicker.show()
    }

    /**
     * Request code 1003 is the camera screen, which returns a path under "url". Request code 1004
     * is the gallery, whose Uri FileUtil turns into a path. A missing result returns without
     * touching the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var url = ""
        if (requestCode == 1003) {
            url = data?.getStringExtra("url") ?: return
        } else if (requestCode == 1004) {
            if (data == null) return
            val imageUri = data.data
            url = FileUtil.getUrlFromUri(this, imageUri)
        }

        // Fills the trailing add slot. A new slot is appended only while under MAX_SIZE. For
        // example, [""] becomes [a,""], while [a,b,""] becomes [a,b,c] with no slot added.
        mImgUrlList[mImgUrlList.size - 1] = url

        mSelectPhotoAdapter.notifyDataSetChanged()

        if (mImgUrlList.size < MAX_SIZE) {
            mImgUrlList.add("")
        }
    }

    /**
     * Opens PhotoManageActivity with cropping off. Its result comes back to onActivityResult under
     * request code 1003.
     */
    private fun takePhoto() {
        val intent = Intent(this, PhotoManageActivity::class.java)
        intent.putExtra("type", 1000)
        intent.putExtra("fileName", FileUtil.createFileName())
        intent.putExtra("enableCrop", false)
        startActivityForResult(intent, 1003)
    }

    /**
     * EasyPermissions calls this method again once every permission requested with code 1001 is
     * granted. That second run passes the hasPermissions check and opens the album.
     */
    @AfterPermissionGranted(1001)
    private fun requestAlbumPermission() {
        val permissions =
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, permissions[0], permissions[1], permissions[2])) {
            openAlbum()
        } else {
            EasyPermissions.requestPermissions(
                this,
                resources.getString(R.string.hint_album_require_permission),
                1001, permissions[0], permissions[1], permissions[2])
        }
    }

    /**
     * Lets the user pick any image. The result arrives under request code 1004.
     */
    private fun openAlbum() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, 1004)
    }

    /**
     * Same pattern as the album request, with code 1000. Once the permissions are granted, the
     * rerun opens the camera screen.
     */
    @AfterPermissionGranted(1000)
    private fun requestTakePhotoPermission() {
        val permissions =
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, permissions[0], permissions[1], permissions[2])) {
            takePhoto()
        } else {
            EasyPermissions.requestPermissions(
                this, resources.getString(R.string.hint_take_photo_require_permission),
                1000, permissions[0], permissions[1], permissions[2])
        }
    }

    /**
     * Turns each chosen photo, in list order and skipping the "" slot, into a base64 string. It
     * then pads the result so signContract can read the first three entries.
     */
    private fun getBase64List(): ArrayList<StringBuffer> {
        val list = arrayListOf<StringBuffer>()

        for (url in mImgUrlList) {
            if (url == "") continue
            if (url.indexOf("http") == 0) {
                // 网络图片先下载，再转为 base64 字符串
                // Waited for (at most 5 s, as a failed download never calls back), so the photo is neither lost nor reordered.
                // Only this thread adds to the list: a download that comes later is dropped, not put in a later slot.
                val done = CountDownLatch(1)
                var bitmap: Bitmap? = null
                ActivityHelper.download(this, url) {
                    bitmap = it
                    done.countDown()
                }
                // A download that does not finish within five seconds contributes nothing. Later
                // photos then shift up one index.
                if (done.await(5, TimeUnit.SECONDS)) list.add(StringBuffer(BitmapUtil.toBase64(bitmap!!)))
            } else {
                // Local entries are file paths, decoded and downscaled before encoding; one that
                // can't be read is left out. Both bitmaps are recycled once the base64 string is built.
                val bitmap = BitmapFactory.decodeFile(url) ?: continue
                // The scaled copy is the one encoded. Both copies stay alive until the string
                // exists.
                val scaledBitmap = BitmapUtil.scaleBitmap(bitmap, 4)
                list.add(StringBuffer(BitmapUtil.toBase64(scaledBitmap)))
                bitmap.recycle()
                scaledBitmap.recycle()
            }
        }

        // 不足的部分用空字符串补齐
        val zeroCount = MAX_SIZE - (list.size - 1)
        // The total always comes to MAX_SIZE + 1 entries. Two photos give a list of 2 plus 2 pads,
        // making 4. Zero photos give 4 pads.
        for (i in 0 until zeroCount) {
            list.add(StringBuffer(""))
        }

        return list
    }
}
