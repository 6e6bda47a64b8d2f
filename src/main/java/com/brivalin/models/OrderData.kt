/*
 * Holds one order's parties, address, money totals, line items and timestamps, and passes it
 * between Android components as a Parcelable. writeToParcel flattens the fields in a fixed
 * sequence and nests the address and each line item through their own writeToParcel.
 * CREATOR.createFromParcel reads them back in that same sequence and hands them to the full
 * constructor. A field added, removed or moved must change both methods together, or every later
 * read lands on the wrong bytes.
 */
package com.brivalin.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.ServerTimestamp
import com.google.gson.annotations.SerializedName
import java.util.Date
import java.util.HashMap

class OrderData : Parcelable {

    var receipt_id : String
    var tracking_id : String
    var reseller_name : String
    var reseller_id : String
    var supplier_name : String
    var supplier_id : String
    /**
     * time_stamp is the only nullable Date here; each Date field has a Double epoch companion that
     * is stored and parcelled on its own, and nothing in this class keeps the pair in step.
     */
    @Exclude @ServerTimestamp var time_stamp : Date?
    var time_stamp_epoch : Double
    var address : UserAddress
    var item_count : Double
    var status : String
    var cancel_by :String
    var cancel_reason : String
    var total : Double
    var sub_total : Double
    var discount : Double
    var delivery_fee : Double
    var margin: Double
    /**
     * Line items keyed by String; in the parcel they travel as a count followed by key and item
     * pairs.
     */
    var items : HashMap<String, OrderItems>
    /**
     * Gson maps this field to the JSON key time rather than to its property name.
     */
    @Exclude @ServerTimestamp @SerializedName("time") var time_booked : Date
    var time_booked_epoch : Double
    var reseller_payout : Boolean
    var proof : String
    var time_delivered : Date
    var time_delivered_epoch : Double

    /**
     * Gives every field a non-null default so that reflection-based mappers such as Firestore can
     * create an instance first and set fields afterwards; each Date() is the construction moment,
     * while its epoch companion starts at 0.0.
     */
    constructor()
    {
        receipt_id = ""
        tracking_id = ""
        reseller_name = ""
        reseller_id = ""
        supplier_name = ""
        supplier_id = ""
        time_stamp = Date()
        time_stamp_epoch = 0.0
        address = UserAddress()
        item_count = 0.0
        status = ""
        cancel_by = ""
        cancel_reason = ""
        total = 0.0
        sub_total = 0.0
        discount = 0.0
        delivery_fee = 0.0
        margin = 0.0
        items = HashMap()
        time_booked = Date()
        time_booked_epoch = 0.0
        reseller_payout = false
        proof = ""
        time_delivered = Date()
        time_delivered_epoch = 0.0
    }


