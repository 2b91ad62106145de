/*
 * Shows the given complaint types as a vertical list in a full-width dialog and passes the tapped
 * entry to a listener. Construction only stores the list and activity. onCreate inflates the
 * layout, builds the adapter over that list, attaches it to the recycler view and sizes the
 * window. A row tap reports the ComplaintType and its index and then cancels the dialog. The
 * cancel button and touches outside the dialog close it without a callback.
 */
package com.rentafen.icommunity.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.ComplaintType
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class ComplaintDialog(activity: Activity, mMenuList: ArrayList<ComplaintType>) :
    Dialog(activity, R.style.ActionSheetDialogStyle) {

    private val TAG = "MenuDialog"
    /**
     * The same list object goes to the adapter and is indexed by position in onBindView.
     */
    private var mMenuList: ArrayList<ComplaintType>
    private var mUniversalAdapter: UniversalAdapter<ComplaintType>? = null
    private var mActivity: Activity
    var mOnSelectMenuListener: OnSelectMenuListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come first, because every findViewById in the steps below looks up views in
        // this layout.
        setContentView(R.layout.dialog_repair_public_type)
        initView()
        // The adapter is built here, before initRecyclerView attaches it. Swapping these two calls
        // would attach a null adapter.
        initListener()
        initRecyclerView()
        setViewLocation()
        setCanceledOnTouchOutside(true)
    }

    private fun setViewLocation() {
        val metrics = DisplayMetrics()
        val windowManager = mActivity.windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        val height: Int = metrics.heightPixels
        // The edits go to the window's own parameter object. y is set to the full screen height in
        // pixels, for example 1920 on a 1080x1920 screen.
        val lp = window!!.attributes
        lp.x = 0 // 新位置X坐标
        lp.y = height  // 新位置Y坐标
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT // 宽度
        //设置窗口高度为包裹内容
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT // 高度
        //将属性设置给窗体
        onWindowAttributesChanged(lp)
    }

    private fun initView() {
        findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener { cancel() }
    }

    private fun initListener() {
        mUniversalAdapter = UniversalAdapter(
            mMenuList, R.layout.item_repair_public_type,
            object : UniversalAdapter.OnBindViewListener<ComplaintType> {

                override fun onBindView(holder: UniversalAdapter<ComplaintType>.ViewHolder, position: Int) {
                    val menu = mMenuList[position]
                    holder.itemView.findViewById<TextView>(R.id.tv_type).text = menu.name
                    // The click listener is set again on every bind, so it always captures the row
                    // now shown. The callback runs before cancel, and with no listener set the tap
                    // only closes the dialog.
                    holder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener {
                        // 回调选中的类型
                        mOnSelectMenuListener?.onSelect(menu, position)
                        cancel()
                    }
                }
            }
        )
    }

    private fun initRecyclerView() {
        findViewById<SwipeRecyclerView>(R.id.rv_repair_type_list).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        findViewById<SwipeRecyclerView>(R.id.rv_repair_type_list).setAdapter(mUniversalAdapter)
    }

    fun setOnSelectMenuListener(onSelectMenuListener: OnSelectMenuListener) {
        this.mOnSelectMenuListener = onSelectMenuListener
    }

    interface OnSelectMenuListener {
        fun onSelect(type: ComplaintType, position: Int)
    }

    init {
        this.mMenuList = mMenuList
        this.mActivity = activity

    }

}
