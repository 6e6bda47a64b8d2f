/*
 * Shows a single pending amount in a list row, formatted as a whole number with grouping
 * separators.
 */
package com.brivalin.account

import android.widget.TextView

import com.brivalin.R
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import java.text.DecimalFormat

class TotalPendingRow(val pending: Double): Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.total_pending_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // No fraction digits are kept and DecimalFormat rounds half-even by default, so 1234567.6
        // shows as "1,234,568" and 2.5 as "2".
        val formatter = DecimalFormat("#,###,###")
        viewHolder.itemView.findViewById<TextView>(R.id.bill).text = formatter.format(pending)
    }

}
