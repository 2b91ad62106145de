/*
 * Adapter for a picture grid. Items 0 until list.size show the chosen pictures with a delete
 * button, and while list.size is below selectMax, one more add cell follows them. setList shares
 * the caller's list and setSelectMax sets the cap. The add cell calls onAddPicClick, and a picture
 * tap goes to the optional item listener. Deleting a picture removes it from the shared list and
 * redraws the whole grid.
 */
package com.rentafen.icommunity.ui.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.entity.LocalMedia
import com.rentafen.icommunity.R

/**
 * Grid of the chosen pictures, followed by an add cell while fewer than selectMax are chosen
 */
class GridImageAdapter(context: Context, private val mOnAddPicClickListener: onAddPicClickListener) :
    RecyclerView.Adapter<GridImageAdapter.ViewHolder>() {

    private val mInflater = LayoutInflater.from(context)
    private var list: List<LocalMedia> = ArrayList()
    /**
     * Default cap of 9; with 9 pictures chosen, the count is 9 and no add cell shows.
     */
    private var selectMax = 9
    private var mItemClickListener: OnItemClickListener? = null

    interface onAddPicClickListener {
        fun onAddPicClick()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, v: View?)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivPic: ImageView = view.findViewById(R.id.iv_pic)
        val llDel: View = view.findViewById(R.id.ll_del)
    }

    /**
     * The list is kept, not copied, so a deleted picture also leaves the caller's list.
     */
    fun setList(list: List<LocalMedia>) {
        this.list = list
    }

    fun setSelectMax(selectMax: Int) {
        this.selectMax = selectMax
    }

    fun setOnItemClickListener(l: OnItemClickListener) {
        mItemClickListener = l
    }

    /**
     * For example, selectMax 9 with 3 pictures gives 4 items, the last being the add cell; 9
     * pictures give 9 items.
     */
    override fun getItemCount() = if (list.size < selectMax) list.size + 1 else list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(mInflater.inflate(R.layout.item_grid_image, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The add cell's position equals list.size, which is reached only when the count included
        // the add cell.
        if (position == list.size) {
            holder.ivPic.setImageResource(R.drawable.grid_add_pic)
            holder.llDel.visibility = View.GONE
            // Click and delete visibility are set on every bind because holders are recycled
            // between picture cells and the add cell.
            holder.itemView.setOnClickListener { mOnAddPicClickListener.onAddPicClick() }
            return
        }
        // A plain path or a content URI; ImageView reads both
        holder.ivPic.setImageURI(Uri.parse(list[position].path))
        holder.llDel.visibility = View.VISIBLE
        // adapterPosition is read at tap time rather than the bound position, so it points at the
        // row's current index after earlier deletions. The cast needs setList to have been given a
        // mutable list.
        holder.llDel.setOnClickListener {
            (list as MutableList<LocalMedia>).removeAt(holder.adapterPosition)
            // A full refresh, so the add cell reappears once the count drops below selectMax.
            notifyDataSetChanged()
        }
        // Without an item listener, a tap on a picture does nothing.
        holder.itemView.setOnClickListener { mItemClickListener?.onItemClick(holder.adapterPosition, it) }
    }
}
