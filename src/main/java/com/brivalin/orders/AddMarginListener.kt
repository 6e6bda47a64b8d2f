/*
 * Opens the margin editor for a checkout item: the item rides in the intent under
 * HomeFragment.MENU_ITEM, and the result comes back to the checkout activity tagged with its
 * marginRequestCode.
 */
package com.brivalin.orders

import android.content.Intent
import com.brivalin.models.CheckoutItem
import com.brivalin.ui.home.HomeFragment

class AddMarginListener internal constructor(private val callback: CheckoutRunnable) : CheckoutActivity.AddMarginRow.marginInterface {
    override fun handleAddMargin(checkoutItem: CheckoutItem) {
        val intent = Intent(callback.activity, AddMarginActivity::class.java)
        intent.putExtra(HomeFragment.MENU_ITEM, checkoutItem)
        callback.activity.startActivityForResult(intent, callback.activity.marginRequestCode)
    }
}
