/*
 * Binds one order summary row, showing a label, the total after "Rs", a white background and a
 * "Placed on:" line formatted from the order's timestamp.
 */
package com.brivalin.orders

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brivalin.R
import com.xwray.groupie.GroupieViewHolder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class OrderSummaryTotal(var totalLabel: String,var totalPrice: Int,var timeStamp:Date?):com.xwray.groupie.Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.total_summary_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.totalLabel).text = totalLabel
        // The total is joined as a raw Int with no digit grouping, so 12500 shows as "Rs 12500".
        viewHolder.itemView.findViewById<TextView>(R.id.value).text = "Rs " +totalPrice
        viewHolder.itemView.findViewById<ConstraintLayout>(R.id.totalParent).background = ContextCompat.getDrawable(viewHolder.itemView.context,R.color.white)

        viewHolder.itemView.findViewById<TextView>(R.id.order_timestamp).visibility= View.VISIBLE

        // The quoted text prints literally, d is unpadded while MM is padded, and hh gives a
        // 12-hour hour that a follows with the AM/PM marker.
        val df: DateFormat = SimpleDateFormat("'Placed on:'  d/MM/yyyy hh:mm a")
        val datetime: String = df.format(timeStamp)

        viewHolder.itemView.findViewById<TextView>(R.id.order_timestamp).text = datetime

    }

}
