/*
 * Binds one payout to a payout_info_row view: the item view is tagged with the payout id, the
 * timestamp is formatted and upper-cased with Locale.ROOT, and the info text is shown as it is.
 */
package com.brivalin.account

import android.widget.TextView
import com.brivalin.R
import com.brivalin.models.PayoutData
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

class ProductSoldByRow(var payoutData: PayoutData): Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        viewHolder.itemView.tag = payoutData.id

        viewHolder.itemView.findViewById<TextView>(R.id.payout_time).text =
                SimpleDateFormat("d MMM, yyyy, hh:mm aa").format(payoutData.time_stamp).toUpperCase(
                        Locale.ROOT
                )

        viewHolder.itemView.findViewById<TextView>(R.id.payoutInfo).text = payoutData.info

        // Groups digits with commas and drops the fraction, so an amount of 1234567.4 shows as "Rs
        // 1,234,567".
        val formatter = DecimalFormat("#,###,###")
        viewHolder.itemView.findViewById<TextView>(R.id.payoutValue).text =
                "Rs "+formatter.format(payoutData.amount)

    }

    override fun getLayout(): Int {
        return R.layout.payout_info_row
    }

}
