/*
 * Runs a looping banner pager that treats index 0 and the last index of mBannerViewList as wrap
 * pages. When scrolling stops on either, it jumps without animation to the matching inner page.
 * Each settling scroll restarts a coroutine that advances one page after bannerFlipTime. Each
 * selection fades in that banner's background. onPageSelected stores the pager index in
 * fragment.bannerPosition, which onPageScrollStateChanged reads.
 */
package com.rentafen.icommunity.ui.fragment

import android.os.Handler
import android.os.Looper
import android.view.animation.AlphaAnimation
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.rentafen.icommunity.R
import com.rentafen.icommunity.ui.view.MyScrollViewPager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 注册滑动事件
 */
class BannerPageChangeListener(private val fragment: CommunityFragment) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {
        // State 0 is the idle state, so the wrap jump runs only after the selection has already
        // updated bannerPosition.
        when (state) {
            // 滑动停止
            0 -> if (fragment.bannerPosition == 0) {
                // 如果是第一张,无动画设置为倒数第二张
                fragment.root.findViewById<MyScrollViewPager>(R.id.svp_banner)
                    .setCurrentItem(fragment.mBannerViewList.size - 2, false)
            } else if (fragment.bannerPosition == fragment.mBannerViewList.size - 1) {
                // 如果是最后一张,无动画设置为第二张
                fragment.root.findViewById<MyScrollViewPager>(R.id.svp_banner).setCurrentItem(1, false)
            }
            // 自动滑动的倒计时从这里开始,
            // 所以不会同时出现两个动画同时运行
            ViewPager.SCROLL_STATE_SETTLING -> {
                // 取消上一次运行的线程
                fragment.mBannerFlipJob?.cancel()
                // 开启新的线程
                fragment.mBannerFlipJob = GlobalScope.launch(Dispatchers.Main) {
                    // Cancelling the previous job before launching keeps at most one auto-flip
                    // pending.
                    delay(fragment.bannerFlipTime)
                    // 滑动到下一页
                    fragment.root.findViewById<MyScrollViewPager>(R.id.svp_banner)
                        .setCurrentItem(fragment.bannerPosition + 1, true)
                }
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Pager indices are banner indices shifted by one. With 3 banners, index 4 maps to 0, index 0
     * maps to 2 and index 2 maps to 1.
     */
    override fun onPageSelected(position: Int) {
        //设置背景图片动画效果
        val realPosition =
            if ((fragment.bannerPosition == fragment.mBannerList.size) && position == fragment.mBannerList.size + 1
                // 如果从最后一张向第一张滑动就跳到第一张
                || position == fragment.mBannerList.size + 1
            ) 0
            else if ((fragment.bannerPosition == 0) && position == 3
                // 如果从第一张向最后一张滑动就跳到最后一张
                || position == 0
            ) fragment.mBannerList.size - 1
            else position - 1
        // The silent jump from index size+1 to 1 shows the same banner, whose background is
        // already set, so only the index is recorded.
        if (fragment.bannerPosition == fragment.mBannerList.size + 1 && position == 1) {
            fragment.bannerPosition = position
            return
        }
        // With no banners there is nothing to index, so only the index is recorded.
        if (fragment.mBannerList.size == 0) {
            fragment.bannerPosition = position
            return
        }
        fragment.requireView().findViewById<SimpleDraweeView>(R.id.iv_animation)
            .setImageURI(fragment.mBannerList[realPosition].backgroundUrl)
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = fragment.bannerBgChangeAnimationTime
        fragment.requireView().findViewById<SimpleDraweeView>(R.id.iv_animation).clearAnimation()
        fragment.requireView().findViewById<SimpleDraweeView>(R.id.iv_animation).startAnimation(animation)

        // When the fade ends, BannerImageRunnable puts the same URL on iv_current so the base
        // image matches the overlay.
        Handler(Looper.getMainLooper()).postDelayed(
            BannerImageRunnable(fragment, realPosition),
            fragment.bannerBgChangeAnimationTime
        )

        // This is set last so the checks above compare against the previous index.
        fragment.bannerPosition = position
    }
}
