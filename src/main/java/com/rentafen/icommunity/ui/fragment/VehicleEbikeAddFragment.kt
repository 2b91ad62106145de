/*
 * A fragment form for registering an electric bike: the owner's name and phone, a plate, a vehicle
 * colour, a plate colour and the houses to bind. onCreateView inflates root and then calls
 * initData, initRecyclerView, initView and initListener in that order. initData creates the house
 * lists and fills the colour lists, initRecyclerView builds the adapters over those lists,
 * initView attaches the house adapter, and initListener wires the clicks. The house request
 * answers by posting to the main thread, so its refresh runs only after onCreateView has set up
 * mUniversalAdapter. SubmitClickListener reads this fragment's root, house lists, colour positions
 * and mVehicleServer directly.
 */
package com.rentafen.icommunity.ui.fragment

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.rentafen.icommunity.R
import com.rentafen.icommunity.application.CommunityApplication
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.biz.response.VehicleColor
import com.rentafen.icommunity.biz.server.HouseServer
import com.rentafen.icommunity.biz.server.VehicleServer
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.rentafen.icommunity.ui.dialog.VehicleTypeDialog
import com.rentafen.icommunity.util.DensityUtil
import com.rentafen.icommunity.util.IdCardMaskTransformation
import com.rentafen.icommunity.util.KeyboardUtil
import com.rentafen.icommunity.util.ToastUtil
import com.rentafen.icommunity.util.ViewAnimator

import kotlinx.android.synthetic.main.fragment_vehicle_ebike_add.view.*
import kotlinx.android.synthetic.main.item_vehicle_color.view.*
import kotlinx.android.synthetic.main.item_vehicle_house.view.*

open class VehicleEbikeAddFragment : Fragment() {
    private val TAG = "VehicleMotorAddFragment"

    // This must be set through the setter before the user picks type 1 in the vehicle-type dialog.
    // Otherwise reading it throws UninitializedPropertyAccessException.
    private lateinit var mOnVehicleMotorSelectedListener: OnVehicleMotorSelectedListener
    fun setOnVehicleTypeSelectedListener(onVehicleMotorSelectedListener: OnVehicleMotorSelectedListener) {
        mOnVehicleMotorSelectedListener = onVehicleMotorSelectedListener
    }


    // This is assigned in onCreateView. Every view lookup here and in SubmitClickListener goes
    // through it.
    open lateinit var root: View

