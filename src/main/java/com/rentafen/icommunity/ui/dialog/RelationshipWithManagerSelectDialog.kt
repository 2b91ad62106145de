/*
 * Bottom sheet dialog listing strings in a RecyclerView. setList replaces the list and refreshes
 * the lazily made adapter. A row click reports the bound position to the listener and then cancels
 * the dialog. The cancel button, Back and a touch outside also cancel it, without reporting.
 */
package com.rentafen.icommunity.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.adapter.UniversalAdapter

/**
 * Bottom sheet of the relationships to the house owner. Tapping a row reports its index in the
 * list given to setList, then closes.
 */
class RelationshipWithManagerSelectDialog(activity: Activity) : Dialog(activity, R.style.ActionSheetDialogStyle) {

    /**
     * Replaced rather than filled by setList; the bind callback reads this field, so it reads
     * whichever list was set last.
     */
    private var mList = ArrayList<String>()
    private var mListener: OnRelationshipSelectListener? = null

    /**
     * Made on first use, whether that is a setList call before show or onCreate.
     */
    private val mAdapter by lazy {
        UniversalAdapter(mList, R.layout.item_relationship, object : UniversalAdapter.OnBindViewListener<String> {
            override fun onBindView(viewHolder: UniversalAdapter<String>.ViewHolder, position: Int) {
                viewHolder.itemView.findViewById<TextView>(R.id.tv_relationship).text = mList[position]
                viewHolder.itemView.setOnClickListener {
                    // The listener runs before cancel, while the dialog is still showing; without
                    // a listener, the row only closes the dialog.
                    mListener?.onRelationshipSelected(position)
                    cancel()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_relationship_with_manager_select)
        findViewById<RecyclerView>(R.id.rv_relationship_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = mAdapter
        }
        findViewById<View>(R.id.btn_cancel).setOnClickListener { cancel() }
        // Set after setContentView so the sheet spans the full width and sits at the bottom of the
        // screen.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.BOTTOM)
        setCanceledOnTouchOutside(true)
    }

    fun setList(list: ArrayList<String>) {
        mList = list
        mAdapter.refresh(list)
    }

    fun setOnRelationshipSelectListener(listener: OnRelationshipSelectListener) {
        mListener = listener
    }

    interface OnRelationshipSelectListener {
        fun onRelationshipSelected(position: Int)
    }
}
