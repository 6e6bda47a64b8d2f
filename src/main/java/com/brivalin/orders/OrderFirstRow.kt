/*
 * Renders the header row of one order in a Groupie list. It shows and copies the receipt id, opens
 * TrackActivity for the order, and sets up the cancel button from orderData.status. The row does
 * not cancel anything itself: for a pending order the tap goes to whatever orderFirstRowInterface
 * was registered through orderFirstRowClickListener, and for other statuses it only explains in a
 * dialog. Both status branches of bind set the same visibilities, colours and tints, so a recycled
 * view never keeps the red cancelled styling of an earlier order.
 */
package com.brivalin.orders

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.brivalin.R
import com.brivalin.models.OrderData
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class OrderFirstRow (var orderData: OrderData) : Item<GroupieViewHolder>() {

    /**
     * Stays null until orderFirstRowClickListener is called, and while it is null a tap on cancel
     * for a pending order does nothing.
     */
    private var listener: orderFirstRowInterface? = null

    /**
     * Call this before the user can tap cancel. Each call replaces the earlier callback.
     */
    fun orderFirstRowClickListener(callback: orderFirstRowInterface){
        this.listener = callback
    }

    override fun getLayout(): Int {
        return R.layout.order_first_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        viewHolder.itemView.findViewById<TextView>(R.id.orderID).text = "Order ID:  ${orderData.receipt_id}"
        viewHolder.itemView.findViewById<TextView>(R.id.cancelled_order_status).visibility = View.GONE

        // The comparison is exact and case-sensitive, so a status such as "Pending" falls through
        // to the dialog branch.
        if(orderData.status == "pending") {
            viewHolder.itemView.findViewById<Button>(R.id.cancel_order).setOnClickListener {
                this.listener?.handleCancelOrder(orderData)
            }
        }
        else{
            // Every non-pending status still gets a handler here. For "cancelled" and the five
            // shipping statuses the button is hidden further down, so this dialog can only appear
            // for some other status string.
            viewHolder.itemView.findViewById<Button>(R.id.cancel_order).setOnClickListener {
                AlertDialog.Builder(viewHolder.itemView.context)
                    .setTitle("Can't Cancel Order")
                    .setMessage("Sorry, this order can no longer be cancelled. The supplier has already accepted/dispatched your order.\nPlease contact Brightmart Support to cancel the order now.\n")
                    .setIcon(ContextCompat.getDrawable(viewHolder.itemView.context, R.drawable.ic_warning_black_24dp))
                    .setCancelable(true)
                    .setPositiveButton("okay"){ dialogInterface, _ ->
                    }
                    .show()
            }
        }

        // A cancelled order gets a red container with white text and a white copy icon, and its
        // status label is shown in place of the cancel button.
        if(orderData.status == "cancelled"){
            viewHolder.itemView.findViewById<Button>(R.id.cancel_order).visibility = View.GONE

            viewHolder.itemView.findViewById<TextView>(R.id.cancelled_order_status).visibility = View.VISIBLE

            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.order_id_container).background = ContextCompat.getDrawable(viewHolder.itemView.context, R.color.customRed)

            viewHolder.itemView.findViewById<TextView>(R.id.orderID).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.white))

            viewHolder.itemView.findViewById<TextView>(R.id.copy_order_id).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.white))

            // compoundDrawables is ordered left, top, right, bottom, so index 0 tints the left
            // icon. SRC_IN keeps the icon's shape and replaces its colour with the text colour.
            viewHolder.itemView.findViewById<TextView>(R.id.copy_order_id).compoundDrawables[0].colorFilter =
                PorterDuffColorFilter(ContextCompat.getColor(viewHolder.itemView.context, R.color.white), PorterDuff.Mode.SRC_IN)
        }
        else{
            // Orders in these statuses hide the button. Any other status, pending or not, keeps it
            // visible.
            if(orderData.status == "delivered" || orderData.status == "returned" || orderData.status == "received" || orderData.status == "in transit" || orderData.status == "out for delivery"){
                viewHolder.itemView.findViewById<Button>(R.id.cancel_order).visibility = View.GONE
            }
            else{
                viewHolder.itemView.findViewById<Button>(R.id.cancel_order).visibility = View.VISIBLE
            }

            viewHolder.itemView.findViewById<TextView>(R.id.cancelled_order_status).visibility = View.GONE

            // Puts back the default styling that the cancelled branch changes, because the view
            // may be reused from a cancelled row.
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.order_id_container).background = ContextCompat.getDrawable(viewHolder.itemView.context, R.color.white)

            viewHolder.itemView.findViewById<TextView>(R.id.orderID).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.black_666))

            viewHolder.itemView.findViewById<TextView>(R.id.copy_order_id).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorAccent))

            viewHolder.itemView.findViewById<TextView>(R.id.copy_order_id).compoundDrawables[0].colorFilter =
                PorterDuffColorFilter(ContextCompat.getColor(viewHolder.itemView.context, R.color.colorAccent), PorterDuff.Mode.SRC_IN)
        }

        viewHolder.itemView.findViewById<Button>(R.id.track_order).setOnClickListener {
            val intent = Intent(viewHolder.itemView.context, TrackActivity::class.java)
            // The whole OrderData is passed under OrderDetailsActivity.ORDER_DETAIL, so
            // TrackActivity has to read it back with the same key.
            intent.putExtra(OrderDetailsActivity.ORDER_DETAIL, orderData)
            viewHolder.itemView.context.startActivity(intent)
        }

        viewHolder.itemView.findViewById<TextView>(R.id.copy_order_id).setOnClickListener {
            // Fades the copy label to half opacity over 200 ms as tap feedback.
            viewHolder.itemView.findViewById<TextView>(R.id.copy_order_id).animate().alpha(0.5F).setDuration(200)
            val clipboard = ContextCompat.getSystemService(viewHolder.itemView.context, ClipboardManager::class.java)
            // "label" is only the clip's description. The pasted text is receipt_id.
            val clip = ClipData.newPlainText("label", orderData.receipt_id)
            clipboard!!.setPrimaryClip(clip)

            Toast.makeText(viewHolder.itemView.context, "Copied to clipboard", Toast.LENGTH_SHORT).show()

            // fade the copy button back in shortly after the tap
            Handler().postDelayed({ viewHolder.itemView.findViewById<TextView>(R.id.copy_order_id).animate().alpha(1F).setDuration(200) }, 250)

        }
    }

    /**
     * The row passes its own OrderData through this callback, so the receiver knows which order to
     * cancel.
     */
    interface orderFirstRowInterface {
        fun handleCancelOrder(orderData: OrderData)
    }

}