    // mHouseList and mHouseCheckList are parallel lists: entry i of the check list is the
    // selection state of house i. initData creates both.
    open lateinit var mHouseList: MutableList<House>
    open lateinit var mHouseCheckList: MutableList<Boolean>
    open lateinit var mUniversalAdapter: UniversalAdapter<House>
    private fun initRecyclerView() {
        // The ArrayList cast holds because initData always assigns an ArrayList before this runs.
        mUniversalAdapter = UniversalAdapter(mHouseList as ArrayList<House>, R.layout.item_vehicle_house, object : UniversalAdapter.OnBindViewListener<House> {
            override fun onBindView(viewHolder: UniversalAdapter<House>.ViewHolder, position: Int) {
                // The community name and house name are joined with no separator.
                val houseDetailAddress = mHouseList[position].communityName + mHouseList[position].houseName
                viewHolder.itemView.tv_house_address.text = houseDetailAddress

                if (mHouseCheckList[position]) {
                    viewHolder.itemView.view_is_check.visibility = View.VISIBLE
                } else {
                    viewHolder.itemView.view_is_check.visibility = View.INVISIBLE
                }

                // The click toggles both the stored flag and the marker directly, with no adapter
                // refresh. It captures the position from bind time.
                viewHolder.itemView.rl_root.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (mHouseCheckList[position]) {
                            mHouseCheckList[position] = false
                            viewHolder.itemView.view_is_check.visibility = View.INVISIBLE
                        } else {
                            mHouseCheckList[position] = true
                            viewHolder.itemView.view_is_check.visibility = View.VISIBLE
                        }
                    }
                })
            }
        })

        root.gv_vehicle_color.adapter = mVehicleColorAdapter
        // The vehicle-colour grid is sized for two 30 dp rows plus a 5 dp gap (65 dp before
        // conversion). The plate grid below gets one 30 dp row.
        root.gv_vehicle_color.layoutParams.height = DensityUtil.dip2px(activity, 30f) * 2 + DensityUtil.dip2px(activity, 5f)
        mVehicleColorAdapter.notifyDataSetChanged()

        root.gv_plate_color.adapter = mPlateColorAdapter
        root.gv_plate_color.layoutParams.height = DensityUtil.dip2px(activity, 30f)
        mPlateColorAdapter.notifyDataSetChanged()
    }

    open val mHouseServer by lazy { HouseServer() }
    open fun initData() {
        mHouseList = ArrayList()
        mHouseCheckList = ArrayList()
        // Houses are requested with type "5". The check list is emptied here, so a reply fills it
        // from scratch.
        mHouseServer.sendFindUserHouseByTypeRequest("5", object : HouseServer.OnFindUserHouseByTypeListener {
            override fun response(code: String, message: String, houses: MutableList<House>?) {
                Handler(Looper.getMainLooper()).post {
                    // On "0" or "null" only the message is shown. Otherwise a non-null list
                    // replaces mHouseList, and one true flag is appended per house, so every house
                    // starts selected.
                    if (code == "0" || code == "null") {
                        ToastUtil.show(activity, message)
                    } else if (houses != null) {
                        mHouseList.clear()
                        mHouseList.addAll(houses)
                        mUniversalAdapter.refresh(mHouseList as ArrayList<House>)
                        for(i in 0 until mHouseList.size) {
                            mHouseCheckList.add(true)
                        }
                    }
                }
            }
        })


        // Each colour name at index i is paired with the colour resource named
        // vehicle_select_color_i. getIdentifier yields 0 when no such resource exists.
        val vehicleColorNameArray = resources.getStringArray(R.array.vehicle_color_name).toList()
        // The size guards keep the lazily created lists, which live as long as the fragment, from
        // being filled twice when the view is created again.
        if (mVehicleColorList.size == 0) {
            for (i in vehicleColorNameArray.indices) {
                val colorRes = resources.getIdentifier("vehicle_select_color_${i}", "color", activity?.packageName)
                val vehicleColor = VehicleColor(vehicleColorNameArray[i], colorRes)
                mVehicleColorList.add(vehicleColor)
            }
        }

        // Plate colours are the first and the seventh vehicle colour
        if (mPlateColorList.size == 0) {
            // This reads index 6, so the vehicle_color_name array needs at least seven entries or
            // it throws IndexOutOfBoundsException.
            mPlateColorList.add(VehicleColor(vehicleColorNameArray[0], resources.getIdentifier("vehicle_select_color_0", "color", activity?.packageName)))
            mPlateColorList.add(VehicleColor(vehicleColorNameArray[6], resources.getIdentifier("vehicle_select_color_6", "color", activity?.packageName)))
        }
    }

    // Only type 1 from the dialog is passed to mOnVehicleMotorSelectedListener; other types are
    // ignored.
    open fun initListener() {
        val vehicleTypeDialog = VehicleTypeDialog(activity!!)
        vehicleTypeDialog.setOnSelectVehicleTypeListener(object : VehicleTypeDialog.OnSelectVehicleTypeListener {
            override fun onVehicleTypeSelected(type: Int) {
                if (type == 1) {
                    mOnVehicleMotorSelectedListener.onVehicleMotorSelected(1)
                }
            }
        })
        root.tv_vehicle_type.setOnClickListener(DialogShowClickListener(vehicleTypeDialog))

        root.ll_vehicle_color.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The colour panels are handed to ViewAnimator with a 150 ms duration and a size
                // of 84 dp here and 42 dp for the plate panel. The keyboard is hidden in both
                // cases.
                ViewAnimator.animate(root.fl_vehicle_color, 150L, DensityUtil.dip2px(activity, 84f))
                hideInput()
            }
        })

        root.ll_plate_color.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                ViewAnimator.animate(root.fl_plate_color, 150L, DensityUtil.dip2px(activity, 42f))
                hideInput()
            }
        })

        root.tv_confirm.setOnClickListener(SubmitClickListener(this))

        root.ll_root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                hideInput()
            }
        })
    }

    // Hides the soft keyboard by way of each of the two owner fields.
    private fun hideInput() {
        KeyboardUtil.hideKeyboard(activity!!, root.et_owner_name)
        KeyboardUtil.hideKeyboard(activity!!, root.et_owner_phone)
    }

    // This must run after initRecyclerView, because it attaches mUniversalAdapter. Both servers
    // get the activity as context before any request is sent.
    open fun initView() {
        mHouseServer.initContext(activity!!)
        mVehicleServer.initContext(activity!!)
        root.rv_house_list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        root.rv_house_list.adapter = mUniversalAdapter

        // If there is no person info, setText receives null, and a TextView shows that as empty
        // text.
        root.et_owner_name.setText(CommunityApplication.getInstance().getPersonInfo()?.realName)
        root.et_owner_phone.setText(CommunityApplication.getInstance().getPersonInfo()?.telphone)

        // A transformation method changes only what is displayed. getText still returns the typed
        // characters, which is what SubmitClickListener validates and sends.
        root.et_electric_bicycle_number_plate.transformationMethod = IdCardMaskTransformation()
    }

    // Caches the three views of an item_vehicle_color row for both colour adapters. It is stored
    // in the row's tag so recycled rows skip the lookups.
    inner class ViewHolder {
        lateinit var llRoot: LinearLayout
        lateinit var viewColor: View
        lateinit var tvColorName: TextView
    }

    private val mPlateColorAdapter: PlateColorAdapter by lazy { PlateColorAdapter() }
    // The value -1 means no plate colour is chosen, and SubmitClickListener rejects the form while
    // it stays -1.
    open var mPlateColorPosition = -1
    open val mPlateColorList by lazy { ArrayList<VehicleColor>() }
    // Backs the plate-colour grid with mPlateColorList and shows which row matches
    // mPlateColorPosition.
    inner class PlateColorAdapter() : BaseAdapter() {

        override fun getCount(): Int {
            return mPlateColorList.size
        }

        override fun getItem(position: Int): Any {
            return mPlateColorList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var holder: ViewHolder
            val view: View

            if (convertView == null) {
                // A new row gets a fixed 30 dp height, matching the grid heights set in
                // initRecyclerView.
                view = LayoutInflater.from(activity).inflate(R.layout.item_vehicle_color, null)
                view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 30f))
                holder = ViewHolder()
                holder.llRoot = view.ll_color_root
                holder.viewColor = view.view_color
                holder.tvColorName = view.tv_color_name
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            (holder.viewColor.background as GradientDrawable).setColor(resources.getColor(mPlateColorList[position].colorRes))
            holder.tvColorName.text = mPlateColorList[position].colorName
            // Each rebind sets the background explicitly, so a recycled row never keeps an old
            // highlight.
            if (position == mPlateColorPosition) {
                holder.llRoot.setBackgroundResource(R.drawable.vehicle_color_background_selected_radius)
            } else {
                holder.llRoot.setBackgroundResource(R.drawable.vehicle_color_background_radius)
            }

            // A click stores the position, then notifyDataSetChanged redraws every row so the
            // previous selection loses its highlight. The header label is then swapped for a
            // swatch and the name of the chosen colour.
            holder.llRoot.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mPlateColorPosition = position
                    holder.llRoot.setBackgroundResource(R.drawable.vehicle_color_background_selected_radius)
                    mPlateColorAdapter.notifyDataSetChanged()

                    root.tv_plate_color.visibility = View.GONE
                    root.ll_selected_plate_color.visibility = View.VISIBLE
                    (root.view_selected_plate_color.background as GradientDrawable).setColor(
                            resources.getColor(mPlateColorList[position].colorRes))
                    root.tv_selected_plate_color_name.text = mPlateColorList[position].colorName
                }
            })

            return view
        }
    }

    // The value -1 means no vehicle colour is chosen. SubmitClickListener checks this, and sends
    // the index as text once it is set.
    open var mVehicleColorPosition = -1
    open val mVehicleColorList by lazy { ArrayList<VehicleColor>() }
    private val mVehicleColorAdapter: VehicleColorAdapter by lazy { VehicleColorAdapter() }
    // Works like PlateColorAdapter but over mVehicleColorList and mVehicleColorPosition, updating
    // the vehicle-colour header instead.
    inner class VehicleColorAdapter() : BaseAdapter() {

        override fun getCount(): Int {
            return mVehicleColorList.size
        }

        override fun getItem(position: Int): Any {
            return mVehicleColorList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var holder: ViewHolder
            val view: View

            if (convertView == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_vehicle_color, null)
                view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 30f))
                holder = ViewHolder()
                holder.llRoot = view.ll_color_root
                holder.viewColor = view.view_color
                holder.tvColorName = view.tv_color_name
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            (holder.viewColor.background as GradientDrawable).setColor(resources.getColor(mVehicleColorList[position].colorRes))
            holder.tvColorName.text = mVehicleColorList[position].colorName
            if (position == mVehicleColorPosition) {
                holder.llRoot.setBackgroundResource(R.drawable.vehicle_color_background_selected_radius)
            } else {
                holder.llRoot.setBackgroundResource(R.drawable.vehicle_color_background_radius)
            }

            holder.llRoot.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mVehicleColorPosition = position
                    holder.llRoot.setBackgroundResource(R.drawable.vehicle_color_background_selected_radius)
                    mVehicleColorAdapter.notifyDataSetChanged()

                    root.tv_vehicle_color.visibility = View.GONE
                    root.ll_selected_color.visibility = View.VISIBLE
                    (root.view_selected_color.background as GradientDrawable).setColor(resources.getColor(mVehicleColorList[position].colorRes))
                    root.tv_selected_color_name.text = mVehicleColorList[position].colorName
                }
            })

            return view
        }
    }

    // Lazily created, and shared with SubmitClickListener, which sends the save request through
    // it.
    open val mVehicleServer by lazy { VehicleServer() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_vehicle_ebike_add, container, false)
        // ADJUST_PAN makes the window pan to keep the focused field visible instead of resizing
        // the layout.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // The order matters: initData creates the lists that initRecyclerView wraps, and initView
        // attaches the adapter that initRecyclerView creates.
        initData()
        initRecyclerView()
        initView()
        initListener()

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // Implemented by the host and set with setOnVehicleTypeSelectedListener. It receives 1 when
    // that type is chosen in the dialog.
    interface OnVehicleMotorSelectedListener {
        fun onVehicleMotorSelected(type: Int)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }



}
