/*
 * Parcelable bundle of file Uris plus a description string. The list is written as a count
 * followed by one parcelable Uri per entry, then the description. CREATOR reads back the same
 * count, that many Uris and then the description, so the two sides must stay in step.
 */
package com.brivalin.models

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals and hashCode compare the files list and description by content.
 */
data class ShareData(var files: ArrayList<Uri>, var description: String) : Parcelable {
    constructor() : this(ArrayList<Uri>(), "")

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count goes first so the reader knows how many Uri entries to read before the
        // description.
        parcel.writeInt(this.files.size)
        for (uri in this.files) {
            // writeParcelable records each Uri's class name along with its data, which is why the
            // reader has to supply a class loader.
            parcel.writeParcelable(uri, flags)
        }
        parcel.writeString(this.description)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ShareData> = object : Parcelable.Creator<ShareData> {
            override fun createFromParcel(parcel: Parcel): ShareData {
                val files = parcel.readInt().let { count ->
                    ArrayList<Uri>(count).apply {
                        var n = count
                        while (n != 0) {
                            // ShareData's class loader is used to resolve the Uri class. The !!
                            // throws if a null entry is read back.
                            add(parcel.readParcelable<Uri>(ShareData::class.java.classLoader)!!)
                            n --
                        }
                    }
                }
                // The description is read only after every Uri has been consumed, matching the
                // order in which they were written.
                val description = parcel.readString()!!
                return ShareData(files, description)
            }

            override fun newArray(size: Int) = arrayOfNulls<ShareData?>(size)

        }
    }
}