    /**
     * Stores each argument as given, so the address and items map are shared by reference and
     * later changes by the caller show through.
     */
    constructor(
        receipt_id: String,
        tracking_id: String,
        reseller_name: String,
        reseller_id: String,
        supplier_name: String,
        supplier_id: String,
        time_stamp: Date,
        time_stamp_epoch: Double,
        address: UserAddress,
        item_count: Double,
        status: String,
        cancel_by: String,
        cancel_reason: String,
        total: Double,
        sub_total: Double,
        discount: Double,
        delivery_fee: Double,
        margin: Double,
        items: HashMap<String, OrderItems>,
        time_booked: Date,
        time_booked_epoch: Double,
        reseller_payout: Boolean,
        proof: String,
        time_delivered: Date,
        time_delivered_epoch: Double
    )
    {
        this.receipt_id = receipt_id
        this.tracking_id = tracking_id
        this.reseller_name = reseller_name
        this.reseller_id = reseller_id
        this.supplier_name = supplier_name
        this.supplier_id = supplier_id
        this.time_stamp = time_stamp
        this.time_stamp_epoch = time_stamp_epoch
        this.address = address
        this.item_count = item_count
        this.status = status
        this.cancel_by = cancel_by
        this.cancel_reason = cancel_reason
        this.total = total
        this.sub_total = sub_total
        this.discount = discount
        this.delivery_fee = delivery_fee
        this.margin = margin
        this.items = items
        this.time_booked = time_booked
        this.time_booked_epoch = time_booked_epoch
        this.reseller_payout = reseller_payout
        this.proof = proof
        this.time_delivered = time_delivered
        this.time_delivered_epoch = time_delivered_epoch
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderData> = object : Parcelable.Creator<OrderData> {
            override fun createFromParcel(parcel: Parcel): OrderData {
                // The !! throws a NullPointerException if the parcel holds a null string at this
                // spot.
                val receipt_id = parcel.readString()!!
                val tracking_id = parcel.readString()!!
                val reseller_name = parcel.readString()!!
                val reseller_id = parcel.readString()!!
                val supplier_name = parcel.readString()!!
                val supplier_id = parcel.readString()!!
                val time_stamp = parcel.readSerializable() as Date
                val time_stamp_epoch = parcel.readDouble()
                // The address's fields sit inline at this point in the stream, so UserAddress's
                // reader must consume exactly what address.writeToParcel wrote.
                val address = UserAddress.CREATOR.createFromParcel(parcel)
                val item_count = parcel.readDouble()
                val status = parcel.readString()!!
                val cancel_by = parcel.readString()!!
                val cancel_reason = parcel.readString()!!
                val total = parcel.readDouble()
                val sub_total = parcel.readDouble()
                val discount = parcel.readDouble()
                val delivery_fee = parcel.readDouble()
                val margin = parcel.readDouble()
                // Reads the count written by writeToParcel, then that many key and item pairs; for
                // a count of 2 the loop runs with i at 2 and then 1 and stops at 0.
                val size = parcel.readInt()
                val items = HashMap<String,OrderItems>(size)
                var i = size
                while( i != 0 ){
                    items.put(parcel.readString()!!, OrderItems.CREATOR.createFromParcel(parcel))
                    i--
                }
                val time_booked = parcel.readSerializable() as Date
                val time_booked_epoch = parcel.readDouble()
                // The flag comes back from the int that writeToParcel wrote, where 1 means true
                // and 0 means false.
                val reseller_payout = parcel.readInt() != 0
                val proof = parcel.readString()!!
                val time_delivered = parcel.readSerializable() as Date
                val time_delivered_epoch = parcel.readDouble()
                return OrderData(receipt_id, tracking_id, reseller_name, reseller_id, supplier_name, supplier_id, time_stamp, time_stamp_epoch, address, item_count, status, cancel_by, cancel_reason, total, sub_total, discount, delivery_fee, margin, items, time_booked, time_booked_epoch, reseller_payout, proof, time_delivered, time_delivered_epoch)
            }

            override fun newArray(size: Int): Array<OrderData?> {
                return arrayOfNulls(size)
            }
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the read order in CREATOR.createFromParcel field for field, because a
     * Parcel carries no field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(receipt_id)
        parcel.writeString(tracking_id)
        parcel.writeString(reseller_name)
        parcel.writeString(reseller_id)
        parcel.writeString(supplier_name)
        parcel.writeString(supplier_id)
        parcel.writeSerializable(time_stamp)
        parcel.writeDouble(time_stamp_epoch)
        address.writeToParcel(parcel,0)
        parcel.writeDouble(item_count)
        parcel.writeString(status)
        parcel.writeString(cancel_by)
        parcel.writeString(cancel_reason)
        parcel.writeDouble(total)
        parcel.writeDouble(sub_total)
        parcel.writeDouble(discount)
        parcel.writeDouble(delivery_fee)
        parcel.writeDouble(margin)
        // Writing the size first lets the reader know how many pairs follow; a map with 3 entries
        // writes 3, then key1, item1, key2, item2, key3, item3, and the reader restores the keys
        // whatever order HashMap gave them.
        parcel.writeInt(items.size)
        for((key,value) in items){
            parcel.writeString(key)
            value.writeToParcel(parcel,0)
        }
        parcel.writeSerializable(time_booked)
        parcel.writeDouble(time_booked_epoch)
        // Booleans go out as int 1 or 0, which the reader turns back with != 0.
        parcel.writeInt(if(reseller_payout) 1 else 0)
        parcel.writeString(proof)
        parcel.writeSerializable(time_delivered)
        parcel.writeDouble(time_delivered_epoch)

    }



}
