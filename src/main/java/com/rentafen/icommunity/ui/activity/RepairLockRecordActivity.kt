/*
 * Reuses RepairRecordActivity's screen, overriding the title and the two pages that the parent's
 * onCreate reads.
 */
package com.rentafen.icommunity.ui.activity

import androidx.fragment.app.Fragment
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.fragment.RepairLockListFragment

/**
 * 门锁报修记录：pageType 1 lists the unhandled repairs, 2 the handled ones.
 */
class RepairLockRecordActivity : RepairRecordActivity() {

    override val titleRes = R.string.repair_lock_record

    override fun pages(): List<Fragment> = listOf(RepairLockListFragment(1), RepairLockListFragment(2))
}
