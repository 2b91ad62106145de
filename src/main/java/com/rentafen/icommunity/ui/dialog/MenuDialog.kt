/*
 * Shows a full-width bottom sheet that lists the strings in mMenuList. Tapping a row passes that
 * string and its index to OnSelectMenuListener, then closes the sheet. onCreate must build the
 * adapter in initView before initRecyclerView reads it, because mUniversalAdapter is lateinit. Row
 * binding and selection both index into the same mMenuList that is passed to the adapter.
 */
package com.rentafen.icommunity.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.yanzhenjie.recyclerview.SwipeRecyclerView

class MenuDialog(
    private val activity: Activity,
    private val mMenuList: ArrayList<String>
) : Dialog(activity, R.style.ActionSheetDialogStyle) {
    private val TAG = "MenuDialog"

    /**
     * This is assigned only in initView, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mUniversalAdapter: UniversalAdapter<String>
    private var mOnSelectMenuListener: OnSelectMenuListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_repair_public_type)
        initListener()
        // This must run before initRecyclerView, which attaches mUniversalAdapter to the list.
        initView()
        initRecyclerView()
        setViewLocation()
        setCanceledOnTouchOutside(true)
    }

    private fun setViewLocation() {
        val dm = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.heightPixels
        val lp : WindowManager.LayoutParams = window!!.attributes

        lp.x = 0
        // As in the other sheets, y takes the full display height in pixels rather than a fixed
        // offset.
        lp.y = height

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        onWindowAttributesChanged(lp)
    }

    private fun initRecyclerView() {
        // The layout is vertical and not reversed, so row 0 sits at the top.
        findViewById<SwipeRecyclerView>(R.id.rv_repair_type_list).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        findViewById<SwipeRecyclerView>(R.id.rv_repair_type_list).adapter = mUniversalAdapter
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener {
            cancel()
        }
    }

    private fun initView() {
        mUniversalAdapter = UniversalAdapter(mMenuList, R.layout.item_repair_public_type,
            object : UniversalAdapter.OnBindViewListener<String> {
                override fun onBindView(
                    viewHolder: UniversalAdapter<String>.ViewHolder,
                    position: Int
                ) {
                    // The item is read from mMenuList by position, so a list of three strings
                    // binds rows 0 to 2 in order.
                    val item = mMenuList[position]
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_type).setText(item)
                    // The click listener is set on every bind so that the captured item and
                    // position match the row now shown. For example, tapping row 2 reports
                    // (mMenuList[2], 2).
                    viewHolder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener {
                        // With no listener set, the tap still closes the dialog.
                        mOnSelectMenuListener?.onMenuSelected(item,position)
                        cancel()
                    }
                }
            }
        )
    }

    fun setOnSelectMenuListener(onSelectMenuListener: OnSelectMenuListener) {
        mOnSelectMenuListener = onSelectMenuListener
    }

    interface OnSelectMenuListener {
        fun onMenuSelected(menu: String, position: Int)
    }

}
