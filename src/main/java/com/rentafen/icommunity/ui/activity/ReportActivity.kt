/*
 * Runs a screen for reporting cohabitants of one house: an editable list of Tenant rows in a
 * recycler, which is checked on submit, confirmed in a dialog and then sent to ReportServer
 * together with the House passed in the launching intent. Each row's text fields copy their text
 * into the row's Tenant only when they lose focus. Giving focus to the phone field asks
 * PersonalServer whether the name and ID number are already known, and a match fills in the phone
 * and locks fields. The same tenantList backs the adapter, the checks and the request, and every
 * add, delete or document-type pick refreshes the adapter with that list.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.InsertReportParam
import com.rentafen.icommunity.biz.parameter.IsRegisterParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.SimpleUserInfo
import com.rentafen.icommunity.biz.response.Tenant
import com.rentafen.icommunity.biz.server.PersonalServer
import com.rentafen.icommunity.biz.server.ReportServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.dialog.DialogCallback
import com.rentafen.icommunity.util.CommunityGuard
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.IdCardMaskTransformation
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration
import java.util.Locale

class ReportActivity : BaseActivity() {
    private val TAG = "ReportActivity"
    /**
     * The list shared by the adapter, the submit checks and the report request; rows edit its
     * Tenant objects in place rather than copying them.
     */
    private val tenantList by lazy {
        arrayListOf<Tenant>()
    }
    private val reportServer by lazy {
        ReportServer()
    }
    private lateinit var tenantAdapter: UniversalAdapter<Tenant>
    private lateinit var documentTypePicker: OptionsPickerView<String>
    /**
     * Set only in initData from the "currentHouse" extra, and read later by the confirm dialog and
     * the phone-field registration lookup.
     */
    private lateinit var selectedHouse: House
    private val personalServer by lazy {
        PersonalServer()
    }
    /**
     * The toolbar's own title is blanked so only the custom tv_title text shows; the back area
     * closes the screen and the history area opens ReportHistoryActivity.
     */
    private fun initToolBar() {
        var toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.title = ""
        findViewById<TextView>(R.id.tv_title).setText(R.string.report_cohabitant)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               finish()
            }
        })
        findViewById<FrameLayout>(R.id.fl_report_history).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@ReportActivity, ReportHistoryActivity::class.java))
            }
        })
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
    }
    private fun initRecyclerView() {
        findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_list).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        val itemDecoration = DefaultItemDecoration(0, -1, DensityUtil.dip2px(this, 20f))
        findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_list).addItemDecoration(itemDecoration)
        findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_list).adapter = tenantAdapter
    }
    /**
     * Both servers get this activity as their context before any request is sent. The launching
     * intent must carry a serializable House under "currentHouse", because the cast to a non-null
     * House fails otherwise.
     */
    private fun initData() {
        reportServer.initContext(this)
        personalServer.initContext(this)
        selectedHouse = intent.getSerializableExtra("currentHouse") as House
    }

    /**
     * Builds the confirm text from the first tenant's name, with "等" appended when there is more
     * than one tenant, and the house name, then highlights both parts. Submit only calls this
     * after checking that the list is not empty, so tenantList[0] exists here.
     */
    private fun showConfirmDialog() {
        val span = SpannableStringBuilder()
        var ownerName = tenantList[0].userName.toString()
        ownerName = if (tenantList.size > 1) {
            ownerName + "等"
        } else {
            ownerName
        }
        val houseName = selectedHouse.houseName
        val spanText =
            String.format(resources.getString(R.string.hint_add_rent), ownerName, houseName)
        span.append(spanText)
        // bold and colour the tenant name and the house name inside the hint text
        val boldSpan = StyleSpan(Typeface.BOLD)
        val colorSpan = ForegroundColorSpan(resources.getColor(R.color.vehicle_house_color))
        // The name highlight starts at a fixed offset of 8 in the formatted hint. For example, a
        // three-character name is bolded and coloured over 8 to 11, and with "等" added it becomes
        // four characters long and covers 8 to 12.
        span.setSpan(boldSpan, 8, 8 + ownerName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(colorSpan, 8, 8 + ownerName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val boldSpanHouse = StyleSpan(Typeface.BOLD)
        val colorSpanHouse = ForegroundColorSpan(resources.getColor(R.color.vehicle_house_color))
        // The house highlight starts 6 characters after the end of the name. With a four-character
        // name and a five-character house name it covers 18 to 23. The offsets only line up while
        // the hint string keeps that layout around its two placeholders.
        span.setSpan(
            boldSpanHouse,
            8 + ownerName.length + 6,
            8 + ownerName.length + 6 + houseName.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        span.setSpan(
            colorSpanHouse,
            8 + ownerName.length + 6,
            8 + ownerName.length + 6 + houseName.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        CommunityGuard.showConfirmDialog(
            this,
            CommunityGuard.getConfirmType(),
            resources.getString(R.string.delete_confirm_no_question_mark),
            span,
            object : DialogCallback {
                // Runs only when the user confirms. It shows a wait dialog and sends every tenant
                // in tenantList along with the selected house's houseId and rentId.
                override fun onCallback() {
                    DialogUtil.showById(this@ReportActivity, R.string.hint_wait)
                    val insertReportParam = InsertReportParam()
                    insertReportParam.houseId = selectedHouse.houseId
                    insertReportParam.users = tenantList
                    insertReportParam.type = "3"
                    insertReportParam.rentId = selectedHouse.rentId
                    reportServer.sendInsertReportRequest(
                        insertReportParam,
                        object : ReportServer.OnInsertReportListener {
                            override fun response(status: String, message: String) {
                                // The result is posted to the main looper before showing a toast
                                // or finishing, so those UI calls run on the main thread whatever
                                // thread the listener is called on.
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        // Any status other than "0" or the text "null" counts as
                                        // success: it shows the success toast and closes the
                                        // screen. Otherwise the server's message is shown and the
                                        // user stays on the form.
                                        if (status != "0" && status != "null") {
                                            ToastUtil.show(
                                                this@ReportActivity,
                                                R.string.hint_insert_report_cohabitant_success
                                            )
                                            finish()
                                        } else {
                                            ToastUtil.show(this@ReportActivity, message)
                                        }
                                    }
                                })
                            }
                        })
                }
            })
    }

    /**
     * The order matters. initView must create tenantAdapter before addTenant refreshes it, and
     * before initRecyclerView attaches it. addTenant starts the form with one empty row.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initListener()
        initView()
        addTenant()
        initRecyclerView()
    }

    override fun onResume() {
        super.onResume()
    }
    /**
     * A new picker is built on each call, bound to the tapped row's position, and offers the
     * entries of ResultCodes.idCardTypes.
     */
    private fun showDocumentTypePicker(position:Int) {
        documentTypePicker = OptionsPickerBuilder(this,
            OnOptionsSelectListener { options1, option2, options3, v ->
                tenantList[position].certType = (options1 + 1).toString()
                tenantAdapter.refresh(tenantList)
            })
            .build()
        documentTypePicker.setPicker(ResultCodes.idCardTypes)
        documentTypePicker.show()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                // Moving focus to the submit button makes any focused row field lose focus. Its
                // focus listener then copies the pending text into the Tenant before the checks
                // below read it.
                findViewById<TextView>(R.id.tv_submit).isFocusableInTouchMode = true
                findViewById<TextView>(R.id.tv_submit).requestFocus()
                // An empty list is rejected at once, which also keeps tenantList[0] in
                // showConfirmDialog valid.
                if (tenantList.size == 0) {
                    ToastUtil.show(this@ReportActivity, R.string.hint_only_one_tenant)
                    return
                }
                // The checks stop at the first tenant and the first rule that fails, show one
                // toast for it and leave the dialog unshown. The rules are a name of 1 to 20
                // characters, a phone that passes isPhone, a chosen document type and an ID number
                // that passes isIdCard.
                for (tenant in tenantList) {
                    if (tenant.userName == "" || tenant.userName.length > 20) {
                        ToastUtil.show(this@ReportActivity, R.string.hint_pls_enter_cohabitant_name)
                        return
                    }
                    if (tenant.telphone == "" || !ValidatorUtil.isPhone(tenant.telphone)) {
                        ToastUtil.show(this@ReportActivity, R.string.hint_phone_error)
                        return
                    }
                    if (tenant.certType == "") {
                        ToastUtil.show(this@ReportActivity, R.string.hint_pls_select_document_type)
                        return
                    }
                    if (!ValidatorUtil.isIdCard(tenant.cardId)) {
                        ToastUtil.show(this@ReportActivity, R.string.hint_pls_enter_document_number)
                        return
                    }
                }
                showConfirmDialog()
            }
        })

        // Hides the keyboard before adding a blank row, so a field that is being edited loses
        // focus and its text is saved first.
        findViewById<LinearLayout>(R.id.ll_add_cohabitant).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                KeyboardUtil.hideKeyboard(this@ReportActivity, findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_list))
                addTenant()
            }

        })
        // Any scroll of the list hides the keyboard, and so does a tap on the list container.
        findViewById<NestedScrollView>(R.id.nsv_tenant_list).setOnScrollChangeListener(object :
            NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                KeyboardUtil.hideKeyboard(this@ReportActivity, findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_list))
            }

        })
        findViewById<LinearLayout>(R.id.ll_tenant_list).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                KeyboardUtil.hideKeyboard(this@ReportActivity, findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_list))
            }

        })
    }

    private fun initView() {
        // Binds each row from its Tenant and attaches listeners that capture that Tenant and the
        // position at bind time.
        tenantAdapter = UniversalAdapter(tenantList, R.layout.item_add_cohabitant, object :
            UniversalAdapter.OnBindViewListener<Tenant> {
            override fun onBindView(holder: UniversalAdapter<Tenant>.ViewHolder, position: Int) {
                var tenant = tenantList[position]
                // The row number shown is 1-based, so position 0 is shown as "1".
                holder.itemView.findViewById<TextView>(R.id.tv_cohabitant_index).text =
                    (position + 1).toString()
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_name).setText(tenant.userName)
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_id_card)
                    .setText(tenant.cardId)
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_phone).setText(tenant.telphone)
                // Rows are reused for other tenants, so the lock a registration match sets below
                // follows the tenant's own match (its id and register flag), not the row.
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_name).isEnabled = tenant.id == ""
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_id_card).isEnabled = tenant.id == ""
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_phone).isEnabled = !tenant.register
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_id_card).setTransformationMethod(
                    IdCardMaskTransformation())
                // A non-empty certType such as "2" is shown as idCardTypes[1] in normal text
                // colour. An empty one shows the hint text in hint colour.
                if (tenant.certType != "") {
                    holder.itemView.findViewById<TextView>(R.id.tv_cohabitant_document_type).text =
                        ResultCodes.idCardTypes[tenant.certType.toInt() - 1]
                    holder.itemView.findViewById<TextView>(R.id.tv_cohabitant_document_type)
                        .setTextColor(resources.getColor(R.color.normal_text_color))
                } else {
                    holder.itemView.findViewById<TextView>(R.id.tv_cohabitant_document_type).text =
                        resources.getString(R.string.hint_pls_select_document_type)
                    holder.itemView.findViewById<TextView>(R.id.tv_cohabitant_document_type)
                        .setTextColor(resources.getColor(R.color.normal_hint_color))
                }
                holder.itemView.findViewById<TextView>(R.id.tv_cohabitant_document_type)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            KeyboardUtil.hideKeyboard(this@ReportActivity, findViewById<SwipeRecyclerView>(R.id.rv_cohabitant_list))
                            showDocumentTypePicker(position)
                        }

                    })
                // The name is written back only when focus leaves the field, so text typed but
                // never unfocused is not yet in the Tenant.
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_name)
                    .onFocusChangeListener = object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            tenant.userName =
                                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_name).text.toString()
                        }
                    }
                }

                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_id_card)
                    .onFocusChangeListener = object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            // The ID number is stored in upper case with Locale.ROOT, matching the
                            // value the registration lookup sends.
                            tenant.cardId =
                                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_id_card).text.toString().uppercase(Locale.ROOT)
                        }
                    }
                }
                // Removes this row's tenant by the position captured at bind time.
                holder.itemView.findViewById<View>(R.id.view_delete).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        deleteTenant(position)
                    }
                }
                )

                // Gaining focus starts the registration lookup; losing focus saves the phone text
                // into the Tenant.
                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_phone)
                    .onFocusChangeListener = object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (hasFocus) {
                            var param = IsRegisterParam()
                            param.houseId = selectedHouse!!.houseId
                            param.cardId =
                                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_id_card).text.toString().uppercase(Locale.ROOT)
                            param.userName =
                                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_name).text.toString()
                            // The lookup is skipped unless both the name and the ID number fields
                            // already hold text.
                            if (param.cardId == "" || param.userName == "") {
                                return
                            }
                            personalServer.sendGetIsRegisterRequest(param,
                                object : PersonalServer.OnGetIsRegisterListener {
                                    override fun response(
                                        status: String,
                                        message: String,
                                        simpleUserInfo: SimpleUserInfo
                                    ) {
                                        Handler(Looper.getMainLooper()).post(object : Runnable {
                                            override fun run() {
                                                // The server's data is applied only if the phone
                                                // field is still empty and the server returned a
                                                // non-empty phone, so a phone the user already typed
                                                // is never overwritten. The name and ID fields are
                                                // then locked, and the phone field is locked only
                                                // for a registered user.
                                                if (holder.itemView.findViewById<EditText>(R.id.et_cohabitant_phone).text.toString() == ""
                                                    && simpleUserInfo.telephone != ""
                                                ) {
                                                    holder.itemView.findViewById<EditText>(R.id.et_cohabitant_phone)
                                                        .setText(simpleUserInfo.telephone)
                                                    holder.itemView.findViewById<EditText>(R.id.et_cohabitant_name)
                                                        .isEnabled = false
                                                    holder.itemView.findViewById<EditText>(R.id.et_cohabitant_id_card)
                                                        .isEnabled = false
                                                    holder.itemView.findViewById<EditText>(R.id.et_cohabitant_phone)
                                                        .isEnabled = !simpleUserInfo.register
                                                    // Recording the id and register flag on the Tenant
                                                    // lets later binds of this row apply the same locks.
                                                    tenant.id = simpleUserInfo.id
                                                    tenant.register = simpleUserInfo.register
                                                }
                                            }
                                        })
                                    }
                                })
                        } else {
                            // A phone that the lookup filled in reaches tenant.telphone only here,
                            // when the field loses focus.
                            tenant.telphone =
                                holder.itemView.findViewById<EditText>(R.id.et_cohabitant_phone).text.toString()
                        }
                    }
                }
            }
        })
    }

    /**
     * Appends a blank Tenant and refreshes the adapter with the same list.
     */
    private fun addTenant() {
        tenantList.add(Tenant())
        tenantAdapter.refresh(tenantList)
    }
    /**
     * Removes the tenant at the given index and refreshes the adapter with the same list.
     */
    private fun deleteTenant(position:Int) {
        tenantList.removeAt(position)
        tenantAdapter.refresh(tenantList)
    }
}
