/*
 * Describes one cart line and moves it through a Parcel. The nested product is written partway
 * through the field run, so createFromParcel must call ProductData.createFromParcel at that same
 * point for the later fields to line up.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

class CartItemData (var quantity: Double = 0.0,
                    var size: String = "",
                    var product_id: String = "",
                    var productData: ProductData = ProductData(),
                    var rating: Double = 0.0,
                    var receipt_id: String = "",
                    var item_id: String = "") : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  /**
   * CartData calls this directly on its own parcel for each map entry, so items are written inline
   * rather than as separate parcelables.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeDouble(quantity)
    parcel.writeString(size)
    parcel.writeString(product_id)
    productData.writeToParcel(parcel, 0)
    parcel.writeDouble(rating)
    parcel.writeString(receipt_id)
    parcel.writeString(item_id)
  }

  companion object CREATOR : Parcelable.Creator<CartItemData> {
    override fun createFromParcel(parcel: Parcel): CartItemData {
      return CartItemData(
              parcel.readDouble(),
              parcel.readString()!!,
              parcel.readString()!!,
              ProductData.createFromParcel(parcel),
              parcel.readDouble(),
              parcel.readString()!!,
              parcel.readString()!!
      )
    }

    override fun newArray(size: Int): Array<CartItemData?> {
      return arrayOfNulls(size)
    }
  }
}
