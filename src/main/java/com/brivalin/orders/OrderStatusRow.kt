package com.brivalin.orders

import android.view.View
import android.widget.LinearLayout

import com.brivalin.R
import com.brivalin.ui.home.margin
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * The appearance depends only on the adapter position, since this row holds no data.
 */
class OrderStatusRow : Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.order_status_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Only the first row gets the extra 48f top margin; a recycled view loses it.
        if(position == 0){
            viewHolder.itemView.findViewById<LinearLayout>(R.id.status_container).margin(top = 48f)
        } else {
            viewHolder.itemView.findViewById<LinearLayout>(R.id.status_container).margin(top = 0f)
        }
        // Only the row at position 1 shows hide_status_line; a recycled view hides it again.
        if(position == 1){
            viewHolder.itemView.findViewById<View>(R.id.hide_status_line).visibility = View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<View>(R.id.hide_status_line).visibility = View.INVISIBLE
        }
    }
}
