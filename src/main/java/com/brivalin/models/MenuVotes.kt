/*
 * Parcelable vote record: a count plus boolean votes keyed by string.
 */
package com.brivalin.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MenuVotes(var voteCount: Int, var votes: HashMap<String, Boolean>) : Parcelable {
    constructor() : this(0, hashMapOf())
}
