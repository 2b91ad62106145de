/*
 * Shows a dialog window with a grid of the user's houses plus a trailing add-house tile, and
 * reports which house was tapped. onCreate copies the given houses into a private list, appends a
 * placeholder whose houseId is EMPTY_HOUSE_ID, binds the inner adapter to the grid, sizes the grid
 * by item count and stretches the window across the screen. The adapter reads that shared list.
 * Tapping a real house calls the listener, tapping the placeholder opens MyHouseAddActivity, and
 * both then cancel the dialog. The selected house is marked by matching its id against
 * mSelectedHouseId.
 */
package com.rentafen.icommunity.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.House
import com.rentafen.icommunity.ui.activity.MyHouseAddActivity
import com.rentafen.icommunity.util.DensityUtil
import com.umeng.analytics.MobclickAgent

class IndexHouseDialog(
    private val activity: Activity,
    private val mHouseList: ArrayList<House>,
    private val mSelectedHouseId: String?,
    private val mOnSelectHouseListener: OnSelectHouseListener) : Dialog(activity, R.style.ActionSheetDialogStyle) {

    private val TAG = "IndexHouseDialog"

    /**
     * Sentinel houseId for the placeholder tile; a real house carrying this id would also render
     * as the add tile.
     */
    private val EMPTY_HOUSE_ID = "-1"   // 增加房屋

    private val indexHouseAdapterLazy by lazy { IndexHouseAdapter() }

    /**
     * Working copy of mHouseList plus the placeholder, so the caller's list is never appended to.
     */
    private val indexHouseListLazy by lazy { ArrayList<House>() }

    private fun getIndexHouseAdapter(): IndexHouseAdapter {
        return indexHouseAdapterLazy
    }

    private fun getIndexHouseList(): ArrayList<House> {
        return indexHouseListLazy
    }

    /**
     * initData must run before initRecyclerView, because the grid height is chosen from the list
     * size, which includes the placeholder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_index_house)
        initData()
        initListener()
        initRecyclerView()
        initView()
        setViewLocation()
        setCanceledOnTouchOutside(true)
    }

    /**
     * With an empty mHouseList the grid still holds one item, the add tile.
     */
    private fun initData() {
        getIndexHouseList().addAll(mHouseList)
        val house = House()
        house.houseId = EMPTY_HOUSE_ID
        getIndexHouseList().add(house)
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                cancel()
            }
        })
    }

    /**
     * The counts include the add tile: 2 houses give 3 items and 140dp, 5 houses give 6 items and
     * 285dp, and 7 or more houses give 320dp.
     */
    private fun initRecyclerView() {
        findViewById<GridView>(R.id.gv_house).adapter = getIndexHouseAdapter()
        if (getIndexHouseList().size <= 3) {
            findViewById<GridView>(R.id.gv_house).layoutParams.height = DensityUtil.dip2px(activity, 140f)
        } else {
            if (3 <= getIndexHouseList().size && 6 >= getIndexHouseList().size) {
                findViewById<GridView>(R.id.gv_house).layoutParams.height = DensityUtil.dip2px(activity, 285f)
            } else {
                findViewById<GridView>(R.id.gv_house).layoutParams.height = DensityUtil.dip2px(activity, 320f)
            }
        }
    }

    private fun initView() {}

    /**
     * Sets x to 0 and y to the screen height in pixels on the window's own attributes object, with
     * full width and content height, then reports the change through onWindowAttributesChanged.
     */
    private fun setViewLocation() {
        val metrics = DisplayMetrics()
        activity.windowManager.apply {
            defaultDisplay.getMetrics(metrics)
        }
        val h = metrics.heightPixels
        val dialogWindow = window
        val lp = dialogWindow.attributes
        lp.x = 0
        lp.y = h
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        onWindowAttributesChanged(lp)
    }

    inner class IndexHouseAdapter() : BaseAdapter() {

        override fun getCount(): Int {
            return getIndexHouseList().size
        }

        override fun getItem(position: Int): Any {
            return getIndexHouseList().get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses the ViewHolder stored in the view tag when a recycled view comes in. Each bind
         * replaces the click listener, so a recycled tile never keeps the action of the house it
         * showed before.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var viewHolder: ViewHolder
            var view: View
            if (convertView == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_index_house, null)
                // Fixed 120dp row height, set here because the view is inflated without a parent.
                view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 120f))
                viewHolder = ViewHolder()
                viewHolder.llHouseRoot = view.findViewById(R.id.ll_house_root)
                viewHolder.ivCommunity = view.findViewById(R.id.iv_community)
                viewHolder.tvCommunityName = view.findViewById(R.id.tv_community_name)
                viewHolder.tvHouseAddress = view.findViewById(R.id.tv_house_address)
                viewHolder.flHouseSelected = view.findViewById(R.id.fl_house_selected)
                viewHolder.llHouseAdd = view.findViewById(R.id.fl_house_add)

                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = convertView.tag as ViewHolder
            }

            val house = getIndexHouseList().get(position)
            // Placeholder tile: shows the add layer and opens the add-house screen instead of
            // selecting a house.
            if (house.houseId == EMPTY_HOUSE_ID) {
                viewHolder.llHouseAdd.visibility = View.VISIBLE
                viewHolder.llHouseRoot.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        MobclickAgent.onEvent(activity, "nj_house_bind", "home")
                        val myHouseAddIntent = Intent(activity, MyHouseAddActivity::class.java)
                        activity.startActivity(myHouseAddIntent)
                        cancel()
                    }
                })
            } else {
                viewHolder.llHouseAdd.visibility = View.GONE
                viewHolder.ivCommunity.setImageURI(house.communityImg)
                viewHolder.tvCommunityName.setText(house.communityName)
                viewHolder.tvHouseAddress.setText(house.houseName)
                // Plain string equality, so a null mSelectedHouseId marks only a house whose id is
                // also null.
                if (house.houseId == mSelectedHouseId) {
                    viewHolder.flHouseSelected.visibility = View.VISIBLE
                } else {
                    viewHolder.flHouseSelected.visibility = View.GONE
                }
                viewHolder.llHouseRoot.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        MobclickAgent.onEvent(activity, "nj_house_change")
                        // The listener runs before cancel, so the caller receives the house while
                        // the dialog is still showing.
                        mOnSelectHouseListener.onSelectHouse(house)
                        cancel()
                    }
                })
            }
            return view
        }
    }

    inner class ViewHolder() {
        lateinit var llHouseRoot: FrameLayout
        lateinit var ivCommunity: SimpleDraweeView
        lateinit var tvCommunityName: TextView
        lateinit var tvHouseAddress: TextView
        lateinit var flHouseSelected: FrameLayout
        lateinit var llHouseAdd: LinearLayout
    }

    /**
     * Implemented by the caller to receive the house tapped in the grid; it is not called for the
     * add tile or on cancel.
     */
    interface OnSelectHouseListener {
        fun onSelectHouse(house: House)
    }

}
