/*
 * Shows the given repair types as a tappable vertical list in a full-width dialog and hands the
 * tapped type to a registered listener. onCreate wires the cancel button, builds the adapter over
 * the constructor's list, attaches it to the list view, and then resizes and moves the window.
 * Picking a row and pressing cancel both close the dialog through cancel(). The listener is read
 * only when a row is clicked, so setting it any time before that takes effect.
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
import androidx.recyclerview.widget.RecyclerView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.RepairType
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import java.util.ArrayList

class RepairPublicTypeDialog(private val activity: Activity, private val mRepairTypeList: ArrayList<RepairType>) :
    Dialog(activity, R.style.ActionSheetDialogStyle) {

    private val TAG = "RepairPublicTypeDialog"

    /**
     * Null until setOnSelectRepairTypeListener is called; a row tap with no listener only closes
     * the dialog.
     */
    private var onSelectRepairTypeListener: OnSelectRepairTypeListener? = null
    /**
     * Built in initView and read in initRecyclerView, so it is null until onCreate has run
     * initView.
     */
    private var adapter: UniversalAdapter<RepairType>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_repair_public_type)

        initListener()
        initView()
        // Must follow initView, since it passes the adapter field, which is still null before
        // initView runs.
        initRecyclerView()

        setViewLocation()
        setCanceledOnTouchOutside(true)
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.btn_cancel).setOnClickListener {
            cancel()
        }
    }

    private fun initView() {
        adapter = UniversalAdapter(mRepairTypeList, R.layout.item_repair_public_type, object : UniversalAdapter.OnBindViewListener<RepairType> {
            override fun onBindView(viewHolder: UniversalAdapter<RepairType>.ViewHolder, position: Int) {
                // Rows index straight into mRepairTypeList, the same list given to the adapter, so
                // a row and the type it reports always match.
                val type = mRepairTypeList[position]
                viewHolder.itemView.findViewById<TextView>(R.id.tv_type).text = type.typeName
                viewHolder.itemView.findViewById<LinearLayout>(R.id.rl_root).setOnClickListener {
                    // The listener runs before cancel(), so the caller gets the type before the
                    // dialog is dismissed.
                    onSelectRepairTypeListener?.onRepairTypeSelected(type)
                    cancel()
                }
            }
        })
    }

    private fun initRecyclerView() {
        findViewById<SwipeRecyclerView>(R.id.rv_repair_type_list).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        findViewById<SwipeRecyclerView>(R.id.rv_repair_type_list).adapter = adapter
    }

    private fun setViewLocation() {
        val metrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels

        val dialogWindow = window
        val p = dialogWindow.attributes // 获取对话框当前的参数值
        p.x = 0 // 新位置X坐标
        // The y offset becomes the full display height in pixels, for example 1920 on a
        // 1920-pixel-tall screen.
        p.y = height // 新位置Y坐标
        p.width = ViewGroup.LayoutParams.MATCH_PARENT // 宽度
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT // 高度
        // The edited attributes take effect only once they are passed back here.
        onWindowAttributesChanged(p)
    }

    fun setOnSelectRepairTypeListener(onSelectRepairTypeListener: OnSelectRepairTypeListener) {
        this.onSelectRepairTypeListener = onSelectRepairTypeListener
    }

    interface OnSelectRepairTypeListener {
        fun onRepairTypeSelected(type: RepairType)
    }
}
