/*
 * Holds a user's sign-up details as mutable fields: new-user flag, verification ID, phone number,
 * names, profile picture and a re-auth phone number. Being Parcelable lets it travel inside an
 * Android Parcel. writeToParcel and createFromParcel must handle the seven fields in the same
 * order.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

data class NewUser(
    var isNewUser: Boolean,
    var verificationID: String,
    var phoneNumber: String,
    var firstName: String,
    var lastName: String,
    var profilePicture: String,
    var reAuthPhoneNumberFromSettings: String): Parcelable {

    /**
     * Empty default with false for the flag and an empty string for every text field.
     */
    constructor(): this(
        isNewUser = false,
        verificationID = "",
        phoneNumber = "",
        firstName = "",
        lastName = "",
        profilePicture = "",
        reAuthPhoneNumberFromSettings = ""
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean is written as 1 or 0, and every field follows in declaration order, which
        // createFromParcel depends on.
        parcel.writeInt(if (isNewUser) 1 else 0)
        parcel.writeString(verificationID)
        parcel.writeString(phoneNumber)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(profilePicture)
        parcel.writeString(reAuthPhoneNumberFromSettings)
    }

    companion object CREATOR : Parcelable.Creator<NewUser> {
        override fun createFromParcel(parcel: Parcel): NewUser {
            // Reads the fields back in the order writeToParcel wrote them, treating any nonzero
            // int as true. Each !! throws if a string comes back null.
            return NewUser(
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<NewUser?> {
            return arrayOfNulls(size)
        }
    }

}
