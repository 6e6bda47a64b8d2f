/*
 * Shows the supplier's name and, when moreFromSupplier is true, a link that opens
 * MoreFromSupplierActivity with supplierID under the HomeFragment.MENU_ITEM extra.
 */
package com.brivalin

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import com.brivalin.ui.home.HomeFragment
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.product_sold_by_row.view.*

class ProductSoldByRow(
    var supplierName: String = "",
    var supplierID: String = "",
    var moreFromSupplier: Boolean = false,
) : Item<GroupieViewHolder>() {

    override fun getLayout(): Int {
        return R.layout.product_sold_by_row
    }

    @SuppressLint("SetTextI18n")
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        viewHolder.itemView.tag = -1

        viewHolder.itemView.soldBy.text = supplierName

        // Visibility is set in both branches so a reused view does not keep the link from an
        // earlier item.
        if (moreFromSupplier) {
            viewHolder.itemView.moreFromSupplier.visibility = View.VISIBLE

            // The activity is started from the row view's own context when the link is tapped.
            viewHolder.itemView.moreFromSupplier.setOnClickListener {
                val intent = Intent(viewHolder.itemView.context, MoreFromSupplierActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM, supplierID)
                viewHolder.itemView.context.startActivity(intent)
            }

        } else viewHolder.itemView.moreFromSupplier.visibility = View.GONE

    }
}
