/*
 * Shows a list in a RecyclerView, inflating one layout for every row. Binding is left to a
 * caller-supplied listener, which gets only the holder and position. The item count follows the
 * held list, and refresh swaps that list and redraws.
 */
package com.rentafen.icommunity.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

class UniversalAdapter<T>(
    private var mDataList: ArrayList<T>,
    private val itemLayout: Int,
    private val onBindViewListener: OnBindViewListener<T>
) :
    RecyclerView.Adapter<UniversalAdapter<T>.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnBindViewListener<T> {
        fun onBindView(viewHolder: UniversalAdapter<T>.ViewHolder, position: Int)
    }

    /**
     * Keeps the passed list itself rather than a copy, then rebinds every visible row.
     */
    fun refresh(dataList: ArrayList<T>) {
        this.mDataList = dataList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return this.mDataList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        onBindViewListener.onBindView(viewHolder, position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself, while the parent
        // still supplies the layout params.
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(itemLayout, viewGroup, false)
        return ViewHolder(view)
    }

}
