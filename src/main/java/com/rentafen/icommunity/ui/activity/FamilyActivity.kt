/*
 * Shows the family members of one house in a swipeable list, lets a manager add, modify or delete
 * them, and lets the user switch to another house. onCreate builds the adapter before initView
 * attaches it. initView then reads the house from the intent, fills the list from the
 * ReservoirHelper cache and asks FamilyServer and HouseServer for fresh data. Server replies are
 * posted to the main looper: the family list is cached, copied into mFamilyList and pushed to the
 * adapter, and the house list refills mHouseList for the selection dialog. mSelectedHouse drives
 * every request and the add button, and mFamilyList is the list that binding, swipe menus and
 * deletion all index by position.
 */
package com.rentafen.icommunity.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.Family
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.server.FamilyServer
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.store.ReservoirHelper
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.dialog.HouseSelectDialog
import com.rentafen.icommunity.util.CommunityGuard
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.ToastUtil
import com.umeng.analytics.MobclickAgent
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeMenuLayout
import com.yanzhenjie.recyclerview.SwipeMenuView
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration

import kotlinx.android.synthetic.main.activity_family.*
import kotlinx.android.synthetic.main.dialog_delete.view.*
import kotlinx.android.synthetic.main.item_family.view.*

/**
 * 描述： 家人管理
 */
class FamilyActivity : BaseActivity() {

	// Set in initView from the "currentHouse" intent extra and replaced by the house dialog;
	// handlers that may run earlier check isInitialized first.
	private lateinit var mSelectedHouse: House
	// Created in initRecyclerView, which onCreate runs before initView attaches it to the list.
	private lateinit var mUniversalAdapter: UniversalAdapter<Family>

	// Backing list for the adapter; onBindView, the swipe menu handler and the delete callback all
	// read it by adapter position, so it must change in step with adapter notifications.
	private val mFamilyList by lazy { ArrayList<Family>() }
	private val mHouseList by lazy { ArrayList<House>() }
	private val mFamilyServer by lazy { FamilyServer() }
	private val mHouseServer by lazy { HouseServer() }

	// Stays 1 until the first non-empty list is shown, then becomes 2; only while it is 1 does an
	// empty list show fl_data_empty instead of clearing the rows.
	private var index = 1
	private var pageSize = 10

