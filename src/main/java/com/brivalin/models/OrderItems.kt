/*
 * Describes one order line: the product's identifiers, title, price, quantity, image, weight, size
 * and rating. It converts to and from an Android Parcel so it can travel inside OrderData's items
 * map. writeToParcel and CREATOR.createFromParcel handle the nine fields in the same fixed order,
 * and both must change together when a field is added.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable

class OrderItems: Parcelable {
        var product_id : String
        var title : String
        var price : Double
        var quantity : Double
        var thumb : String
        var weight : String
        var sku : String
        var size : String
        var rating : Double

        /**
         * A no-argument constructor that mappers such as Firestore can call; price starts at -1.0
         * while every other number starts at 0.0.
         */
        constructor(){
                product_id = ""
                title = ""
                price = -1.0
                quantity = 0.0
                thumb = ""
                weight = ""
                sku = ""
                size = ""
                rating = 0.0
        }

        constructor(
                product_id: String,
                title: String,
                price: Double,
                quantity: Double,
                thumb: String,
                weight: String,
                sku: String,
                size: String,
                rating: Double
        )
        {
                this.product_id = product_id
                this.title = title
                this.price = price
                this.quantity = quantity
                this.thumb = thumb
                this.weight = weight
                this.sku = sku
                this.size = size
                this.rating = rating


        }

        companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<OrderItems> = object : Parcelable.Creator<OrderItems> {
                        // Reads fields in exactly the order writeToParcel writes them; each !!
                        // throws if a null string was stored at that spot.
                        override fun createFromParcel(parcel: Parcel): OrderItems {
                                val product_id = parcel.readString()!!
                                val title = parcel.readString()!!
                                val price = parcel.readDouble()
                                val quantity = parcel.readDouble()
                                val thumb = parcel.readString()!!
                                val weight = parcel.readString()!!
                                val sku = parcel.readString()!!
                                val size = parcel.readString()!!
                                val rating = parcel.readDouble()


                                return OrderItems(product_id, title, price, quantity, thumb, weight, sku, size, rating)

                        }

                        override fun newArray(size: Int): Array<OrderItems?> {
                                return arrayOfNulls(size)
                        }
                }
        }


        override fun describeContents(): Int {
                return 0
        }

        /**
         * Writes the nine fields in a fixed order with no names or length prefix, so the reader
         * relies only on position.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(product_id)
                parcel.writeString(title)
                parcel.writeDouble(price)
                parcel.writeDouble(quantity)
                parcel.writeString(thumb)
                parcel.writeString(weight)
                parcel.writeString(sku)
                parcel.writeString(size)
                parcel.writeDouble(rating)

        }


}
