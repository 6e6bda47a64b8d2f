/*
 * Parcelable weekly menu pricing; the default has zero cost, empty lists, and counts as current
 * week.
 */
package com.brivalin.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MenuBasic(var costPerDay: Long, var firstDayOfWeek: String, var isCurrWeek: Boolean,
                     var unavailableDays: List<Long>, var prices: List<Pair<Int, Long>>
): Parcelable {

    constructor() : this(0, "", true, emptyList(), emptyList())
}
