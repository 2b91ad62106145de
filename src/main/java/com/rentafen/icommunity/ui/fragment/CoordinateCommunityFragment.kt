/*
 * Shows a grid of communities fetched from the server whenever the fragment is marked visible to
 * the user. onCreateView inflates the layout and attaches the adapter to the grid.
 * setUserVisibleHint(true) starts a query, and its callback refills the shared list and notifies
 * the adapter, which reads its count and items from that same list. Grid cells are recycled
 * through a holder kept in each view's tag. A lazily created id-to-view map backs findViewById and
 * is emptied in onDestroyView.
 */
package com.rentafen.icommunity.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.CoordinateCommunity
import com.rentafen.icommunity.biz.server.CoordinateServer
import com.rentafen.icommunity.util.DensityUtil

/**
 * 公共社区查询界面
 */
class CoordinateCommunityFragment : Fragment() {
    private val TAG = "CoordCommunityFragment"
    private var viewCache: HashMap<Int, View>? = null
    private lateinit var root: View
    /**
     * The adapter and the query callback share this one list, so it is refilled in place and never
     * reassigned.
     */
    private val mCoordinateCommunityList: ArrayList<CoordinateCommunity>  by lazy {
        ArrayList<CoordinateCommunity>()
    }
    private val mCoordinateAdapter: CoordinateAdapter  by lazy {
        CoordinateAdapter()
    }
    private var page = 1
    private var pageSize = 10

    private val mCoordinateServer: CoordinateServer  by lazy {
        CoordinateServer()
    }

    private fun initRecyclerView() {
        root.findViewById<GridView>(R.id.gv_coordinate_community_list).apply {
            adapter = mCoordinateAdapter
        }
    }

    private fun initData() {
    }

    /**
     * This touches only the lazy list and adapter, never root, so it works even if the visibility
     * hint arrives before onCreateView.
     */
    private fun requestCommunityList() {
        mCoordinateServer.sendCommunityQueryRequest(1,10, object : CoordinateServer.OnCommunityQueryListener {
            override fun response(
                code: String,
                message: String,
                coordinateCommunityList: MutableList<CoordinateCommunity>
            ) {
                // Clearing first makes each response replace the list. Otherwise two visible hints
                // returning 10 items each would show 20.
                mCoordinateCommunityList.clear()
                mCoordinateCommunityList.addAll(coordinateCommunityList)
                mCoordinateAdapter.notifyDataSetChanged()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_coordinate_community, container, false)
        initRecyclerView()
        initData()
        return root
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            requestCommunityList()
        }
    }
    fun findViewById(id: Int): View? {
        if (null == viewCache) {
            viewCache = HashMap()
        }
        // A lookup that found nothing is stored as null and is treated as a miss, so it is retried
        // on the next call.
        var view = viewCache!![id]
        if (null == view) {
            // Returns null while there is no view hierarchy, that is before onCreateView or after
            // onDestroyView.
            val contentView: View = getView() ?: return null
            view = contentView.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**清除缓存**/
    fun clearViewCache(){
        viewCache?.let {
            it.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping cached views here keeps lookups from returning views of the destroyed hierarchy
        // once the view is recreated.
        clearViewCache()
    }

    /**
     * Declared inner so it can read the fragment's list and activity.
     */
    inner class CoordinateAdapter: BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder
            if (null == convertView) {
                // The view is inflated without a parent, so its layout params are set by hand
                // below: full width, and a height of 200dp converted to pixels.
                view = LayoutInflater.from(activity).inflate(R.layout.item_coordinate_community, null)
                view.layoutParams =
                    AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 200F))
                holder = ViewHolder().apply {
                    llCommunityRoot = view.findViewById(R.id.ll_community_root);
                    ivCommunity = view.findViewById(R.id.iv_community);
                    tvCommunityName = view.findViewById(R.id.tv_community_name);
                    tvEquipmentNum = view.findViewById(R.id.tv_equipment_num);
                    tvUpdateTime = view.findViewById(R.id.tv_update_time);
                }
                // Keeping the holder in the tag lets a recycled convertView skip the findViewById
                // calls.
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            holder.ivCommunity.apply {
                val imgStr = "https://ss0.bdstatic.com/70cFvHSh_Q1YnxGkpoWK1HF6hhy/it/u=3632147930,4082900156&fm=26&gp=0.jpg"
                setImageURI(imgStr);
            }
            return view
        }

        override fun getItem(position: Int): Any {
            return mCoordinateCommunityList[position]
        }

        /**
         * The row position doubles as the item id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return mCoordinateCommunityList.size
        }
    }

    inner class ViewHolder {
        lateinit var llCommunityRoot: FrameLayout
        lateinit var ivCommunity: SimpleDraweeView

        lateinit var tvCommunityName: TextView
        lateinit var tvEquipmentNum: TextView
        lateinit var tvUpdateTime: TextView
    }


}
