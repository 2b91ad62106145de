/*
 * Lets a resident invite a visitor to one of their houses and share the resulting invite link.
 * onCreate fills houseList in the background and may preselect the application's current house.
 * The click handlers then gate each step on shared state: isBound for the house list,
 * isHouseSelected for selectedHouse, and startDate before endDate. Submitting sends an invite
 * request, and on success showShareDialog prepares umWeb for a WeChat or QQ share. A successful
 * share, or cancelling the share dialog, opens the visit history for selectedHouse and closes this
 * screen. Server callbacks are posted to the main looper before they touch views.
 */
package com.rentafen.icommunity.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.parameter.InviteHouseParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.InviteSuccess
import com.rentafen.icommunity.biz.response.VisitorContact
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.VisitorServer
import com.rentafen.icommunity.config2.ResultCodes
import com.rentafen.icommunity.ui.dialog.DatePickerDialog
import com.rentafen.icommunity.ui.dialog.HouseSelectDialog
import com.rentafen.icommunity.util.CommunityGuard
import com.rentafen.icommunity.util.DialogUtil
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ValidatorUtil
import com.othershe.calendarview.utils.CalendarUtil
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

@Suppress("UNCHECKED_CAST")
class VisitorActivity : BaseActivity() {
    private val TAG = "VisitorActivity"

    /**
     * Both servers are built on first use: houseServer from initData during onCreate, and
     * visitorServer only when an invite is submitted.
     */
    private val houseServer by lazy { HouseServer() }
    private val visitorServer by lazy { VisitorServer() }

    /**
     * Assigned an empty list in initData before the request is sent. It gets houses only when the
     * request answers with a success code and a non-null list.
     */
    private lateinit var houseList: MutableList<House>
    /**
     * Set either by initSelectedHouse or by the house dialog. Every path that reads it checks
     * isHouseSelected or runs after a submit that did.
     */
    private lateinit var selectedHouse: House
    /**
     * Assigned in showShareDialog before the share buttons get their listeners, and both share
     * paths read it.
     */
    private lateinit var umWeb: UMWeb

    /**
     * Reused across clicks. The end-date dialog is instead rebuilt on each click so it receives
     * the current startDate.
     */
    private val startDatePickerDialog by lazy { DatePickerDialog(this, false, CalendarUtil.getCurrentDate()) }
    /**
     * Year, month and day, where a year of 0 means not chosen yet. Choosing a start date zeroes
     * endDate, so any end date set was picked against the latest start.
     */
    private val startDate = IntArray(3)
    private val endDate = IntArray(3)

    /**
     * Id of a contact picked from the contact list. It goes out with the invite only while the
     * name and phone fields still match that contact.
     */
    private var inviteeId = ""
    private var realContactName = ""
    private var realContactPhone = ""

