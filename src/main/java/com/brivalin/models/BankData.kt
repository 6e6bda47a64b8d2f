/*
 * Stores four bank-detail strings and sends them through an Android Parcel. writeToParcel and
 * createFromParcel must handle the fields in the same order, because a Parcel is read back by
 * position.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

class BankData(
        var bank_name: String = "",
        var account_name: String = "",
        var account: String = "",
        var confirm_account: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bank_name)
        parcel.writeString(account_name)
        parcel.writeString(account)
        parcel.writeString(confirm_account)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BankData> {
        /**
         * Each !! throws if the parcel returns null at that slot, so the input has to be a parcel
         * written by writeToParcel above.
         */
        override fun createFromParcel(parcel: Parcel): BankData {
            return BankData(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<BankData?> {
            return arrayOfNulls(size)
        }
    }
}
