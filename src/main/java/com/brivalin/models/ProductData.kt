/*
 * Parcelable product record that holds catalog, supplier, pricing, stock, size, image and rating
 * details, so it can be passed between Android components. writeToParcel flattens the fields in
 * one fixed order, and CREATOR rebuilds an instance by reading them back in that same order. Each
 * HashMap is stored as its entry count followed by its key/value pairs. The parcel carries no
 * field names or tags, so the writer and the reader must be changed together.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property is mutable, and the four maps are held by reference, so changes made through a
 * getter's map show up in this object.
 */
class ProductData(var catalog_id: String, var product_id: String, var title: String,
                  var price: Double, var delivery_fee: Double, var thumb: String,
                  var supplier: String, var supplier_id: String, var supplier_city: String,
                  var weight: String, var sku: String, var size: HashMap<String, String>,
                  var stock: HashMap<String, Double>, var desc: String,
                  var dispatch: Double, var images: HashMap<String, String>,
                  var selectedSize: String, var ratings: HashMap<String, Double>,
                  var product_code: String) : Parcelable {
    /**
     * Builds an empty product: all strings and maps are empty, and price, delivery_fee and
     * dispatch are -1.0 rather than 0.
     */
    constructor() : this("", "", "", -1.0, -1.0, "", "", "", "", "",
                         "", HashMap(), HashMap(), "", -1.0,
                         HashMap(), "", HashMap(), "")

    override fun describeContents(): Int = 0

    /**
     * Each write here lines up with one read, in the same position, in CREATOR.createFromParcel.
     * Adding, removing or moving a single write shifts every later read and corrupts the rebuilt
     * object.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.catalog_id)
        parcel.writeString(this.product_id)
        parcel.writeString(this.title)
        parcel.writeDouble(this.price)
        parcel.writeDouble(this.delivery_fee)
        parcel.writeString(this.thumb)
        parcel.writeString(this.supplier)
        parcel.writeString(this.supplier_id)
        parcel.writeString(this.supplier_city)
        parcel.writeString(this.weight)
        parcel.writeString(this.sku)

        // Each map is written as an Int count followed by alternating keys and values. For
        // example, a two-entry size map writes 2 and then four strings.
        parcel.writeInt(this.size.size)
        for ((key, value) in this.size) {
            parcel.writeString(key)
            parcel.writeString(value)
        }

        // stock values are Doubles, so the reader must use readDouble for the values, not
        // readString.
        parcel.writeInt(this.stock.size)
        for ((key, value) in this.stock) {
            parcel.writeString(key)
            parcel.writeDouble(value)
        }
        parcel.writeString(this.desc)
        parcel.writeDouble(this.dispatch)

        parcel.writeInt(this.images.size)
        for ((key, value) in this.images) {
            parcel.writeString(key)
            parcel.writeString(value)
        }
        parcel.writeString(this.selectedSize)

        parcel.writeInt(this.ratings.size)
        for ((key, value) in this.ratings) {
            parcel.writeString(key)
            parcel.writeDouble(value)
        }
        parcel.writeString(this.product_code)
    }

    companion object {
        /**
         * Shortcut that delegates to CREATOR, so Kotlin callers can decode a parcel without going
         * through the Creator object.
         */
        fun createFromParcel(parcel: Parcel): ProductData = CREATOR.createFromParcel(parcel)

        @JvmField val CREATOR: Parcelable.Creator<ProductData> = object : Parcelable.Creator<ProductData> {
            override fun createFromParcel(parcel: Parcel): ProductData {
                // The reads follow writeToParcel's order exactly. Each readString()!! throws a
                // NullPointerException if a null string comes back, which cannot happen for
                // strings written from these non-null properties.
                return ProductData(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readInt().let { count ->
                            HashMap<String, String>(count).apply {
                                // Counts down from the count that was written and reads one
                                // key/value pair per pass. A count of 0 leaves the map empty.
                                var n = count
                                while (n != 0) {
                                    put(parcel.readString()!!, parcel.readString()!!)
                                    n --
                                }
                            }
                        },
                        parcel.readInt().let { count ->
                            HashMap<String, Double>(count).apply {
                                // Same pattern as the size map, but each value is read as a Double
                                // to match the stock writes.
                                var n = count
                                while (n != 0) {
                                    put(parcel.readString()!!, parcel.readDouble())
                                    n --
                                }
                            }
                        },
                        parcel.readString()!!,
                        parcel.readDouble(),
                        parcel.readInt().let { count ->
                            HashMap<String, String>(count).apply {
                                // Rebuilds images using the same count-then-pairs layout as size.
                                var n = count
                                while (n != 0) {
                                    put(parcel.readString()!!, parcel.readString()!!)
                                    n --
                                }
                            }
                        },
                        parcel.readString()!!,
                        parcel.readInt().let { count ->
                            HashMap<String, Double>(count).apply {
                                // ratings is the last map, and only product_code follows it in the
                                // stream.
                                var n = count
                                while (n != 0) {
                                    put(parcel.readString()!!, parcel.readDouble())
                                    n --
                                }
                            }
                        },
                        parcel.readString()!!)
            }

            // Returns an array filled with nulls, for the framework to populate.
            override fun newArray(size: Int) = arrayOfNulls<ProductData?>(size)
        }
    }
}