    /**
     * initData starts the house request before any click can reach isBound. initListener attaches
     * the start-date listener to the lazily built dialog before it is ever shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor)
        setStatusBarLightMode(this)
        initToolBar()
        initData()
        initSelectedHouse()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Asks for the user's houses with type "5" and updates houseList on the main thread. A code of
     * "0" or "null" counts as failure and only toasts the message.
     */
    private fun initData() {
        houseList = ArrayList()

        houseServer.sendFindUserHouseByTypeRequest("5", object : HouseServer.OnFindUserHouseByTypeListener {
            override fun response(code: String, message: String, houses: MutableList<House>?) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (code == "0" || code == "null") {
                            ToastUtil.show(this@VisitorActivity, message)
                            return
                        }
                        if (houses != null) {
                            // Clearing and refilling keeps the same list object that isBound and
                            // the house dialog read.
                            houseList.clear()
                            houseList.addAll(houses)
                        }
                    }
                })
            }
        })
    }

    /**
     * Fails and shows the bind hint when no houses are loaded. This covers both a house request
     * that has not answered yet and one that returned none.
     */
    private fun isBound(): Boolean {
        if (!this::houseList.isInitialized) {
            CommunityGuard.showBindHint(this@VisitorActivity)
            return false
        }
        if (houseList.size == 0) {
            CommunityGuard.showBindHint(this@VisitorActivity)
            return false
        }

        return true
    }

    /**
     * selectedHouse stays unset when the session has no current house or its community name is
     * empty; a house must then be picked in the address row first.
     */
    private fun isHouseSelected(): Boolean {
        if (!this::selectedHouse.isInitialized) ToastUtil.show(this, R.string.hint_pls_select_house)
        return this::selectedHouse.isInitialized
    }

    /**
     * One listener serves both the WeChat and QQ paths. Only onResult leaves the screen; errors
     * and cancels just toast, so the non-cancelable share dialog stays open for another try.
     */
    private val shareListener = object : UMShareListener {
        override fun onStart(platform: SHARE_MEDIA?) {
        }

        override fun onResult(platform: SHARE_MEDIA?) {
            ToastUtil.show(this@VisitorActivity, R.string.hint_share_invite_success)
            val i = Intent(this@VisitorActivity, VisitorHistoryActivity::class.java)
            // selectedHouse is set here because an invite can only be submitted after
            // isHouseSelected passes.
            i.putExtra("houseId", selectedHouse.houseId)
            startActivity(i)
            finish()
        }

        override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
            ToastUtil.show(this@VisitorActivity, t?.message)
        }

        override fun onCancel(platform: SHARE_MEDIA?) {
            ToastUtil.show(this@VisitorActivity, R.string.hint_share_dismiss)
        }
    }

    private fun initListener() {
        // Needs at least one loaded house. The picked house replaces selectedHouse, and its
        // community and house names are shown joined without a separator.
        findViewById<LinearLayout>(R.id.ll_visit_address).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isBound()) return
                // The cast holds because initData creates houseList as an ArrayList. With no house
                // selected yet no row is checked.
                val houseSelectDialog = HouseSelectDialog(this@VisitorActivity, 2002, houseList as ArrayList<House>,
                    if (this@VisitorActivity::selectedHouse.isInitialized) selectedHouse.houseId else null, object : HouseSelectDialog.OnHouseSelectedListener {
                    override fun onHouseSelected(house: House) {
                        findViewById<TextView>(R.id.tv_house_name).setText("${house.communityName}${house.houseName}")
                        findViewById<TextView>(R.id.tv_house_name).setTextColor(resources.getColor(R.color.normal_text_color))
                        selectedHouse = house
                    }
                })
                houseSelectDialog.show()
            }
        })

        // Opens the contact list for the selected house. The picked contact comes back in
        // onActivityResult under REQUEST_CODE_7001.
        findViewById<FrameLayout>(R.id.fl_contact_list).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isHouseSelected()) return
                val i = Intent(this@VisitorActivity, VisitorContactListActivity::class.java)
                i.putExtra("houseId", selectedHouse.houseId)
                startActivityForResult(i, ResultCodes.REQUEST_CODE_7001)
            }
        })

        findViewById<LinearLayout>(R.id.ll_visit_date_start).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startDatePickerDialog.show()
            }
        })

        findViewById<LinearLayout>(R.id.ll_visit_date_end).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A start year of 0 means no start date has been chosen. The end dialog is built
                // from startDate, and choosing a new start clears the end again.
                if (startDate[0] == 0) {
                    ToastUtil.show(this@VisitorActivity, R.string.hint_pls_select_start_date)
                    return
                }
                val endDatePickerDialog = DatePickerDialog(this@VisitorActivity, true, startDate)
                endDatePickerDialog.setDateSelectListener(object : DatePickerDialog.OnDateSelectListener {
                    override fun onDateSelected(year: Int, month: Int, day: Int) {
                        endDate[0] = year
                        endDate[1] = month
                        endDate[2] = day
                        findViewById<TextView>(R.id.tv_visit_date_end).setText("${year}年${month}月${day}日")
                        findViewById<TextView>(R.id.tv_visit_date_end).setTextColor(resources.getColor(R.color.normal_text_color))
                    }
                })
                endDatePickerDialog.show()
            }
        })

        // Checks run in order: house, name, phone, end date, and the first failure toasts and
        // stops. Only endDate is tested because it can be set only after a start date and is
        // zeroed whenever the start changes.
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val tempName = findViewById<EditText>(R.id.et_visitor_name).text.toString()
                val tempPhone = findViewById<EditText>(R.id.et_visitor_phone).text.toString()

                if (!isHouseSelected()) return
                if (tempName == "") {
                    ToastUtil.show(this@VisitorActivity, R.string.hint_pls_enter_realname)
                    return
                }
                if (tempPhone == "" || !ValidatorUtil.isPhone(tempPhone)) {
                    ToastUtil.show(this@VisitorActivity, R.string.hint_phone_error)
                    return
                }
                if (endDate[0] == 0) {
                    ToastUtil.show(this@VisitorActivity, R.string.hint_pls_select_time)
                    return
                }

                // Editing either field after picking a contact drops that contact's id. For
                // example, pick a contact, change the phone and submit: the invite goes out
                // without the id. Once cleared, it stays cleared until another contact is picked,
                // even if the original text is typed back.
                if (realContactName != tempName || realContactPhone != tempPhone) {
                    inviteeId = ""
                }

                // Date parts are joined with "-" and no zero padding, so single-digit months and
                // days stay one digit.
                val param = InviteHouseParam(selectedHouse.communityId, selectedHouse.houseId, "${startDate[0]}-${startDate[1]}-${startDate[2]}",
                    "${endDate[0]}-${endDate[1]}-${endDate[2]}", tempName, tempPhone, inviteeId)

                // The wait dialog is dismissed inside the posted callback before the code is
                // checked, so it closes on failure as well.
                DialogUtil.showById(this@VisitorActivity, R.string.hint_wait)
                visitorServer.sendInviteHouseRequest(param, object : VisitorServer.OnInviteHouseListener {
                    override fun response(code: String, message: String, success: InviteSuccess) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                DialogUtil.dismiss()
                                if (code == "0" || code == "null") {
                                    ToastUtil.show(this@VisitorActivity, message)
                                    return
                                }
                                // Only a success reaches the share dialog, which takes the share
                                // link from the returned InviteSuccess.
                                showShareDialog(success)
                            }
                        })
                    }
                })
            }
        })

        // A new start date invalidates any end date chosen earlier. The end label goes back to its
        // hint text and hint colour.
        startDatePickerDialog.setDateSelectListener(object : DatePickerDialog.OnDateSelectListener {
            override fun onDateSelected(year: Int, month: Int, day: Int) {
                startDate[0] = year
                startDate[1] = month
                startDate[2] = day
                findViewById<TextView>(R.id.tv_visit_date_start).text = "${year}年${month}月${day}日"
                findViewById<TextView>(R.id.tv_visit_date_start).setTextColor(resources.getColor(R.color.normal_text_color))
                endDate[0] = 0
                endDate[1] = 0
                endDate[2] = 0
                findViewById<TextView>(R.id.tv_visit_date_end).setText(R.string.hint_pls_select)
                findViewById<TextView>(R.id.tv_visit_date_end).setTextColor(resources.getColor(R.color.normal_hint_color))
            }
        })

        // Hides the soft keyboard when the name field loses focus; the phone field below does the
        // same.
        findViewById<EditText>(R.id.et_visitor_name).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    KeyboardUtil.hideKeyboard(this@VisitorActivity, v)
                }
            }
        }

        findViewById<EditText>(R.id.et_visitor_phone).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    KeyboardUtil.hideKeyboard(this@VisitorActivity, v)
                }
            }
        }
    }

    /**
     * The toolbar's own title is blanked and the screen title is shown in tv_title. The history
     * button needs a selected house, like the contact list does.
     */
    private fun initToolBar() {
        findViewById<Toolbar>(R.id.tool_bar).setTitle("")
        findViewById<TextView>(R.id.tv_title).setText(R.string.visit)
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<FrameLayout>(R.id.fl_visitor_history).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isHouseSelected()) return
                val i = Intent(this@VisitorActivity, VisitorHistoryActivity::class.java)
                i.putExtra("houseId", selectedHouse.houseId)
                startActivity(i)
            }
        })

        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
    }

    /**
     * Does not depend on houseList, so a current house can be selected and used before the house
     * request answers.
     */
    private fun initSelectedHouse() {
        if (CommunityApplication.getInstance().currentHouse == null) return
        if (CommunityApplication.getInstance().currentHouse?.communityName != "") {
            findViewById<TextView>(R.id.tv_house_name).setText("${CommunityApplication.getInstance().currentHouse?.communityName}" +
                    "${CommunityApplication.getInstance().currentHouse?.houseName}")
            findViewById<TextView>(R.id.tv_house_name).setTextColor(resources.getColor(R.color.normal_text_color))
            selectedHouse = CommunityApplication.getInstance().currentHouse!!
        }
    }

    @AfterPermissionGranted(1002)
    private fun requestQQSharePermission() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            val shareAction = ShareAction(this)
            shareAction.setPlatform(SHARE_MEDIA.QQ)
            shareAction.withMedia(umWeb).setCallback(shareListener).share()
        } else {
            EasyPermissions.requestPermissions(this, "分享到QQ需要使用读写权限", 1002, *permissions)
        }
    }

    /**
     * Forwarding the result to EasyPermissions is what triggers the annotated method for request
     * code 1002 after a grant.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     *通讯录选择返回
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only result code 7001 with data fills the fields. The contact's name and phone are also
        // kept so submit can tell whether they were edited afterwards.
        if (requestCode == ResultCodes.REQUEST_CODE_7001 && resultCode == 7001 && data != null) {
            val tempContact = data.getSerializableExtra("visitorContact") as VisitorContact
            findViewById<EditText>(R.id.et_visitor_name).setText(tempContact.userName)
            findViewById<EditText>(R.id.et_visitor_phone).setText(tempContact.telphone)
            realContactName = tempContact.userName
            realContactPhone = tempContact.telphone
            inviteeId = tempContact.inviteeId
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. It leaves only through a successful
     * share or the cancel view, and both open the history and finish. The description puts the
     * user's real name between two string resources.
     */
    private fun showShareDialog(success: InviteSuccess) {
        val builder = AlertDialog.Builder(this@VisitorActivity)
        val inflater = LayoutInflater.from(this@VisitorActivity)
        val dialogView = inflater.inflate(R.layout.dialog_visitor_share, null)
        builder.setView(dialogView)
        builder.setCancelable(false)

        val dialog = builder.show()
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }

        val descriptionBuilder = StringBuffer(resources.getString(R.string.hint_invite_1))
            .append(CommunityApplication.getInstance().personInfo?.realName)
            .append(resources.getString(R.string.hint_invite_2))

        // Built before the button listeners are set, so both the WeChat click and the
        // permission-gated QQ path find it assigned.
        umWeb = UMWeb(success.shareUrl)
        umWeb.title = resources.getString(R.string.hint_nyj_visit)
        umWeb.setThumb(UMImage(this, R.mipmap.logo_square))
        umWeb.description = descriptionBuilder.toString()

        dialogView.findViewById<LinearLayout>(R.id.ll_wx_share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ShareAction(this@VisitorActivity).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(umWeb).setCallback(shareListener).share()
            }
        })
        dialogView.findViewById<LinearLayout>(R.id.ll_qq_share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requestQQSharePermission()
            }
        })
        // Cancelling skips sharing but still opens the history for the invited house and closes
        // this screen, the same as a successful share.
        dialogView.findViewById<View>(R.id.view_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                val i = Intent(this@VisitorActivity, VisitorHistoryActivity::class.java)
                i.putExtra("houseId", selectedHouse.houseId)
                startActivity(i)
                finish()
            }
        })
    }
}
