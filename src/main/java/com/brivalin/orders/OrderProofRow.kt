/*
 * Shows a single proof image in a list row, loaded from a URL by Picasso. Tapping the image opens
 * ViewImageActivity and passes it the same URL under HomeFragment.MENU_ITEM.
 */
package com.brivalin.orders

import android.content.Intent
import android.widget.ImageView

import com.brivalin.R
import com.brivalin.ViewImageActivity
import com.brivalin.ui.home.HomeFragment
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class OrderProofRow (var proofURL: String) : Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.order_proof_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // With an empty URL, nothing is loaded and a recycled view drops the image and click
        // handler of the proof it showed before.
        if(proofURL.isNotEmpty()){
            // fit() waits until the ImageView has been measured and then scales the image down to
            // its size. centerInside() keeps the aspect ratio, so the whole image stays visible.
            Picasso.get().load(proofURL).fit().centerInside().into(viewHolder.itemView.findViewById<ImageView>(R.id.proof_img))
            viewHolder.itemView.findViewById<ImageView>(R.id.proof_img).setOnClickListener{
                val intent = Intent(viewHolder.itemView.context, ViewImageActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM, proofURL)
                viewHolder.itemView.context.startActivity(intent)
            }
        } else {
            // Stops any load still running from an earlier bind, so that image cannot arrive after
            // the view has been cleared.
            Picasso.get().cancelRequest(viewHolder.itemView.findViewById<ImageView>(R.id.proof_img))
            viewHolder.itemView.findViewById<ImageView>(R.id.proof_img).setImageDrawable(null)
            viewHolder.itemView.findViewById<ImageView>(R.id.proof_img).setOnClickListener(null)
        }
    }
}
