/*
 * Parcelable checkout summary carrying totals with address, cart and sender details between
 * Android components.
 */
package com.brivalin.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CheckoutItem(var sub_total: Double, var discount: Double, var delivery_fee: Double,
                        var margin: Double, var userAddress: UserAddress,
                        var cartData: CartData,
                        var senderInfo: SenderInfo): Parcelable {
    /**
     * Default instance zeroes every amount but starts margin at -1.0.
     */
    constructor() : this(0.0, 0.0, 0.0, -1.0,
        UserAddress(),  CartData(), SenderInfo())
}
