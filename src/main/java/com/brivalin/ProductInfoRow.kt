/*
 * Groupie list item that shows the product_page_info_row layout; bind sets nothing on it.
 */
package com.brivalin

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class ProductInfoRow : Item<GroupieViewHolder>() {

    override fun getLayout(): Int {
        return R.layout.product_page_info_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

    }

}
