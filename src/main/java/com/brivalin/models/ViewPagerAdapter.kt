/*
 * Feeds a ViewPager one page per URL in images. Each ImageView is made only when the pager asks
 * for that position and is removed when the pager drops it. The ImageView is itself the page key
 * that isViewFromObject compares.
 */
package com.brivalin.models

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Picasso

/**
 * One page per image URL of a product (ProductFirstRow), each an ImageView that Picasso loads.
 */
class ViewPagerAdapter(val context: Context, val images: Array<String>) : PagerAdapter() {

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // An empty URL leaves the page blank instead of going to Picasso.
        if (images[position].isNotEmpty()) {
            Picasso.get().load(images[position]).into(imageView)
        }
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
