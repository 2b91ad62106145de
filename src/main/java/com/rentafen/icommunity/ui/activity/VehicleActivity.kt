/*
 * Shows the vehicles registered to the selected house in a swipeable list, and lets the user
 * switch house, add a vehicle, edit a rejected one or delete one. initData fetches the vehicles,
 * sorts electric bicycles ahead of other types and inserts synthetic header and placeholder items
 * into vehicleList, which the adapter reads by position. Server callbacks are posted to the main
 * looper before they touch views or lists. After a deletion, deleteVehicleTypeDivider removes
 * headers left with no vehicles under them. onCreate must build the adapter before initView
 * attaches it, and initView must set selectedHouse before onResume calls initData.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.parameter.ListVehiclesParam
import com.rentafen.icommunity.biz.parameter.VehicleDeleteParam
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.Vehicle
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.VehicleServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.dialog.HouseSelectDialog
import com.rentafen.icommunity.util.CommunityGuard
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.ToastUtil
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeMenuLayout
import com.yanzhenjie.recyclerview.SwipeMenuView
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration
import kotlinx.android.synthetic.main.activity_vehicle.*
import kotlinx.android.synthetic.main.dialog_delete_vehicle.view.*
import kotlinx.android.synthetic.main.item_vehicle.view.*
import java.util.Collections

class VehicleActivity : BaseActivity() {
    /**
     * Created in initRecyclerView over vehicleList; it is lateinit, so initRecyclerView has to run
     * before initView assigns it to the RecyclerView.
     */
    private lateinit var vehicleAdapter: UniversalAdapter<Vehicle>
    /**
     * Set first from the "currentHouse" intent extra in initView, then replaced whenever the user
     * picks another house; every list and delete request uses its houseId.
     */
    private lateinit var selectedHouse: House
    /**
     * Holds real vehicles plus synthetic entries: one placeholder with id "-1" when there is
     * nothing to show, and the header entries below. Adapter positions index straight into this
     * list, so each insert or remove must be followed by a refresh or notify call on
     * vehicleAdapter.
     */
    private val vehicleList by lazy { ArrayList<Vehicle>() }
    /**
     * Filled asynchronously by the house request in initView; while it is empty, checkIsBound
     * treats the user as having no bound house.
     */
    private val houseList by lazy { ArrayList<House>() }
    private val houseServer by lazy {
        HouseServer()
    }
    private val vehicleServer by lazy {
        VehicleServer()
    }

    // Ids of the header items that separate electric bicycles from motor vehicles
    private val ELECTRIC_BICYCLE_DIVIDER_ID = "-10"
    /**
     * onBindView and addVehicleTypeDivider recognise headers by id alone, but
     * deleteVehicleTypeDivider also requires their type to be 0.
     */
    private val MOTOR_VEHICLE_DIVIDER_ID = "-11"

    /**
     * Order matters: initRecyclerView creates vehicleAdapter, initView attaches it and sets
     * selectedHouse, and only then does initListener wire the clicks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle)
        setStatusBarLightMode(this)

        initToolBar()

        initRecyclerView()

        initView()

        initListener()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here also refreshes the list after returning from VehicleAddActivity or
        // VehicleModifyActivity.
        initData()
    }

    private fun initData() {
        // Guards against an early call before initView has read the selected house.
        if(!this::selectedHouse.isInitialized) {
            return
        }
        // Shows the empty-vehicle card while the first request is in flight.
        if(vehicleList.size == 0) {
            val vehicle = Vehicle()
            vehicle.id = "-1"
            vehicleList.add(vehicle)
        }

        val listVehiclesParam = ListVehiclesParam(selectedHouse.houseId)
        vehicleServer.sendListVehiclesRequest(listVehiclesParam, object : VehicleServer.OnListVehicleListener {
            override fun response(code: String, message: String, vehicles: MutableList<Vehicle>) {
                // The listener may be invoked on any thread, so all view and list work is posted
                // to the main thread.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // Stops the pull-to-refresh spinner on both success and failure.
                        srl_vehicle_list.finishRefresh()

                        // A code of "0" or "null" is treated as failure: the message is shown and
                        // the current list is left as it was.
                        if(code == "0" || code == "null") {
                            ToastUtil.show(this@VehicleActivity, message)
                            return
                        }

                        // Collections.sort is stable, so vehicles of the same type keep the
                        // server's order; electric bicycles (type 2) come first.
                        Collections.sort(vehicles, ComparatorVehicle())
                        vehicleList.clear()
                        vehicleAdapter.refresh(vehicleList)
                        vehicleList.addAll(vehicles)
                        // An empty result shows the placeholder card. Otherwise headers are
                        // inserted, which relies on the sort above having grouped all type 2
                        // entries at the front.
                        if(vehicleList.size == 0) {
                            val vehicle = Vehicle()
                            vehicle.id = "-1"
                            vehicleList.add(vehicle)
                        } else {
                            addVehicleTypeDivider(vehicleList)
                        }

                        vehicleAdapter.refresh(vehicleList)
                    }
                })
            }
        })
    }

    /**
     * Orders only by whether a vehicle is type 2: those sort before everything else, and any other
     * pair compares as equal.
     */
    class ComparatorVehicle: Comparator<Vehicle> {
        override fun compare(v1: Vehicle, v2: Vehicle): Int {
            var ret = 0

            // Equal types return 0, so the stable sort keeps their relative order.
            if(v1.type == v2.type) {
                return ret
            }

            if(v1.type == v2.type) {

            } else {
                // Example: v1 type 2 and v2 type 1 gives -1, so v1 goes first; the reverse pair
                // gives 1.
                if(v1.type == 2) {
                    return -1
                } else {
                    if(v2.type == 2) {
                        return 1
                    }
                }
            }

            // Reached when neither side is type 2, for example types 1 and 0, which are left in
            // server order.
            return ret
        }
    }

    /**
     * Returns false and shows the bind prompt when no houses have loaded yet, including while the
     * house request is still pending.
     */
    private fun checkIsBound(): Boolean {
        if(houseList.size == 0) {
            CommunityGuard.showBindHint(this)
            return false
        }
        return true
    }

    private fun initListener() {
        rl_select_community.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(!checkIsBound()) {
                    return
                }

                // The dialog receives the loaded houses and the current houseId. Choosing a house
                // updates the header text and selectedHouse, then reloads that house's vehicles.
                HouseSelectDialog(this@VehicleActivity, 2002,
                        houseList, selectedHouse.houseId,
                        object : HouseSelectDialog.OnHouseSelectedListener{
                            override fun onHouseSelected(house: House) {
                                tv_house_name.text = house.communityName + house.houseName
                                selectedHouse = house
                                initData()
                            }
                        }).show()
            }
        })

        // No result is read back; the list is reloaded by onResume when this activity returns to
        // the foreground.
        ll_vehicle_add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@VehicleActivity, VehicleAddActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun initRecyclerView() {
        vehicleAdapter = UniversalAdapter(vehicleList, R.layout.item_vehicle,
                object: UniversalAdapter.OnBindViewListener<Vehicle> {
                    override fun onBindView(holder: UniversalAdapter<Vehicle>.ViewHolder, position: Int) {
                        // Assumes the item root is a SwipeMenuLayout whose third child is the menu
                        // view and that the menu view's first child is the menu's LinearLayout.
                        val swipeMenuLayout = holder.itemView as SwipeMenuLayout
                        val swipeMenuView = swipeMenuLayout.getChildAt(2) as SwipeMenuView
                        val menuLayout = swipeMenuView.getChildAt(0) as LinearLayout

                        val vehicle = vehicleList[position]

                        // Each branch sets visibility explicitly because RecyclerView reuses item
                        // views across the placeholder, header and vehicle rows.
                        if(vehicle.id == "-1") {
                            holder.itemView.rl_root.visibility = View.VISIBLE
                            holder.itemView.rl_root.setBackgroundResource(R.mipmap.zhsq_mycar_bg_not)
                            holder.itemView.ll_vehicle_info.visibility = View.GONE
                            holder.itemView.tv_state.visibility = View.GONE
                            holder.itemView.tv_divider.visibility = View.GONE
                            holder.itemView.tv_empty_vehicle.visibility = View.VISIBLE
                            // Removing the menu layout leaves this row with no swipe action, so
                            // the placeholder cannot be deleted; both header branches do the same.
                            swipeMenuView.removeView(menuLayout)
                            return
                        } else if(vehicle.id == ELECTRIC_BICYCLE_DIVIDER_ID) {
                            holder.itemView.rl_root.visibility = View.GONE
                            holder.itemView.tv_divider.visibility = View.VISIBLE
                            holder.itemView.tv_divider.setText(R.string.electric_bicycle_plate)
                            swipeMenuView.removeView(menuLayout)
                            return
                        } else if(vehicle.id == MOTOR_VEHICLE_DIVIDER_ID) {
                            holder.itemView.rl_root.visibility = View.GONE
                            holder.itemView.tv_divider.visibility = View.VISIBLE
                            holder.itemView.tv_divider.setText(R.string.motor_vehicle_plate)
                            swipeMenuView.removeView(menuLayout)
                            return
                        } else {
                            holder.itemView.rl_root.visibility = View.VISIBLE
                            holder.itemView.ll_vehicle_info.visibility = View.VISIBLE
                            holder.itemView.tv_state.visibility = View.VISIBLE
                            holder.itemView.tv_empty_vehicle.visibility = View.GONE
                            holder.itemView.tv_divider.visibility = View.GONE
                            // Real vehicle rows get the delete menu with a rounded background and
                            // a 60 px end margin.
                            menuLayout.setBackgroundResource(R.drawable.delete_swipe_radius_bottom)
                            val menuLayoutParams = menuLayout.layoutParams as LinearLayout.LayoutParams
                            menuLayoutParams.marginEnd = 60
                            menuLayout.layoutParams = menuLayoutParams
                        }

                        holder.itemView.tv_vehicle_owner.text = vehicle.ownerName

                        // approveResult "0" shows the under-review badge, "1" defers to
                        // vehicleStatus ("0" frozen, "1" normal) and "2" shows the failed badge;
                        // any other value sets no badge.
                        when(vehicle.approveResult) {
                            "0" -> {
                                holder.itemView.tv_state.setText(R.string.apply_doing)
                                holder.itemView.tv_state.setTextColor(resources.getColor(R.color.colorWhite))
                                holder.itemView.tv_state.setBackgroundResource(R.drawable.vehicle_state_radius_review)
                            }
                            "1" -> {
                                when(vehicle.vehicleStatus) {
                                    "0" -> {
                                        holder.itemView.tv_state.setText(R.string.frozen)
                                        holder.itemView.tv_state.setTextColor(resources.getColor(R.color.normal_text_color))
                                        holder.itemView.tv_state.setBackgroundResource(R.drawable.vehicle_state_radius_frozen)
                                    }
                                    "1" -> {
                                        holder.itemView.tv_state.setText(R.string.normal)
                                        holder.itemView.tv_state.setTextColor(resources.getColor(R.color.colorWhite))
                                        holder.itemView.tv_state.setBackgroundResource(R.drawable.vehicle_state_radius_normal)
                                    }
                                }
                            }
                            "2" -> {
                                holder.itemView.tv_state.setText(R.string.fail)
                                holder.itemView.tv_state.setTextColor(resources.getColor(R.color.colorWhite))
                                holder.itemView.tv_state.setBackgroundResource(R.drawable.vehicle_state_radius_fail)
                            }
                        }

                        // Type 1 rows are styled by plate colour and get a dotted plate number;
                        // type 2 rows use the electric-bicycle card and show the plate unchanged.
                        when(vehicle.type) {
                            1 -> {
                                // Each of the values 1, 2 and 3 selects a card background and sets
                                // the four text views to the colour used on it; any other value
                                // changes neither.
                                when(vehicle.licensePlateColor.toInt()) {
                                    1 -> {
                                        holder.itemView.rl_root.setBackgroundResource(R.mipmap.zhsq_mycar_bg_ecar)
                                        holder.itemView.tv_vehicle_owner_hint.setTextColor(resources.getColor(R.color.normal_text_color))
                                        holder.itemView.tv_vehicle_owner.setTextColor(resources.getColor(R.color.normal_text_color))
                                        holder.itemView.tv_number_plate.setTextColor(resources.getColor(R.color.normal_text_color))
                                        holder.itemView.tv_vehicle_type.setTextColor(resources.getColor(R.color.normal_text_color))
                                    }
                                    2 -> {
                                        holder.itemView.rl_root.setBackgroundResource(R.mipmap.zhsq_mycar_bg_car)
                                        holder.itemView.tv_vehicle_owner_hint.setTextColor(resources.getColor(R.color.colorWhite))
                                        holder.itemView.tv_vehicle_owner.setTextColor(resources.getColor(R.color.colorWhite))
                                        holder.itemView.tv_number_plate.setTextColor(resources.getColor(R.color.colorWhite))
                                        holder.itemView.tv_vehicle_type.setTextColor(resources.getColor(R.color.colorWhite))
                                    }
                                    3 -> {
                                        holder.itemView.rl_root.setBackgroundResource(R.mipmap.zhsq_mycar_bg_yellow)
                                        holder.itemView.tv_vehicle_owner_hint.setTextColor(resources.getColor(R.color.normal_text_color))
                                        holder.itemView.tv_vehicle_owner.setTextColor(resources.getColor(R.color.normal_text_color))
                                        holder.itemView.tv_number_plate.setTextColor(resources.getColor(R.color.normal_text_color))
                                        holder.itemView.tv_vehicle_type.setTextColor(resources.getColor(R.color.normal_text_color))
                                    }
                                }

                                holder.itemView.tv_vehicle_type.text = "(" + resources.getString(R.string.motor_vehicle) + ")"

                                // Inserts a middle dot after the first two characters, so
                                // "AB12345" is shown as "AB·12345". The plate must have at least
                                // two characters, or insert throws.
                                holder.itemView.tv_number_plate.text = StringBuffer(vehicle.vehicleNumber)
                                        .insert(2, "\u00b7")
                            }
                            2 -> {
                                holder.itemView.rl_root.setBackgroundResource(R.mipmap.zhsq_mycar_bg_electric_bicycle)
                                holder.itemView.tv_vehicle_owner_hint.setTextColor(resources.getColor(R.color.colorWhite))
                                holder.itemView.tv_vehicle_owner.setTextColor(resources.getColor(R.color.colorWhite))
                                holder.itemView.tv_number_plate.setTextColor(resources.getColor(R.color.colorWhite))
                                holder.itemView.tv_vehicle_type.setTextColor(resources.getColor(R.color.colorWhite))

                                holder.itemView.tv_vehicle_type.text = "(" + resources.getString(R.string.electric_bicycle) + ")"

                                holder.itemView.tv_number_plate.text = vehicle.vehicleNumber
                            }
                        }

                        // Only vehicles whose approval failed (approveResult "2") open the edit
                        // screen, with the vehicle passed as the "vehicle" extra; tapping any
                        // other row does nothing.
                        holder.itemView.rl_root.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if(vehicle.approveResult == "2") {
                                    val intent = Intent(this@VehicleActivity, VehicleModifyActivity::class.java)
                                    intent.putExtra("vehicle", vehicle)
                                    startActivity(intent)
                                }
                            }
                        })
                    }
                })

        // Every row gets the same single right-side item: a bin icon 240 px wide at full row
        // height. Rows whose menu layout was removed in onBindView show no menu.
        rv_vehicle_list.setSwipeMenuCreator(object : SwipeMenuCreator {
            override fun onCreateMenu(swipeLeftMenu: SwipeMenu, swipeRightMenu: SwipeMenu, viewType: Int) {
                val menuItem = SwipeMenuItem(this@VehicleActivity)
                menuItem.setImage(R.mipmap.ic_refuse_bin)
                menuItem.height = ViewGroup.LayoutParams.MATCH_PARENT
                menuItem.width = 240
                swipeRightMenu.addMenuItem(menuItem)
            }
        })

        // The menu is closed first. Only the first right-side item opens the delete confirmation
        // for the tapped adapter position.
        rv_vehicle_list.setOnItemMenuClickListener(object : OnItemMenuClickListener {
            override fun onItemClick(menuBridge: SwipeMenuBridge, position: Int) {
                menuBridge.closeMenu()
                val direction = menuBridge.direction
                val menuPosition = menuBridge.position
                if(direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                    if(menuPosition == 0) {
                        showDeleteVehicleDialog(position)
                    }
                }
            }
        })
    }

    /**
     * Hides the toolbar's own title in favour of tv_title; the back area finishes the activity.
     */
    private fun initToolBar() {
        tool_bar.title = ""
        tv_title.setText(R.string.my_vehicle)
        fl_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        setSupportActionBar(tool_bar)
    }

    private fun initView() {
        houseServer.initContext(this)
        vehicleServer.initContext(this)

        // Loads the user's houses for the selection dialog; houseList stays empty until this
        // succeeds.
        houseServer.sendFindUserHouseByTypeRequest("5",
                object: HouseServer.OnFindUserHouseByTypeListener {
                    override fun response(code: String, message: String, houses: MutableList<House>?) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                if(code == "0" || code == "null") {
                                    ToastUtil.show(this@VehicleActivity, message)
                                    return
                                }
                                // A null list leaves houseList unchanged rather than clearing it.
                                houses?.let {
                                    houseList.clear()
                                    houseList.addAll(houses)
                                }
                            }
                        })
                    }
                })

        rv_vehicle_list.layoutManager = LinearLayoutManager(this@VehicleActivity, LinearLayoutManager.VERTICAL, false)

        // The spacing between items is given as 10 dp, converted to pixels.
        val decoration = DefaultItemDecoration(0, -1,
                DensityUtil.dip2px(this@VehicleActivity, 10.0F))
        rv_vehicle_list.addItemDecoration(decoration)
        rv_vehicle_list.adapter = vehicleAdapter

        // Pull-to-refresh reuses initData, which calls finishRefresh when the response arrives.
        srl_vehicle_list.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                initData()
            }
        })

        // The starting activity must pass a House as "currentHouse"; a missing extra makes this
        // non-null cast throw.
        val house = intent.getSerializableExtra("currentHouse") as House
        tv_house_name.text = house.communityName + house.houseName
        selectedHouse = house
    }

    /**
     * Expects a non-empty list already sorted with type 2 first. Example: [E, E, M] becomes [-10,
     * E, E, -11, M]. If all entries are type 2, only the electric bicycle header is added.
     */
    private fun addVehicleTypeDivider(vehicleList: ArrayList<Vehicle>) {
        if(vehicleList[0].type == 2) {
            val vehicle = Vehicle()
            vehicle.id = ELECTRIC_BICYCLE_DIVIDER_ID
            vehicleList.add(0, vehicle)
            // Starts at 2 because index 0 is now the new header; the first type change marks where
            // the motor-vehicle header goes, and the loop stops there.
            for(index in 2 until vehicleList.size) {
                if(vehicleList[index].type != vehicleList[index - 1].type) {
                    val vehicle = Vehicle()
                    vehicle.id = MOTOR_VEHICLE_DIVIDER_ID
                    vehicleList.add(index, vehicle)
                    break
                }
            }
        } else {
            // After the sort, a first entry that is not type 2 means there are no electric
            // bicycles, so only the motor-vehicle header is placed at the top.
            val vehicle = Vehicle()
            vehicle.id = MOTOR_VEHICLE_DIVIDER_ID
            vehicleList.add(0, vehicle)
        }

    }

    /**
     * Called after one vehicle has been removed and announced with notifyItemRemoved. It drops any
     * header whose group is now empty. Example: deleting M from [-10, E, -11, M] leaves [-10, E,
     * -11]; with no type 1 left, the header at 2 is removed and the adapter refreshed.
     */
    private fun deleteVehicleTypeDivider(vehicleList: ArrayList<Vehicle>) {
        var motorVehicleNum = 0
        var electricBicycleNum = 0
        var needDeleteElectricBicycleDivider = false
        var needDeleteMotorVehicleDivider = false
        var electricBicyclePosition = -1
        var motorVehiclePosition = -1
        // A single pass counts type 2 and type 1 vehicles and records where each header sits.
        for(index in 0 until vehicleList.size) {
            val vehicle = vehicleList[index]
            if(vehicle.type == 2) {
                electricBicycleNum++
            } else if(vehicle.type == 1) {
                motorVehicleNum++
            } else if(vehicle.type == 0 && vehicle.id == ELECTRIC_BICYCLE_DIVIDER_ID) {
                electricBicyclePosition = index
            } else if(vehicle.type == 0 && vehicle.id == MOTOR_VEHICLE_DIVIDER_ID) {
                motorVehiclePosition = index
            }
        }

        // The electric bicycle header is removed first, so motorVehiclePosition is still valid
        // when only the motor header goes.
        if(electricBicycleNum == 0 && electricBicyclePosition != -1) {
            vehicleList.removeAt(electricBicyclePosition)
            needDeleteElectricBicycleDivider = true
        }

        if(motorVehicleNum == 0 && motorVehiclePosition != -1) {
            vehicleList.removeAt(motorVehiclePosition)
            needDeleteMotorVehicleDivider = true
        }

        var needRefresh = false
        // If nothing remains, the placeholder is added so the empty-vehicle card appears. For
        // example, [-11, M] minus M gives [-11], then [], then [-1].
        if(vehicleList.size == 0) {
            val vehicle = Vehicle()
            vehicle.id = "-1"
            this@VehicleActivity.vehicleList.add(vehicle)
            needRefresh = true
        } else {
            // If no header was removed, the caller's notifyItemRemoved already matches the list
            // and no full refresh is done.
            needRefresh = (needDeleteElectricBicycleDivider || needDeleteMotorVehicleDivider)
        }

        if(needRefresh) {
            vehicleAdapter.refresh(vehicleList)
        }
    }

    /**
     * position is the adapter index from the swipe menu, and the same index is read again when
     * delete is tapped.
     */
    private fun showDeleteVehicleDialog(position: Int) {
        val builder = AlertDialog.Builder(this@VehicleActivity)
        val dialogView = LayoutInflater.from(this@VehicleActivity).inflate(R.layout.dialog_delete_vehicle, null)
        builder.setView(dialogView)
        val dialog = builder.show()
        val window = dialog.window
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        val deleteVehicleHint = SpannableStringBuilder()
        // For a failed vehicle, the message names the plate number. Otherwise it names the
        // selected community and house.
        if(vehicleList[position].approveResult == "2") {
            val hintStart = this@VehicleActivity.resources.getString(R.string.hint_delete_fail_vehicle_1)
            deleteVehicleHint.append(hintStart)
            deleteVehicleHint.append(vehicleList[position].vehicleNumber)
            // Computed right after appending the plate, so the range covers exactly the plate
            // characters.
            deleteVehicleHint.setSpan(ForegroundColorSpan(resources.getColor(R.color.normal_text_color)),
                    deleteVehicleHint.length - vehicleList[position].vehicleNumber.length,
                    deleteVehicleHint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            deleteVehicleHint.setSpan(StyleSpan(Typeface.BOLD),
                    deleteVehicleHint.length - vehicleList[position].vehicleNumber.length,
                    deleteVehicleHint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val hintEnd = this@VehicleActivity.resources.getString(R.string.hint_delete_fail_vehicle_2)
            deleteVehicleHint.append(hintEnd)
        } else {
            val hintStart = this@VehicleActivity.resources.getString(R.string.hint_delete_vehicle_1)
            deleteVehicleHint.append(hintStart)
            deleteVehicleHint.append(selectedHouse.communityName + selectedHouse.houseName)
            // The span runs from the end of the first hint string to the current end, which is
            // exactly the appended community and house name.
            deleteVehicleHint.setSpan(ForegroundColorSpan(resources.getColor(R.color.normal_text_color)),
                    hintStart.length, deleteVehicleHint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            deleteVehicleHint.setSpan(StyleSpan(Typeface.BOLD),
                    hintStart.length, deleteVehicleHint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val hintEnd = this@VehicleActivity.resources.getString(R.string.hint_delete_vehicle_2)
            deleteVehicleHint.append(hintEnd)
        }
        dialogView.tv_delete_community_name.text = deleteVehicleHint

        dialogView.tv_delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Deletion is identified by the vehicle's vehicleHouseId together with the
                // selected house's id.
                val vehicleDeleteParam = VehicleDeleteParam(vehicleList[position].vehicleHouseId, selectedHouse.houseId)
                vehicleServer.sendVehicleDeleteRequest(vehicleDeleteParam, object : VehicleServer.OnVehicleDeleteListener {
                    override fun response(code: String, message: String) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                // On failure the message is shown and the dialog stays open, so
                                // the user can retry or cancel.
                                if(code == "0" || code == "null") {
                                    ToastUtil.show(this@VehicleActivity, message)
                                    return
                                }

                                // The vehicle is removed and announced first, then headers left
                                // empty are cleaned up, and the dialog is dismissed only after
                                // success.
                                vehicleList.removeAt(position)
                                vehicleAdapter.notifyItemRemoved(position)

                                deleteVehicleTypeDivider(vehicleList)

                                dialog.dismiss()
                            }
                        })
                    }
                })
            }
        })

        // Cancel only closes the dialog; no request is sent.
        dialogView.view_cancel.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
    }
}
