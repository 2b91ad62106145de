/*
 * Shows the user's bound houses in a swipe-menu list, filling it first from the locally stored
 * copy and then from a server request each time the screen resumes or is pulled to refresh. Each
 * row's bind callback derives its labels, colours and visible actions from the House fields. A
 * parallel list of flags records which row has its small "more" panel open, and hideSmallMenu
 * clears those flags on touches and clicks. The right swipe menu offers a purpose change and an
 * unbind; each opens a dialog, calls HouseServer, and applies the result on the main thread by
 * editing mHouseList and refreshing the adapter.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.UpdateHouseParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ViewAnimator
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.umeng.analytics.MobclickAgent
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeMenuLayout
import com.yanzhenjie.recyclerview.SwipeMenuView
import kotlinx.android.synthetic.main.activity_my_house.*
import kotlinx.android.synthetic.main.dialog_delete_house.view.*
import kotlinx.android.synthetic.main.dialog_modify_use_remind.view.*
import kotlinx.android.synthetic.main.item_house.view.*

class MyHouseActivity : BaseActivity() {

    private val TAG = "MyHouseActivity"

    private lateinit var mUniversalAdapter: UniversalAdapter<House>
    // Rows shown by the adapter; initView creates it, initHouseList replaces its contents in
    // place, and the two dialogs edit single entries by position.
    private lateinit var mHouseList: ArrayList<House>
    // One flag per row index, true while that row's "more" selector panel is expanded; onBindView
    // reads it by position, so it must have at least as many entries as mHouseList.
    private val mMoreList: ArrayList<Boolean> by lazy { arrayListOf<Boolean>() }
    private val mHouseServer: HouseServer by lazy { HouseServer() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco is set up before setContentView, so any Fresco image views in the inflated
        // layouts, such as the row image loaded from a URL string, can be created.
        Fresco.initialize(this)
        setContentView(R.layout.activity_my_house)

        setStatusBarLightMode(this)

        // Order matters: initView creates the adapter and registers the swipe menu creator and
        // menu listener before initRecyclerView attaches that adapter.
        initToolBar()
        initListener()
        initView()
        initRecyclerView()
    }

    override fun onResume() {
        super.onResume()

        // Reloading here rather than in onCreate refreshes the list whenever the user comes back
        // from the add, family or vehicle screens.
        initData()
    }

    private fun initRecyclerView() {
        // The server helper gets its context here, before initData first runs in onResume.
        mHouseServer.initContext(this)

        rv_my_house_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_my_house_list.adapter = mUniversalAdapter

        srl_my_house_list.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                initData()
            }
        })
    }

    // Shows the stored list at once, then replaces it with the server's answer. The callback may
    // arrive off the main thread, so all view work is posted to the main looper. finishRefresh
    // runs on both outcomes, so the pull-to-refresh spinner always stops.
    private fun initData() {
        initHouseList(ReservoirHelper.getMyHouseList())
        mHouseServer.sendFindUserHouseByTypeRequest("1", object : HouseServer.OnFindUserHouseByTypeListener {
            override fun response(code: String, message: String, houses: MutableList<House>?) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        srl_my_house_list.finishRefresh()
                        // A code other than "0" or "null" takes the success branch. A success with
                        // a null list changes nothing, leaving the stored rows on screen.
                        if (code != "0" && code != "null") {
                            houses?.let {
                                // 暂存我的房屋信息
                                ReservoirHelper.setMyHouseList(it)
                                initHouseList(it)
                            }
                        } else {
                            ToastUtil.show(this@MyHouseActivity, message)
                        }
                    }
                })
            }
        })
    }

    private fun initListener() {

        // Any touch on the list collapses open "more" panels; returning false leaves the event
        // unconsumed, so scrolling and swiping still work.
        rv_my_house_list.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                hideSmallMenu()
                return false
            }
        })
    }

    private fun initView() {
        mHouseList = arrayListOf()

        // 创建Adapter
        mUniversalAdapter = UniversalAdapter(mHouseList, R.layout.item_house, object : UniversalAdapter.OnBindViewListener<House> {
            override fun onBindView(holder: UniversalAdapter<House>.ViewHolder, position: Int) {
                val house: House = mHouseList[position]

                holder.itemView.tv_house_name.text = house.communityName
                holder.itemView.tv_house_address.text = house.houseName

                // Only values 0 and 1 set the status text, identity text and colours; any other
                // value leaves these views as a recycled row last set them.
                if (house.userTypeValue == 0) {
                    holder.itemView.tv_state.setText(R.string.property_verifying)
                    holder.itemView.tv_identity.setText(R.string.house_manager)
                    holder.itemView.itv_identity.setTextColor(resources.getColor(R.color.bluetooth_color))
                    holder.itemView.tv_identity.setTextColor(resources.getColor(R.color.bluetooth_color))
                } else if (house.userTypeValue == 1) {
                    holder.itemView.tv_state.setText(R.string.house_manager_verifying)
                    holder.itemView.tv_identity.setText(house.userType)
                    holder.itemView.itv_identity.setTextColor(resources.getColor(R.color.bluetooth_color))
                    holder.itemView.tv_identity.setTextColor(resources.getColor(R.color.bluetooth_color))
                }

                // This runs after the colour choice above, so a row with approveResultValue 0
                // always shows the lighter identity colour and the status line instead of the
                // "more" area.
                if (house.approveResultValue == 0) {
                    // 审核中
                    holder.itemView.ll_state.visibility = View.VISIBLE
                    holder.itemView.ll_more.visibility = View.GONE
                    holder.itemView.itv_identity.setTextColor(resources.getColor(R.color.normal_text_light_color))
                    holder.itemView.tv_identity.setTextColor(resources.getColor(R.color.normal_text_light_color))
                } else {
                    holder.itemView.ll_state.visibility = View.GONE
                    holder.itemView.ll_more.visibility = View.VISIBLE
                }

                // 是否实名认证（0：没实名；1：实名）
                if (house.isAuthentication == 1) {
                    // 当前用户已实名认证
                    holder.itemView.view_authentication.setBackgroundResource(R.mipmap.zhsq_apply_img_verified)
                } else if (house.isAuthentication == 0) {
                    // 当前用户未实名认证
                    holder.itemView.view_authentication.setBackgroundResource(R.mipmap.zhsq_apply_img_unverified)
                }

                // 房屋用途（0承租，1自用）
                when (house.housePurpose) {
                    0 -> {
                        // 承租
                        holder.itemView.tv_use.setText(R.string.lease)
                        holder.itemView.tv_use.setBackgroundResource(R.mipmap.zhsq_myhouse_statebg_orange)
                    }
                    1 -> {
                        // 自用
                        holder.itemView.tv_use.setText(R.string.owner_occupation)
                        holder.itemView.tv_use.setBackgroundResource(R.mipmap.zhsq_myhouse_statebg_blue)
                    }
                }

                // modelType 1 shows the family entry for every purpose, 3 shows it only when
                // housePurpose is 1, and 2 hides the "more" button entirely. Other values leave
                // these views untouched.
                when (house.modelType) {
                    1, 3 -> {
                        holder.itemView.tv_more.visibility = View.VISIBLE

                        if (house.modelType == 1) {
                            // 所有功能都显示
                            holder.itemView.view_division.visibility = View.VISIBLE
                            holder.itemView.tv_family.visibility = View.VISIBLE
                        } else {
                            // 房屋用途==1 自用

                            if (house.housePurpose == 1) {
                                holder.itemView.view_division.visibility = View.VISIBLE
                                holder.itemView.tv_family.visibility = View.VISIBLE
                            } else if (house.housePurpose == 0) {
                                // 房屋用途==0 租用
                                holder.itemView.view_division.visibility = View.GONE
                                holder.itemView.tv_family.visibility = View.GONE
                            }
                        }
                    }
                    2 -> {
                        // 没有更多，也无滑动菜单的第一项
                        holder.itemView.tv_more.visibility = View.GONE
                    }
                }

                // An expanded row is animated open on every bind, taking 150 to reach a height of
                // 140 dp converted to pixels.
                val isMore: Boolean = mMoreList[position]
                if (isMore) {
                    holder.itemView.ll_more_selector.visibility = View.VISIBLE
                    ViewAnimator.expand(holder.itemView.ll_more_selector, 150, DensityUtil.dip2px(this@MyHouseActivity, 140f))
                } else {
                    holder.itemView.ll_more_selector.visibility = View.GONE
                }

                // 满足以下条件时移除右侧菜单的第一项（修改用途）
                val swipeMenuLayout = holder.itemView as SwipeMenuLayout
                val menuView = swipeMenuLayout.getChildAt(2) as SwipeMenuView
                val modifyUseItem = menuView.getChildAt(0)
                if (house.userTypeValue == 1) {
                    menuView.removeView(modifyUseItem)
                } else if (house.approveResultValue == 0 || house.approveResultValue == 2) {
                    menuView.removeView(modifyUseItem)
                } else if (house.modelType == 2) {
                    menuView.removeView(modifyUseItem)
                }

                holder.itemView.iv_fresco.setImageURI(house.imageUrl)

                // Opening one panel closes every other, then this row's flag is toggled and all
                // rows are rebound. Example: flags [true, false, false] become [false, false,
                // true] when row 2 is tapped.
                holder.itemView.tv_more.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        for (i in 0 until mMoreList.size) {
                            if (i != position) {
                                mMoreList[i] = false
                            }
                        }
                        mMoreList[position] = !mMoreList[position]
                        mUniversalAdapter.refresh(mHouseList)
                    }
                })

                holder.itemView.tv_family.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        MobclickAgent.onEvent(this@MyHouseActivity, "nj_family")

                        val intent = Intent(this@MyHouseActivity, FamilyActivity::class.java)
                        // This putExtra overload only accepts House because it is Serializable or
                        // Parcelable; the family screen reads it under the key "currentHouse".
                        intent.putExtra("currentHouse", house)
                        startActivity(intent)

                        hideSmallMenu()
                    }
                })

                holder.itemView.tv_vehicle.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(this@MyHouseActivity, VehicleActivity::class.java)
                        intent.putExtra("currentHouse", house)
                        startActivity(intent)

                        hideSmallMenu()
                    }
                })

                // Tapping the row body only collapses open panels; it does not navigate.
                holder.itemView.ll_root.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        hideSmallMenu()
                    }
                })
            }
        })

        // Items are added in a fixed order, modify-use at index 0 and unbind at index 1, which is
        // the index mapping the click listener below depends on. Both are full row height and 80
        // dp wide.
        rv_my_house_list.setSwipeMenuCreator(object : SwipeMenuCreator {
            override fun onCreateMenu(swipeLeftMenu: SwipeMenu, swipeRightMenu: SwipeMenu, viewType: Int) {

                // The modify-use item sits at menu position 0.
                val modifyUseItem = SwipeMenuItem(this@MyHouseActivity).apply {
                    setText(R.string.modify_use)
                    setTextColor(Color.WHITE)
                    setBackground(R.color.normal_text_color)
                    setHeight(RecyclerView.LayoutParams.MATCH_PARENT)
                    setWidth(DensityUtil.dip2px(this@MyHouseActivity, 80f))
                }
                swipeRightMenu.addMenuItem(modifyUseItem)

                val unbindItem = SwipeMenuItem(this@MyHouseActivity).apply {
                    setText(R.string.unbind)
                    setTextColor(Color.WHITE)
                    setBackground(R.color.delete_color)
                    setHeight(RecyclerView.LayoutParams.MATCH_PARENT)
                    setWidth(DensityUtil.dip2px(this@MyHouseActivity, 80f))
                }
                swipeRightMenu.addMenuItem(unbindItem)

            }
        })

        rv_my_house_list.setOnItemMenuClickListener(object : OnItemMenuClickListener {
            override fun onItemClick(menuBridge: SwipeMenuBridge, adapterPosition: Int) {
                // Closing the swiped menu first leaves the row settled behind the dialog.
                menuBridge.closeMenu()

                val direction = menuBridge.direction  //左侧还是右侧菜单
                val menuPosition = menuBridge.position // 菜单在RecyclerView的Item中的Position

                // In this swipe library -1 marks the right-hand menu, the only one that gets items
                // here.
                if (direction == -1) {
                    if (menuPosition == 0) {
                        showModifyUseDialog(adapterPosition)
                    } else if (menuPosition == 1) {
                        showMyDialog(adapterPosition)
                    }
                }

                hideSmallMenu()

                // 调试信息，未输出
                TAG
                "direction = $direction, direction = $menuPosition"
            }

        })
    }

    private fun initToolBar() {
        // The toolbar title is emptied so only tv_title shows the screen name; setSupportActionBar
        // runs after the click handlers are wired.
        tool_bar.setTitle("")
        tv_title.setText(R.string.my_house)
        fl_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        fl_add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                MobclickAgent.onEvent(this@MyHouseActivity, "nj_house_bind", "house")

                val intent = Intent(this@MyHouseActivity, MyHouseAddActivity::class.java)
                startActivity(intent)
            }
        })
        setSupportActionBar(tool_bar)
    }

    // Asks to switch the house to the opposite purpose. The message is the first hint, the
    // community and house names, the second hint, then the target purpose label, which is the
    // opposite of the current housePurpose.
    private fun showModifyUseDialog(position: Int) {
        val builder = AlertDialog.Builder(this@MyHouseActivity)
        val dialogView = LayoutInflater.from(this@MyHouseActivity).inflate(R.layout.dialog_modify_use_remind, null)
        builder.setView(dialogView)
        val dialog: AlertDialog = builder.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val hintBuilder = SpannableStringBuilder()
        hintBuilder.append(resources.getString(R.string.hint_my_house_modify_use_1))
        hintBuilder.append(mHouseList[position].communityName)
        hintBuilder.append(mHouseList[position].houseName)
        hintBuilder.append(resources.getString(R.string.hint_my_house_modify_use_2))

        when (mHouseList[position].housePurpose) {
            0 -> hintBuilder.append(resources.getString(R.string.owner_occupation))
            1 -> hintBuilder.append(resources.getString(R.string.lease))
        }
        // The span covers the last two characters, the whole label when it is two characters long.
        // Example: text of length 20 gets colour and bold on 18 to 20; the "?" appended next lands
        // at 20 and, being outside an exclusive span, stays plain.
        hintBuilder.setSpan(ForegroundColorSpan(resources.getColor(R.color.vehicle_delete_color)), hintBuilder.length - 2, hintBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        hintBuilder.setSpan(StyleSpan(Typeface.BOLD), hintBuilder.length - 2, hintBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        hintBuilder.append("?")

        dialogView.tv_modify_use.text = hintBuilder

        dialogView.tv_confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The new purpose is the opposite of the current one; only purposes 0 and 1
                // produce a parameter, and the !! below assumes one of them.
                var updateHouseParam: UpdateHouseParam? = null
                when (mHouseList[position].housePurpose) {
                    0 -> updateHouseParam = UpdateHouseParam(mHouseList[position].houseId, 1)
                    1 -> updateHouseParam = UpdateHouseParam(mHouseList[position].houseId, 0)
                }

                mHouseServer.sendUpdateHouseRequest(updateHouseParam!!, object : HouseServer.OnUpdateHouseListener {
                    override fun response(code: String, message: String) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                if (code != "0" && code != "null") {
                                    ToastUtil.show(this@MyHouseActivity, R.string.hint_house_purpose_modify_success)
                                    // The local row is flipped to match the server, so rebinding
                                    // shows the new label and swipe options without a refetch. On
                                    // failure the dialog stays open so the user can retry or
                                    // cancel.
                                    when (mHouseList[position].housePurpose) {
                                        0 -> mHouseList[position].housePurpose = 1
                                        1 -> mHouseList[position].housePurpose = 0
                                    }

                                    // 刷新列表
                                    mUniversalAdapter.refresh(mHouseList)

                                    dialog.dismiss()
                                } else {
                                    ToastUtil.show(this@MyHouseActivity, message)
                                }
                            }
                        })
                    }
                })

            }

        })

        dialogView.view_cancel.setOnClickListener { dialog.dismiss() }
    }

    // Confirms unbinding a house. Unlike the purpose change, it sends the row's id field rather
    // than houseId, and the dialog closes as soon as the request is sent, before any answer
    // arrives.
    private fun showMyDialog(position: Int) {
        val builder = AlertDialog.Builder(this@MyHouseActivity)
        val dialogView = LayoutInflater.from(this@MyHouseActivity).inflate(R.layout.dialog_delete_house, null)
        builder.setView(dialogView)
        val dialog: AlertDialog = builder.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)


        dialogView.tv_cancel.setOnClickListener { dialog.dismiss() }
        dialogView.tv_delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mHouseServer.sendUnboundRequest(mHouseList[position].id, object : HouseServer.OnUnboundListener {
                    override fun response(code: String, message: String) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                if (code != "0" && code != "null") {
                                    ToastUtil.show(this@MyHouseActivity, R.string.hint_unbound_success)

                                    // On success the row is removed from the list and only that
                                    // position is animated out instead of rebinding the whole
                                    // list.
                                    mHouseList.removeAt(position)
                                    mUniversalAdapter.notifyItemRemoved(position)
                                } else {
                                    ToastUtil.show(this@MyHouseActivity, message)
                                }
                            }
                        })
                    }
                })

                dialog.dismiss()
            }
        })
    }

    // Toggles the empty placeholder, then replaces the rows. mMoreList is appended to rather than
    // reset, so it only grows and always covers every current row index. Example: a first call
    // with 3 houses leaves 3 false flags; a second call with 2 leaves 5.
    private fun initHouseList(houseList: List<House>) {

        if (houseList.isNotEmpty()) {
            fl_data_empty.visibility = View.GONE
        } else {
            fl_data_empty.visibility = View.VISIBLE
        }

        for (i in 0 until houseList.size) {
            mMoreList.add(false)
        }

        mHouseList.clear()
        mHouseList.addAll(houseList)
        mUniversalAdapter.refresh(mHouseList)
    }

    // Collapses every "more" panel and rebinds all rows. It is called on list touches, row taps,
    // swipe menu clicks and before opening the family or vehicle screens.
    private fun hideSmallMenu() {
        for (i in 0 until mMoreList.size) {
            mMoreList[i] = false
        }
        mUniversalAdapter.refresh(mHouseList)
    }


}
