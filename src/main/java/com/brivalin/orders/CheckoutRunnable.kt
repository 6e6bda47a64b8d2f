/*
 * Builds the checkout screen once its data is ready. It reveals the confirm button and hides the
 * loading spinner, then fills the activity's shared adapter in display order: cart items, address,
 * margin, the cost summary and the total. Only after that does it attach the adapter to the list.
 * Every figure is read from the activity, and the runnable passes itself to the row listeners so
 * they can reach that activity. Because it touches views, it must run on the UI thread.
 */
package com.brivalin.orders

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.brivalin.models.ReceiptSummary

internal class CheckoutRunnable(internal val activity: CheckoutActivity) : Runnable {
    override fun run() {
        // show confirm button
        val animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom)
        activity.findViewById<ConstraintLayout>(R.id.confirmBtn).also {
            it.visibility = View.VISIBLE
        }

        activity.findViewById<ConstraintLayout>(R.id.confirmBtn).startAnimation(animation)

        activity.findViewById<ProgressBar>(R.id.checkout_loading).also {
            it.visibility = View.GONE
        }

        // add items to adapter
        for ((_, v) in activity.checkoutItem.cartData.items) {
            activity.adapter.add(CheckoutActivity.AddedItem(v))
        }

        // add customer address row view
        val addressRow = CheckoutActivity.Addr(activity.checkoutItem.userAddress)

        addressRow.setAddressClickListener(ChangeAddressListener(this))

        activity.adapter.add(addressRow)
        activity.adapter.add(CheckoutActivity.ZigZag())

        // add margin row getter
        val addMarginRow = CheckoutActivity.AddMarginRow(activity.checkoutItem)
        addMarginRow.setAddMarginClickListener(AddMarginListener(this))
        activity.adapter.add(addMarginRow)

        activity.adapter.add(CheckoutActivity.ZigZag(rotate = true))
        activity.adapter.add(CheckoutActivity.ZigZag())

        // summary rows
        for ((title, value) in listOf(
            Pair("Subtotal", activity.subTotal),
            Pair("Discount", activity.handleDiscount(activity.discount, activity.subTotal)),
            Pair("Delivery", activity.deliveryFee),
            Pair(
                "Order Total",
                (activity.subTotal - activity.handleDiscount(
                    activity.discount,
                    activity.subTotal
                ) + activity.deliveryFee)
            ),
            Pair("Your Margin", activity.checkoutItem.margin.toInt())
        )) {
            // Order Total is subTotal minus the handleDiscount result plus deliveryFee; for
            // example 1000 - 100 + 50 = 950.
            val summary = CheckoutActivity.Summary(ReceiptSummary(title, value))
            activity.adapter.add(summary)
        }

        // summary total
        activity.adapter.add(CheckoutActivity.SummaryTotal("Total to Collect:", 0))

        activity.findViewById<RecyclerView>(R.id.recyclerViewCheckout).also {
            it.adapter = activity.adapter
        }

        activity.addSenderRowToAdapter()
    }

}
