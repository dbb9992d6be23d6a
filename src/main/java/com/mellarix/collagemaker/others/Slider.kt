/*
 * Pairs three links with banner images and gives the ViewPager an adapter that inflates one
 * ImageView per page, adds it to the container and removes it in destroyItem. Auto sliding runs on
 * a main-looper Handler whose runnable advances one page and then reposts itself, so a single post
 * keeps it going until its callbacks are removed. startAutoSliding first removes any pending run,
 * so calling it again does not stack loops. The enabled flag is checked only when sliding starts.
 */
package com.mellarix.collagemaker.others

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.mellarix.collagemaker.R
import com.mellarix.collagemaker.others.data.SliderItem
import com.mellarix.collagemaker.util.Utility

private const val SLIDE_INTERVAL_MS = 3000L

/**
 * Home's banner: one page per SliderItem, a tap opens its link. Between startAutoSliding and
 * stopAutoSliding, while enabled, it moves to the next page every SLIDE_INTERVAL_MS, wrapping
 * after the last.
 */
class Slider(private val pager: ViewPager) {

    private val items = listOf(
            SliderItem(pager.context.getString(R.string.company_website_url), R.drawable.home_slider_image_1),
            SliderItem(pager.context.getString(R.string.vimory_website_url), R.drawable.home_slider_image_2),
            SliderItem(pager.context.getString(R.string.rise_up_labs_website_url), R.drawable.home_slider_image_3))

    private var autoSlidingEnabled = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * On the last page the next index wraps: (2 + 1) % 3 = 0.
     */
    private val slideToNext = object : Runnable {
        override fun run() {
            pager.currentItem = (pager.currentItem + 1) % items.size
            handler.postDelayed(this, SLIDE_INTERVAL_MS)
        }
    }

    init {
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = items.size

            // The key for each page is the view itself, since instantiateItem returns the view.
            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val item = items[position]
                val view = LayoutInflater.from(container.context).inflate(R.layout.home_slider_item, container, false) as ImageView
                view.setImageResource(item.imageId)
                view.setOnClickListener { Utility.openUrl(it.context, item.link) }
                // The adapter adds the page to the container itself, and destroyItem removes it.
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
    }

    fun setAutoSlidingEnabled(enabled: Boolean) {
        // This does not start or stop a running loop; it only takes effect at the next
        // startAutoSliding.
        autoSlidingEnabled = enabled
    }

    fun startAutoSliding() {
        // Removing first keeps repeated calls from running two loops at once.
        stopAutoSliding()
        if (autoSlidingEnabled)
            handler.postDelayed(slideToNext, SLIDE_INTERVAL_MS)
    }

    fun stopAutoSliding() {
        handler.removeCallbacks(slideToNext)
    }
}
