package com.brivalin.account

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivalin.CatalogVideoActivity
import com.brivalin.R
import com.brivalin.ui.home.HomeFragment
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * showHeading defaults to false, so the heading shows only when a caller asks for it.
 */
class VideoHelpRow(val videoID: String, val videoThumb: String, val videoTitle: String, val showHeading: Boolean = false): Item<GroupieViewHolder>() {

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        // This is what makes the row
        val image = viewHolder.itemView.findViewById<ImageView>(R.id.thumbnailHelp)

        // Set the image
        val thumb = Picasso.get()
        // Picasso rejects an empty path, so an empty thumbnail clears what a recycled view showed.
        if(videoThumb.isNotEmpty()) {
            thumb.load(videoThumb).fit().centerCrop().into(image)
        } else {
            thumb.cancelRequest(image)
            image.setImageDrawable(null)
        }

        viewHolder.itemView.findViewById<TextView>(R.id.videoTitle).text = videoTitle

        // Handle click
        if(videoID.isNotEmpty()){
            // The thumbnail is clickable only when there is a video ID to open.
            viewHolder.itemView.findViewById<ImageView>(R.id.thumbnailHelp).setOnClickListener {
                val intent = Intent(viewHolder.itemView.context, CatalogVideoActivity::class.java)
                // The video ID is sent under the HomeFragment.MENU_ITEM key.
                intent.putExtra(HomeFragment.MENU_ITEM, videoID)
                viewHolder.itemView.context.startActivity(intent)
            }
        } else {
            // A recycled view keeps the listener of the row it showed before.
            viewHolder.itemView.findViewById<ImageView>(R.id.thumbnailHelp).setOnClickListener(null)
        }

        // Set on every bind, so a recycled view that showed a heading hides it.
        if(showHeading){
            viewHolder.itemView.findViewById<TextView>(R.id.productsHeading).visibility = View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.productsHeading).visibility = View.GONE
        }

    }

    override fun getLayout(): Int {
        return R.layout.video_help_row
    }


}
