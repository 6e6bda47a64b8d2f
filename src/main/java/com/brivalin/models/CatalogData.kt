/*
 * Holds one catalog entry and makes it Parcelable, so it can be flattened into an Android Parcel
 * and rebuilt from it. writeToParcel writes every field in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order to call the primary constructor.
 * Both maps travel as a count followed by key/value string pairs, and booleans travel as ints. The
 * no-argument constructor supplies defaults for code that builds the object empty and fills it in
 * later.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

data class CatalogData(var catalog_id: String,
                  var title: String,
                  var desc: String,
                  var price_min: Double,
                  var price_max: Double,
                  var delivery_fee: Double,
                  var supplier: String,
                  var supplier_id: String,
                  var supplier_city: String,
                  var thumb_01: String,
                  var thumb_02: String,
                  var thumb_03: String,
                  var images:  HashMap<String, String>,
                  var products:  HashMap<String, String>,
                  var isBookmarked: Boolean,
                  var avg_weight: String,
                  var fixed_mrp: Boolean,
                  var video: String,
                  @JvmField var is_active: Boolean,
                  var rating: Double,
                  var rating_count: Double
               )  : Parcelable {
    /**
     * Defaults set every price and the delivery fee to -1.0, both rating fields to 0.0, all flags
     * to false, and both maps to new empty maps.
     */
    constructor() : this("", "", "", -1.0, -1.0,-1.0, "",
        "","","", "","",HashMap<String, String>(),
        HashMap<String, String>(), false,"",false,"",false,
        0.0, 0.0)


    /**
     * The write order must match createFromParcel field for field, because a Parcel carries no
     * field names; adding, removing or reordering a write without the matching read shifts every
     * later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(catalog_id)
        parcel.writeString(title)
        parcel.writeString(desc)
        parcel.writeDouble(price_min)
        parcel.writeDouble(price_max)
        parcel.writeDouble(delivery_fee)
        parcel.writeString(supplier)
        parcel.writeString(supplier_id)
        parcel.writeString(supplier_city)
        parcel.writeString(thumb_01)
        parcel.writeString(thumb_02)
        parcel.writeString(thumb_03)

        // Maps are written as a size followed by key/value pairs
        parcel.writeInt(images.count())
        // A map with two entries writes 2 and then four strings: key1, value1, key2, value2.
        for ((key, value) in images) {
            parcel.writeString(key)
            parcel.writeString(value)
        }

        parcel.writeInt(products.count())
        for ((key, value) in products) {
            parcel.writeString(key)
            parcel.writeString(value)
        }
        // Each boolean is written as 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if(isBookmarked) 1 else 0)
        parcel.writeString(avg_weight)
        parcel.writeInt(if(fixed_mrp) 1 else 0)
        parcel.writeString(video)
        parcel.writeInt(if(is_active) 1 else 0)
        parcel.writeDouble(rating)
        parcel.writeDouble(rating_count)
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is named CREATOR, which exposes the static CREATOR field that Android
     * looks up to rebuild Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<CatalogData> {
        override fun createFromParcel(parcel: Parcel): CatalogData {
            // The !! throws NullPointerException if a null string is read, so the parcel must come
            // from writeToParcel, whose string fields are non-null.
            val  catalog_id = parcel.readString()!!
            val  title = parcel.readString()!!
            val  desc = parcel.readString()!!
            val price_min = parcel.readDouble()
            val price_max = parcel.readDouble()
            val delivery_fee = parcel.readDouble()
            val   supplier = parcel.readString()!!
            val  supplier_id = parcel.readString()!!
            val  supplier_city  = parcel.readString()!!
            val  thumb_01 = parcel.readString()!!
            val  thumb_02 = parcel.readString()!!
            val  thumb_03 = parcel.readString()!!

            // The map is pre-sized to the written count, and each loop pass consumes one key and
            // one value, so a count of 3 reads six strings.
            var imageCount = parcel.readInt()
            val imagesMap = HashMap<String, String>(imageCount)
            while (imageCount != 0) {
                imagesMap.put(parcel.readString()!!, parcel.readString()!!)
                imageCount--
            }

            var productCount = parcel.readInt()
            val productsMap = HashMap<String, String>(productCount)
            while (productCount != 0) {
                productsMap.put(parcel.readString()!!, parcel.readString()!!)
                productCount--
            }
            val isBookmarked =  parcel.readInt() != 0
            val avgWeight =  parcel.readString()!!
            val fixedMrp =  parcel.readInt() != 0
            val video =  parcel.readString()!!

            val isActive =  parcel.readInt() !=0
            val rating = parcel.readDouble()
            val ratingCount = parcel.readDouble()


            return CatalogData(catalog_id, title,desc,price_min, price_max,delivery_fee,
                supplier,supplier_id, supplier_city,thumb_01,thumb_02,thumb_03, imagesMap, productsMap, isBookmarked,avgWeight,fixedMrp,video,isActive,
                rating, ratingCount)
        }

        /**
         * Returns an array of the requested size filled with nulls.
         */
        override fun newArray(size: Int): Array<CatalogData?> {
            return arrayOfNulls(size)
        }
    }
}
