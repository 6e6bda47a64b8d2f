/*
 * Parcelable earnings totals for one week, month and year period.
 */
package com.brivalin.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class EarningsData(var orders  : Double,
                   var paid    : Double,
                   var pending : Double,
                   var week    : Int,
                   var month   : Int,
                   var year    : Int) : Parcelable {
    /**
     * Default instance zeroes amounts and sets week, month and year to -1.
     */
    constructor() : this(0.0, 0.0, 0.0, -1, -1, -1)
}
