/*
 * Carries shipping inputs, two doubles followed by two strings, through an Android Parcel. As a
 * data class it also gets value equality and copy. Reading must follow the same
 * doubles-then-strings order as writing.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

data class CalculateShippingData(
        var price_max: Double = -1.0,
        var delivery_fee: Double = -1.0,
        var supplier_city: String = "",
        var avg_weight: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(price_max)
        parcel.writeDouble(delivery_fee)
        parcel.writeString(supplier_city)
        parcel.writeString(avg_weight)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CalculateShippingData> {
        override fun createFromParcel(parcel: Parcel): CalculateShippingData {
            return CalculateShippingData(
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<CalculateShippingData?> {
            return arrayOfNulls(size)
        }
    }
}
