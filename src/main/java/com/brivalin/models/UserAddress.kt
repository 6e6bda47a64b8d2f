/*
 * Holds one address record that Firestore can map and that Android components can pass to each
 * other as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fields in the
 * same order and with the same types.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

data class UserAddress(
    var address_id: String,
    var name: String,
    var phone: String,
    var primary: String,
    var secondary: String,
    var city: String,
    var city_code: String,
    var province: String,

    @ServerTimestamp
    var t: Date,
    var time_stamp_epoch: Double
)
    : Parcelable{

    /**
     * Gives Firestore's object mapping a no-argument constructor, with every string empty, t set
     * to now and the epoch value 0.0.
     */
    constructor() : this("", "", "", "", "", "", "", "", Date(), 0.0)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address_id)
        parcel.writeString(name)
        parcel.writeString(phone)
        parcel.writeString(primary)
        parcel.writeString(secondary)
        parcel.writeString(city)
        parcel.writeString(city_code)
        parcel.writeString(province)
        // The Date is written with Java serialization, so it is read back with readSerializable
        // and a cast.
        parcel.writeSerializable(t)
        parcel.writeDouble(time_stamp_epoch)
    }

    companion object CREATOR : Parcelable.Creator<UserAddress> {
        override fun createFromParcel(parcel: Parcel): UserAddress {
            // Reads the fields in the order writeToParcel wrote them.
            return UserAddress(parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as Date,
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<UserAddress?> {
            return arrayOfNulls(size)
        }
    }
}
