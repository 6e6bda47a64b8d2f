/*
 * Records one payout as an id, a timestamp, a text note and an amount, and carries it across
 * Android components as a Parcelable. As a data class it also gets equals, hashCode, copy and
 * toString built from the four constructor properties.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

data class PayoutData (var id: String,
                       @ServerTimestamp @Exclude var time_stamp : Date,
                       var info :String,
                       var amount : Double) : Parcelable {

        /**
         * Fills empty or zero defaults with the current time so that mappers such as Firestore can
         * build an instance before setting fields.
         */
        constructor() : this("", Date(), "", 0.0)

        companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<PayoutData> = object : Parcelable.Creator<PayoutData> {
                        override fun createFromParcel(parcel: Parcel): PayoutData {
                                val id = parcel.readString()!!
                                val time_stamp = parcel.readSerializable() as Date
                                val info = parcel.readString()!!
                                val amount = parcel.readDouble()
                                return PayoutData(id, time_stamp, info, amount)
                        }

                        override fun newArray(size: Int): Array<PayoutData?> {
                                return arrayOfNulls(size)
                        }
                }
        }

        override fun describeContents(): Int {
                return 0
        }

        /**
         * The order id, time_stamp, info, amount must stay the same as in createFromParcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(id)
                parcel.writeSerializable(time_stamp)
                parcel.writeString(info)
                parcel.writeDouble(amount)
        }

}
