/*
 * Final row of the earnings list, holding no data and serving only as a set of links to three
 * account screens. Tapping the promo, bank or payout-history label starts PromoCodeActivity,
 * BankDetailsActivity or PaymentHistoryActivity, using the row view's context.
 */
package com.brivalin.account

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brivalin.R
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class EarningsLastRow() : Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.earnings_last_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Listeners are set on every bind, and each new one replaces whatever a recycled view
        // carried before.
        viewHolder.itemView.findViewById<TextView>(R.id.promoLabel).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                // The row view's context is the hosting activity's, so the new screen opens on top
                // of that activity.
                val intent = Intent(viewHolder.itemView.context, PromoCodeActivity::class.java)
                viewHolder.itemView.context.startActivity(intent)
            }
        })
        viewHolder.itemView.findViewById<TextView>(R.id.bankLabel).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(viewHolder.itemView.context, BankDetailsActivity::class.java)
                viewHolder.itemView.context.startActivity(intent)
            }
        })
        viewHolder.itemView.findViewById<TextView>(R.id.payoutHistoryLabel).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(viewHolder.itemView.context, PaymentHistoryActivity::class.java)
                viewHolder.itemView.context.startActivity(intent)
            }
        })
    }
}