	private val TAG = "FamilyActivity"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Fresco is configured before setContentView so Fresco views in the inflated layout find
		// an initialized pipeline.
		initFresco()
		setContentView(R.layout.activity_family)
		setStatusBarLightMode(this)
		initToolBar()
		initListener()
		// Must run before initView, which assigns mUniversalAdapter to the RecyclerView.
		initRecyclerView()
		initView()
	}

	override fun onResume() {
		super.onResume()
		//已选择家户时刷新数据
		if (this::mSelectedHouse.isInitialized) {
			initData(mSelectedHouse)
			checkShowAddBtn()
		}
	}

	/**
	 * 初始化View
	 */
	private fun initView() {
		mHouseServer.initContext(this)
		mFamilyServer.initContext(this)
		//设置适配器，布局管理器等
		rv_family_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

		val itemDecoration = DefaultItemDecoration(0, -1, DensityUtil.dip2px(this, 6f))
		rv_family_list.addItemDecoration(itemDecoration)

		rv_family_list.adapter = mUniversalAdapter
		//下拉刷新
		srl_family_list.setOnRefreshListener {
			if (!this::mSelectedHouse.isInitialized) {
				srl_family_list.finishRefresh()
				return@setOnRefreshListener
			}
			initData(mSelectedHouse)
		}
		// The launching screen must pass a House under "currentHouse".
		mSelectedHouse = intent.getSerializableExtra("currentHouse") as House
		tv_house_name.text = mSelectedHouse.getCommunityName() + mSelectedHouse.getHouseName()
		// The cached list is drawn first so the screen is filled before the network reply arrives.
		initFamilyList(mSelectedHouse, ReservoirHelper.getFamilyList())
		initData(mSelectedHouse)

		checkShowAddBtn()
	}

	/**
	 * 刷新添加按钮显示状态
	 */
	private fun checkShowAddBtn() {
		// For example, model type 1 always shows the add button; type 3 shows it only for house
		// purpose 1 and hides it for purpose 0; type 2 hides it; any other combination leaves the
		// visibility unchanged.
		if (mSelectedHouse.getModelType() == 1 || mSelectedHouse.getModelType() == 3) {
			if (mSelectedHouse.getModelType() == 1 || mSelectedHouse.getHousePurpose() == 1) {
				fl_add.visibility = View.VISIBLE
			} else if (mSelectedHouse.getHousePurpose() == 0) {
				fl_add.visibility = View.GONE
			}
		} else if (mSelectedHouse.getModelType() == 2) {
			fl_add.visibility = View.GONE
		}
	}

	/**
	 * 移除添加家庭成员按钮点击事件
	 */
	private fun removeAddFamilyClick() {
		// Replaces any earlier listener, so members get a hint instead of opening
		// FamilyAddActivity.
		fl_add.setOnClickListener {
			ToastUtil.show(this, R.string.hint_not_manager)
		}
	}

	/**
	 * 添加添加家庭成员按钮点击事件
	 */
	private fun addAddFamilyClick() {
		// Manager version of the add action; it behaves like the handler in initToolBar but sends
		// no analytics event.
		fl_add.setOnClickListener {
			if (!this::mSelectedHouse.isInitialized) {
				CommunityGuard.showBindHint(this)
				return@setOnClickListener
			}
			val intent = Intent(this, FamilyAddActivity::class.java)
			intent.putExtra("house", mSelectedHouse)
			startActivity(intent)
		}
	}

	/**
	 * 监听
	 */
	private fun initListener() {
		//小区
		rl_select_community.setOnClickListener {
			if (mHouseList.size == 0 && !this::mSelectedHouse.isInitialized) {
				CommunityGuard.showBindHint(this)
				return@setOnClickListener
			}
			// Passes the current house id to the dialog; choosing a house switches mSelectedHouse,
			// updates the title, and reloads both lists and the add button state.
			HouseSelectDialog(this, 2002, mHouseList, mSelectedHouse.getHouseId(),
				object : HouseSelectDialog.OnHouseSelectedListener {
					override fun onHouseSelected(house: House) {
						tv_house_name.text = house.getCommunityName() + house.getHouseName()
						mSelectedHouse = house
						initData(house)
						checkShowAddBtn()
					}
				}).show()
		}
	}

	/**
	 * 初始化数据
	 */
	private fun initData(house: House) {
		//获取家庭成员列表
		mFamilyServer.sendGetUserRelationListRequest(house.getHouseId(), 1, pageSize, object : FamilyServer.OnGetUserRelationListListener {
			// Requests always ask for page 1 with pageSize rows. Replies may arrive off the main
			// thread, so all view work is posted to the main looper.
			override fun response(code: String, message: String, familyList: List<Family>?) {
				Handler(Looper.getMainLooper()).post {
					//关闭加载动画
					srl_family_list.finishRefresh()
					// A code of "0" or "null" is treated as failure: the server message is shown
					// and the current rows stay as they are.
					if (code == "0" || code == "null") {
						ToastUtil.show(this@FamilyActivity, message)
						return@post
					}
					if (familyList != null) {
						// Caching the reply lets the next open draw this list before its own
						// request returns.
						ReservoirHelper.setFamilyList(familyList)
						initFamilyList(house, familyList)
					}
				}
			}
		})
		//获取房屋列表
		mHouseServer.sendFindUserHouseByTypeRequest("5", object : HouseServer.OnFindUserHouseByTypeListener {
			override fun response(code: String, message: String, houseList: MutableList<House>?) {
				Handler(Looper.getMainLooper()).post {
					if (code == "0" || code == "null") {
						ToastUtil.show(this@FamilyActivity, message)
						return@post
					}
					// A null list leaves the previous mHouseList in place.
					if (houseList != null) {
						mHouseList.clear()
						mHouseList.addAll(houseList)
					}
				}
			}
		})
	}

	/**
	 * 初始化创建数据
	 */
	private fun initFamilyList(house: House, familyList: List<Family>) {
		//当数据为空时显示“暂无数据”布局
		if (familyList.isEmpty() && index == 1) {
			fl_data_empty.visibility = View.VISIBLE
			return
		}
		fl_data_empty.visibility = View.GONE
		mFamilyList.clear()
		mFamilyList.addAll(familyList)
		//通知刷新数据
		mUniversalAdapter.refresh(mFamilyList)
		// User type 0 enables swipe menus on every row and the add action; 1 disables both; any
		// other value leaves the menus and the add listener as they were.
		when (house.getUserTypeValue()) {
			0 -> {//管理员
				for (i in 0 until mFamilyList.size) {
					rv_family_list.setSwipeItemMenuEnabled(i, true)
				}
				addAddFamilyClick()
			}
			1 -> {//成员
				for(i in 0 until mFamilyList.size){
					rv_family_list.setSwipeItemMenuEnabled(i, false)
				}
				removeAddFamilyClick()
			}
		}
		index = 2
	}

	/**
	 * 初始化RecyclerView
	 */
	private fun initRecyclerView() {
		mUniversalAdapter = UniversalAdapter(mFamilyList, R.layout.item_family, object : UniversalAdapter.OnBindViewListener<Family> {
			override fun onBindView(viewHolder: UniversalAdapter<Family>.ViewHolder, position: Int) {
				// Reads from mFamilyList, the same list given to the adapter, so positions match.
				val f = mFamilyList[position]
				//设置item信息
				viewHolder.itemView.tv_name.text = f.getUserName()
				viewHolder.itemView.tv_phone.text = f.getTelphone()
				// getType must be a numeric string whose value is a valid index into
				// relationship_with_manager; for example "2" picks the third entry.
				viewHolder.itemView.tv_relationship.text = resources.getStringArray(R.array.relationship_with_manager)[Integer.parseInt(f.getType())]
				viewHolder.itemView.iv_fresco.setImageURI(f.getImageUrl())

				// Values other than 0 or 1 set no background, so whatever the view already had
				// stays.
				when {
					//上传认证状态：0 未认证  1 已认证
					f.isAuthentication() == 1 -> viewHolder.itemView.view_authentication.setBackgroundResource(R.mipmap.zhsq_apply_img_verified)
					f.isAuthentication() == 0 -> viewHolder.itemView.view_authentication.setBackgroundResource(R.mipmap.zhsq_apply_img_unverified)
				}
				//已锁定的成员移除修改菜单
				val swipeRightMenu = (viewHolder.itemView as SwipeMenuLayout).getChildAt(2)
				// Child 2 of the swipe layout is taken as the right menu, and its first child is
				// the modify item added in setSwipeMenuCreator.
				val menuView = swipeRightMenu as SwipeMenuView
				val menu = menuView.getChildAt(0)
				if (f.isBound() == 0) {
					viewHolder.itemView.tv_state.visibility = View.GONE
				} else {
					viewHolder.itemView.tv_state.visibility = View.VISIBLE
					// Bound members show tv_state and lose the modify item, leaving only delete.
					menuView.removeView(menu)
				}
				//item点击事件
				viewHolder.itemView.rl_root.setOnClickListener {
					Log.e(TAG, "-->> name = " + f.getUserName())
				}
			}
		})
		// Every row gets two right-side items: modify at menu position 0 (80dp wide) and delete at
		// position 1 (60dp wide). The click handler below relies on this order.
		rv_family_list.setSwipeMenuCreator { _, swipeRightMenu, _ ->
			// 添加右侧的，如果不添加，则右侧不会出现菜单
			val editItem = SwipeMenuItem(this).setText(R.string.modify) // 文字。
					.setTextColor(Color.WHITE) // 文字颜色。
					.setBackground(R.color.normal_text_color)
					.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
					.setWidth(DensityUtil.dip2px(this, 80f))// 宽
			swipeRightMenu.addMenuItem(editItem) // 在Item右侧添加一个菜单。
			val deleteItem = SwipeMenuItem(this)
					.setText(R.string.delete)
					.setTextColor(Color.WHITE) // 文字颜色。
					.setBackground(R.color.delete_color)
					.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
					.setWidth(DensityUtil.dip2px(this, 60f))
			swipeRightMenu.addMenuItem(deleteItem)
		}
		rv_family_list.setOnItemMenuClickListener { menuBridge, position ->
			// 任何操作必须先关闭菜单，否则可能出现Item菜单打开状态错乱。
			menuBridge.closeMenu()
			// 左侧还是右侧菜单。
			val direction = menuBridge.direction
			// 菜单Item的Position。
			val menuPosition = menuBridge.position

			// -1 is the right-side direction, the only side given items above.
			if (direction == -1) {
				when {
					menuPosition == 1 -> //删除操作
						showMyDialog(position)
					menuPosition == 0 -> {//修改
						// Checked here as well as by removing the view in onBindView.
						if (mFamilyList[position].isBound() == 1) {//已锁定的成员不可修改
							ToastUtil.show(this, "已锁定的家庭成员不允许修改")
							return@setOnItemMenuClickListener
						}
						Log.e(TAG, "-->> 修改:$position")
						MobclickAgent.onEvent(this, "nj_update_member")
						val familyModifyIntent = Intent(this, FamilyModifyActivity::class.java)
						familyModifyIntent.putExtra("house", mSelectedHouse)
						familyModifyIntent.putExtra("family", mFamilyList[position])
						startActivity(familyModifyIntent)
					}
				}
			}
		}
	}

	/**
	 * ToolBar
	 */
	private fun initToolBar() {
		// Clears the default toolbar title so only tv_title shows the heading.
		tool_bar.title = ""
		tv_title.setText(R.string.people_management)
		fl_back.setOnClickListener { finish() }
		// Initial add handler; initFamilyList replaces it for user types 0 and 1.
		fl_add.setOnClickListener {
			if (!this::mSelectedHouse.isInitialized) {
				CommunityGuard.showBindHint(this)
			} else {
				MobclickAgent.onEvent(this, "nj_add_member")
				val addForwardIntent = Intent(this, FamilyAddActivity::class.java)
				addForwardIntent.putExtra("house", mSelectedHouse)
				startActivity(addForwardIntent)
			}
		}
		setSupportActionBar(tool_bar)
	}

	/**
	 * 检查是否绑定家户
	 */
	private fun checkIsBound(): Boolean {
		if (mHouseList.size == 0) {
			CommunityGuard.showBindHint(this)
			return false
		}
		return true
	}

	/**
	 * 自定义删除Dialog
	 */
	private fun showMyDialog(position: Int) {
		val customizeDialog = AlertDialog.Builder(this)
		val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete, null)
		customizeDialog.setView(dialogView)
		// show() returns the created dialog, which the cancel and delete buttons dismiss.
		val dialog = customizeDialog.show()

		val window = dialog.window
		// A transparent window background leaves only the drawing of dialog_delete visible.
		window?.setBackgroundDrawableResource(android.R.color.transparent)
		dialogView.findViewById<View>(R.id.tv_cancel).setOnClickListener {
			dialog.dismiss()
		}
		dialogView.tv_delete.setOnClickListener {
			// position is the one captured when the menu was tapped. On success that row is
			// removed from mFamilyList and the adapter is notified, so the rows below shift up
			// without a full reload.
			mFamilyServer.sendDeleteUserRelationRequest(mFamilyList[position].getId(), object : FamilyServer.OnDeleteUserRelationListener {
				override fun response(code: String, message: String) {
					Handler(Looper.getMainLooper()).post {
						if (code == "0" || code == "null") {
							ToastUtil.show(this@FamilyActivity, message)
							return@post
						}
						MobclickAgent.onEvent(this@FamilyActivity, "nj_delete_member")
						ToastUtil.show(this@FamilyActivity, R.string.hint_delete_success)
						mFamilyList.removeAt(position)
						mUniversalAdapter.notifyItemRemoved(position)
					}
				}
			})
			// The dialog closes right after the request is sent, not when the reply arrives.
			dialog.dismiss()
		}
	}

	/**
	 * 初始化Fresco
	 */
	private fun initFresco() {
		// Downsampling and RGB_565 bitmaps, at 2 bytes per pixel instead of 4 for ARGB_8888,
		// reduce the memory used by member photos.
		val config = ImagePipelineConfig.newBuilder(applicationContext)
				.setDownsampleEnabled(true)
				.setResizeAndRotateEnabledForNetwork(true)
				.setBitmapsConfig(Bitmap.Config.RGB_565)
				.build()
		Fresco.initialize(this, config)
	}
}
