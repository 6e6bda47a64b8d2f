/*
 * Parcelable sender record made of a selection flag, a name, a phone and senderID. writeToParcel
 * and CREATOR must keep the same field order, because the parcel stores only values.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

class SenderInfo(@JvmField var isSelected: Boolean, var name: String, var phone: String, var senderID: String) : Parcelable {
    constructor() : this(false, "", "", "")

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A Parcel write here has no boolean form, so the flag is stored as 1 or 0. The reader
        // treats any nonzero value as true.
        parcel.writeInt(if (this.isSelected) 1 else 0)
        parcel.writeString(this.name)
        parcel.writeString(this.phone)
        parcel.writeString(this.senderID)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SenderInfo> = object : Parcelable.Creator<SenderInfo> {
            // Reads the flag first and then the three strings, mirroring the write order. A null
            // string would throw at !!.
            override fun createFromParcel(parcel: Parcel) = SenderInfo(parcel.readInt() != 0, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<SenderInfo?>(size)
        }
    }
}
