/*
 * Answers an address-row tap by starting DeliveryAddressActivity for a result, which the checkout
 * activity receives tagged with its addressRequestCode.
 */
package com.brivalin.orders

import android.content.Intent
import com.brivalin.models.UserAddress

class ChangeAddressListener internal constructor(private val callback: CheckoutRunnable) : CheckoutActivity.Addr.AddressInterface {
    override fun handleAddAddress(userAddressData: UserAddress) {
        val intent = Intent(callback.activity, DeliveryAddressActivity::class.java)
        callback.activity.startActivityForResult(intent, callback.activity.addressRequestCode)
    }
}
