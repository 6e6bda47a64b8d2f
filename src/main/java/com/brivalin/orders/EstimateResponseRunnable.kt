/*
 * Refreshes three checkout summary rows from the fee that EstimateCallback has already stored on
 * the activity. Each row is found by its offset from the end of the adapter, and that position is
 * notified. Last, the activity is asked to recompute the amount to collect.
 */
package com.brivalin.orders

import com.brivalin.models.ReceiptSummary

/**
 * Runs on the UI thread after a rate arrives and rewrites the Delivery, Discount and Order Total
 * summary rows in place.
 */
class EstimateResponseRunnable(private val callback: EstimateCallback) :
    Runnable {
    override fun run() {
        callback.activity.loadingDialog.hideLoadingDialog()

        // update delivery fee
        callback.activity.adapter.getGroupAtAdapterPosition(callback.activity.adapter.groupCount - 5).also {
            (it as CheckoutActivity.Summary).receiptItem =
                ReceiptSummary(
                    "Delivery",
                    callback.activity.deliveryFee
                )
            callback.activity.adapter.notifyItemChanged(callback.activity.adapter.groupCount - 5)
        }

        // update discount
        callback.activity.adapter.getGroupAtAdapterPosition(callback.activity.adapter.groupCount - 6).also {
            (it as CheckoutActivity.Summary).receiptItem =
                ReceiptSummary(
                    "Discount",
                    callback.activity.handleDiscount(
                        callback.activity.discount,
                        callback.activity.subTotal
                    )
                )
            callback.activity.adapter.notifyItemChanged(callback.activity.adapter.groupCount - 6)
        }

        // update order total
        callback.activity.adapter.getGroupAtAdapterPosition(callback.activity.adapter.groupCount - 4).also {
            (it as CheckoutActivity.Summary).receiptItem.value =
                (callback.activity.subTotal - callback.activity.handleDiscount(
                    callback.activity.discount,
                    callback.activity.subTotal
                ) + callback.activity.deliveryFee)

            callback.activity.adapter.notifyItemChanged(callback.activity.adapter.groupCount - 4)
        }

        // update order total to collect
        callback.activity.updateTotal()
    }
}
