/*
 * Shows the photos in a ViewPager. Its adapter makes a new fit-centred Fresco view for each page
 * and removes it when the pager drops the page. A page-change listener keeps the "n/total" counter
 * in step.
 */
package com.rentafen.icommunity.ui.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import kotlinx.android.synthetic.main.activity_browse_photo.*

/**
 * Pages through the photos of "urlList", starting at "position". With "isOnline" they are web
 * addresses, otherwise local paths (a web address among them is still loaded from the web). A tap
 * closes the screen.
 */
class BrowsePhotoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse_photo)
        val isOnline = intent.getBooleanExtra("isOnline", false)
        val urlList = intent.getStringArrayListExtra("urlList") ?: arrayListOf()
        view_pager.adapter = object : PagerAdapter() {
            override fun getCount() = urlList.size

            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val url = urlList[position]
                val photo = SimpleDraweeView(this@BrowsePhotoActivity)
                photo.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
                photo.setImageURI(if (isOnline || url.startsWith("http")) url else "file://$url")
                photo.setOnClickListener { finish() }
                container.addView(photo)
                return photo
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        view_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tv_index.text = "${position + 1}/${urlList.size}"
            }
        })
        // ViewPager clamps an out-of-range index, e.g. position 9 with three photos opens the
        // third, and the counter below reads "3/3".
        view_pager.currentItem = intent.getIntExtra("position", 0)
        // Set directly so the counter is filled even when no page change is dispatched, as when
        // the start position is 0.
        tv_index.text = "${view_pager.currentItem + 1}/${urlList.size}"
    }
}
