/*
 * Binds one RentHouse from the activity's mHouseList into a UniversalAdapter row, always filling
 * the address, rent period and tenant count. The rest depends on whether the house has a lock
 * number. Without one, only the apply-lock button shows and the row itself gets no click handler.
 * With one, it sets icons for lock status, signal and battery, and shows either the sign-contract
 * or the operate button depending on rentId. Both branches set the visibility of the lock, apply
 * and operate views and the root click listener, so nothing from an earlier binding of the same
 * row view carries over.
 */
package com.rentafen.icommunity.ui.activity

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.biz.response.RentHouse
import com.rentafen.icommunity.ui.adapter.UniversalAdapter
import java.text.SimpleDateFormat

class HouseViewBinder(val activity:MyRentActivity):UniversalAdapter.OnBindViewListener<RentHouse> {
    override fun onBindView(viewHolder: UniversalAdapter<RentHouse>.ViewHolder, position: Int) {
        // The adapter position indexes the activity's list directly, so the list must hold at
        // least as many items as the adapter reports.
        val house = activity.mHouseList[position]
        //展示租赁住宅的地址
        viewHolder.itemView.findViewById<TextView>(R.id.tv_house_address).text = house.houseAddress
        //将字符串格式的日期转换为日期类型，再根据自定义的日期格式进行格式化
        if (house.startTime != "" && house.endTime != "") {
            // The dates are parsed with the pattern yyyy-MM-dd and reformatted with Chinese year,
            // month and day markers; text that does not match the pattern makes parse throw
            // ParseException.
            val dateStart = SimpleDateFormat("yyyy-MM-dd").parse(house.startTime)
            val dateEnd = SimpleDateFormat("yyyy-MM-dd").parse(house.endTime)
            val strStart = SimpleDateFormat("yyyy年MM月dd日").format(dateStart)
            val strEnd = SimpleDateFormat("yyyy年MM月dd日").format(dateEnd)
            // The two formatted dates are joined by 至, giving a start-to-end range in one line.
            viewHolder.itemView.findViewById<TextView>(R.id.tv_rent_period).text =
                "$strStart" + "至" + "$strEnd"
        } else {
            // If either date is an empty string, the period shows 无 instead of a half-filled
            // range.
            viewHolder.itemView.findViewById<TextView>(R.id.tv_rent_period).text = "无"
        }
        // The count is shown with a person suffix, so a userCount of 3 displays as 3人.
        viewHolder.itemView.findViewById<TextView>(R.id.tv_rent_people).text =
            house.userCount.toString() + "人"
        //判断租赁住宅是否拥有智能门锁
        //1、无智能门锁
        if (house.lockNo == "") {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.linear_lock).visibility =
                View.GONE
            viewHolder.itemView.findViewById<Button>(R.id.btn_apply_lock).visibility =
                View.VISIBLE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.linear_operate).visibility =
                View.GONE;
            // The listener receives this binder together with the house bound to this row.
            viewHolder.itemView.findViewById<Button>(R.id.btn_apply_lock)
                .setOnClickListener(ApplyLockListener(this,house))
            // The root listener is cleared here because the lock branch sets one, and a reused row
            // must not keep it.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener(null)
        } else {
            //2、有智能门锁
            viewHolder.itemView.findViewById<LinearLayout>(R.id.linear_lock).visibility =
                View.VISIBLE
            viewHolder.itemView.findViewById<Button>(R.id.btn_apply_lock).visibility =
                View.GONE
            viewHolder.itemView.findViewById<LinearLayout>(R.id.linear_operate).visibility =
                View.VISIBLE
            // The repair button is wired only when a lock exists, since its container is hidden
            // otherwise.
            viewHolder.itemView.findViewById<Button>(R.id.btn_lock_repair)
                .setOnClickListener(LockRepairListener(this,house))
            //当前门锁的状态（0：正常，其他：冻结）
            when (house.lockStatus) {
                0 -> {      //门锁正常
                    viewHolder.itemView.findViewById<ImageView>(R.id.iv_lock_status)
                        .setImageResource(R.mipmap.lock_normal);
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_lock_status)
                        .setText(R.string.normal);

                }
                else -> {  //门锁冻结
                    viewHolder.itemView.findViewById<ImageView>(R.id.iv_lock_status)
                        .setImageResource(R.mipmap.lock_abnormal);
                    viewHolder.itemView.findViewById<TextView>(R.id.tv_lock_status)
                        .setText(R.string.frozen);
                }
            }
            //门锁信号强度
            when {
                // Signal uses three bands: 70 and above is strong, 30 to 69 is medium, and
                // anything lower, including negatives, is weak; for example, 45 shows the medium
                // icon.
                house.indication >= 70 -> viewHolder.itemView.findViewById<ImageView>(R.id.iv_lock_indication).setImageResource(R.mipmap.lock_signal_strong)
                30 <= house.indication && house.indication < 70 -> viewHolder.itemView.findViewById<ImageView>(R.id.iv_lock_indication).setImageResource(R.mipmap.lock_signal_medium)
                else -> viewHolder.itemView.findViewById<ImageView>(R.id.iv_lock_indication).setImageResource(R.mipmap.lock_signal_weak)
            }
            //门锁电量
            when {
                // Battery uses the same bands as the signal, so a power of 70 already counts as
                // strong and 29 as weak.
                house.power >= 70 -> viewHolder.itemView.findViewById<ImageView>(R.id.iv_lock_power)
                    .setImageResource(R.mipmap.lock_battery_strong)
                30 <= house.power && house.power < 70 -> viewHolder.itemView.findViewById<ImageView>(R.id.iv_lock_power).setImageResource(R.mipmap.lock_battery_medium)
                else -> viewHolder.itemView.findViewById<ImageView>(R.id.iv_lock_power)
                    .setImageResource(R.mipmap.lock_battery_weak)
            }
            //判断是否已签约合同
            //1、未签约：展示签署合同按钮，隐藏操作按钮
            if (house.rentId == "") {
                viewHolder.itemView.findViewById<Button>(R.id.btn_sign_contract).visibility =
                    View.VISIBLE
                viewHolder.itemView.findViewById<Button>(R.id.btn_operate).visibility = View.GONE
                viewHolder.itemView.findViewById<Button>(R.id.btn_sign_contract)
                    .setOnClickListener(SignContractListener(this,house))
            } else {
                //2、已签约：展示操作按钮，隐藏签署合同按钮
                viewHolder.itemView.findViewById<Button>(R.id.btn_sign_contract).visibility =
                    View.GONE
                viewHolder.itemView.findViewById<Button>(R.id.btn_operate).visibility =
                    View.VISIBLE
                // Unlike the other listeners, the operate listener also receives the adapter
                // position of the row.
                viewHolder.itemView.findViewById<Button>(R.id.btn_operate)
                    .setOnClickListener(OperateListener(this,house,position))
            }

            // Tapping the whole row opens the root listener only for houses with a lock.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_root)
                .setOnClickListener(RootClickListener(this,house))
        }

    }
}
