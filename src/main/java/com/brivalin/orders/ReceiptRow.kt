/*
 * Binds one order into a receipt card in a Groupie list and opens the order's details screen when
 * the card is tapped. bind fills the card from receiptData: the receipt body, customer and
 * address, up to two item thumbnails loaded with Picasso, the formatted total, and a coloured
 * status label. Groupie reuses view holders, so each branch below sets both the shown and the
 * hidden state rather than relying on layout defaults. getLayout names the layout whose views bind
 * writes into.
 */
package com.brivalin.orders

import android.content.Intent
import android.content.res.ColorStateList
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.brivalin.R
import com.brivalin.models.OrderData
import com.brivalin.ui.home.HomeFragment
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import kotlinx.android.synthetic.main.receipt_row.view.*

import java.text.DecimalFormat
import java.text.SimpleDateFormat

/**
 * receiptData is mutable and is read only inside bind, so assigning a new order takes effect on
 * the next bind.
 */
class ReceiptRow(var receiptData: OrderData) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        var time: String? = null
        // Either id being non-empty is enough to show the receipt body. Only when both are empty
        // is it hidden, and INVISIBLE keeps the card's height while the time shows a placeholder.
        if (receiptData.receipt_id.isNotEmpty() || receiptData.reseller_id.isNotEmpty()) {
            viewHolder.itemView.receipt_inner_container.visibility = View.VISIBLE
            viewHolder.itemView.zig_zag_image.visibility = View.VISIBLE
            viewHolder.itemView.zig_zag_image_bottom.visibility = View.VISIBLE
            // Formats with the default locale and time zone, and the upper-casing also affects the
            // am/pm marker and month text.
            time = SimpleDateFormat("d MMM, yyyy, hh:mm aa").format(receiptData.time_stamp)
            viewHolder.itemView.receipt_time.text = time.uppercase()
        } else {
            viewHolder.itemView.receipt_inner_container.visibility = View.INVISIBLE
            viewHolder.itemView.zig_zag_image.visibility = View.INVISIBLE
            viewHolder.itemView.zig_zag_image_bottom.visibility = View.INVISIBLE
            viewHolder.itemView.receipt_time.text = "fetching..."
        }
        // Set in both cases, so an empty id shows just "#".
        viewHolder.itemView.receipt_id.text = "#" + receiptData.receipt_id

        viewHolder.itemView.order_cus_name.text = receiptData.address.name
        viewHolder.itemView.order_cus_phone.text = receiptData.address.phone
        // Parts are joined without skipping blanks, so an empty secondary line leaves ", , " in
        // the text.
        val address = receiptData.address.primary + ", " + receiptData.address.secondary + ", " + receiptData.address.city + ", " + receiptData.address.province
        viewHolder.itemView.order_cus_address.text = address

        // The badge counts the items not shown in the first thumbnail: 4 items give "+3".
        if (receiptData.items.size > 1) {
            viewHolder.itemView.itemImage02.visibility = View.VISIBLE
            viewHolder.itemView.orderQty.visibility = View.VISIBLE
            viewHolder.itemView.orderQty.text = "+" + (receiptData.items.size - 1)
        } else {
            viewHolder.itemView.itemImage02.visibility = View.INVISIBLE
            viewHolder.itemView.orderQty.visibility = View.INVISIBLE
        }
        // Takes the first two entries in the map's iteration order and stops after the second.
        // With no items, itemImage is not loaded and keeps whatever a previous bind put there.
        var count = 0
        for (item in receiptData.items) {
            val itemInfo = item.value
            val imgUrl = itemInfo.thumb
            count++
            if (count == 1) {
                Picasso.get().load(imgUrl).into(viewHolder.itemView.itemImage)
            } else if (count == 2) {
                Picasso.get().load(imgUrl).into(viewHolder.itemView.itemImage02)
                break
            }
        }
        // Groups digits by threes and drops fractions, so a total of 1250000 shows as "Rs
        // 1,250,000/-".
        var formatter = DecimalFormat("#,###,###")
        val total = formatter.format(receiptData.total)

        viewHolder.itemView.orderTotal.text = "Rs $total/-"
        // The button and the whole row both start OrderDetailsActivity with the same order under
        // HomeFragment.MENU_ITEM.
        viewHolder.itemView.viewOrder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val intent = Intent(viewHolder.itemView.context, OrderDetailsActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM, receiptData)
                viewHolder.itemView.context.startActivity(intent)
            }
        })
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(viewHolder.itemView.context, OrderDetailsActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM, receiptData)
                viewHolder.itemView.context.startActivity(intent)
            }
        })

        // Text and colour are reset first because the pending and booked branch sets no text
        // colour and relies on this grey.
        viewHolder.itemView.order_status_text.text = ""
        viewHolder.itemView.order_status_text.setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.lightGrey))
        // Pending and booked are grey, delivered is green, and cancelled and returned are red. Any
        // other status, including an unknown one, is gold "in transit" unless it is exactly "out
        // for delivery".
        if (receiptData.status == "pending" || receiptData.status == "booked") {
            ViewCompat.setBackgroundTintList(
                viewHolder.itemView.order_status_img, ColorStateList.valueOf(
                    ContextCompat.getColor(viewHolder.itemView.context, R.color.lightGrey)
                )
            )
            viewHolder.itemView.order_status_text.text = "pending"
            if (receiptData.status == "booked") {
                viewHolder.itemView.order_status_text.text = "booked"
            }
        } else if (receiptData.status == "delivered") {
            ViewCompat.setBackgroundTintList(
                viewHolder.itemView.order_status_img, ColorStateList.valueOf(
                    ContextCompat.getColor(viewHolder.itemView.context, R.color.custom_green)
                )
            )
            viewHolder.itemView.order_status_text.setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.custom_green))
            viewHolder.itemView.order_status_text.text = "delivered"
        } else if (receiptData.status == "cancelled" || receiptData.status == "returned") {
            ViewCompat.setBackgroundTintList(
                viewHolder.itemView.order_status_img, ColorStateList.valueOf(
                    ContextCompat.getColor(viewHolder.itemView.context, R.color.customRed)
                )
            )
            viewHolder.itemView.order_status_text.setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.customRed))
            viewHolder.itemView.order_status_text.text = "cancelled"
            if (receiptData.status == "returned") {
                viewHolder.itemView.order_status_text.text = "returned"
            }
        } else {
            ViewCompat.setBackgroundTintList(
                viewHolder.itemView.order_status_img, ColorStateList.valueOf(
                    ContextCompat.getColor(viewHolder.itemView.context, R.color.golden)
                )
            )
            viewHolder.itemView.order_status_text.setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.golden))
            viewHolder.itemView.order_status_text.text = "in transit"
            if (receiptData.status == "out for delivery") {
                viewHolder.itemView.order_status_text.text = "out for delivery"
            }
        }

        //Payment
        if (receiptData.reseller_payout) {
            // Runs after the status block and clears its label, so a paid-out order shows only the
            // payment icon while the status tint stays.
            viewHolder.itemView.payment_status_img.visibility = View.VISIBLE
            viewHolder.itemView.order_status_text.text = ""
        } else {
            // GONE rather than INVISIBLE, so the icon takes no space on unpaid rows.
            viewHolder.itemView.payment_status_img.visibility = View.GONE
        }
    }

    /**
     * Groupie inflates this layout and reuses rows that share it.
     */
    override fun getLayout(): Int {
        return R.layout.receipt_row
    }
}
