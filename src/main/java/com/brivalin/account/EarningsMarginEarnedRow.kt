/*
 * A row in the earnings list that shows either a margin with its date or a heading. The activity
 * adds a marker row with margin -1.0 right after its first row. When such a marker is bound at
 * position 1, the amount is hidden and the label reads MARGIN EARNED:. Otherwise the row shows the
 * amount in rupees, coloured, beside the timestamp's date.
 */
package com.brivalin.account

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivalin.R
import com.google.firebase.Timestamp
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.DateFormat
import java.text.DecimalFormat

class EarningsMarginEarnedRow(val timestamp: Timestamp, val margin : Double) : Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.receipt_summary_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Both checks are needed: a -1.0 margin bound at any other position is shown as the amount
        // "+Rs-1".
        if(position == 1 && margin == -1.0) {
            viewHolder.itemView.findViewById<TextView>(R.id.value).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.label).text = "MARGIN EARNED:"
        } else {
            // The pattern has no decimals, so 1234567.6 is rounded and shown as "1,234,568".
            val formatter = DecimalFormat("#,###,###")

            // Visibility is restored because a recycled view may have been hidden while it showed
            // the heading.
            viewHolder.itemView.findViewById<TextView>(R.id.value).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.value).text = "+Rs" + formatter.format(margin)
            viewHolder.itemView.findViewById<TextView>(R.id.value).setTextColor(ContextCompat.getColor(viewHolder.itemView.context,R.color.whatsapp))

            // The date uses the default locale's date style and leaves out the time.
            val dateTimeFormatter = DateFormat.getDateInstance()
            val date = dateTimeFormatter.format(timestamp.toDate())
            viewHolder.itemView.findViewById<TextView>(R.id.label).text = date
        }
    }
}
