/*
 * Groups one supplier's cart: an item count, supplier name, id and city, a dispatch value, and the
 * items keyed by string. writeToParcel flattens the map into a size followed by key/item pairs.
 * createFromParcel reads that count and then rebuilds that many pairs, so the two sides must stay
 * in step.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

class CartData (var item_count: Double = 0.0,
                var supplier: String = "",
                var supplier_id: String = "",
                var supplier_city: String = "",
                var dispatch: Double = 1.0,
                var items: HashMap<String, CartItemData> = HashMap<String, CartItemData>()): Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    with(parcel) {
      writeDouble(item_count)
      writeString(supplier)
      writeString(supplier_id)
      writeString(supplier_city)
      writeDouble(dispatch)
      // The size is written first so the reader knows how many pairs follow; an empty map writes
      // only 0.
      writeInt(items.size)
      for ((key, value) in items.entries) {
        writeString(key)
        value.writeToParcel(parcel, 0)
      }
    }
  }

  companion object CREATOR : Parcelable.Creator<CartData> {
    override fun createFromParcel(parcel: Parcel): CartData {
      return with(parcel) {
        CartData(readDouble(),
                readString()!!,
                readString()!!,
                readString()!!,
                readDouble(),
                HashMap<String, CartItemData>().let { map ->
                  repeat(readInt()) {
                    map[readString()!!] = CartItemData.createFromParcel(this)
                  }
                  map
                })
      }
    }

    override fun newArray(size: Int): Array<CartData?> {
      return arrayOfNulls(size)
    }
  }
}
