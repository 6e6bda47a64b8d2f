/*
 * Shows a customer's name, phone and address in a list row and reports taps to an optional
 * listener. A tap anywhere on the row selects the address, while the edit label asks for an edit
 * and passes the row's adapter position along. With no listener set, taps do nothing.
 */
package com.brivalin.orders

import android.view.View
import android.widget.TextView
import com.brivalin.R
import com.brivalin.models.UserAddress
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class CustomerAddressRow(
    val userAddressData: UserAddress
) :
    Item<GroupieViewHolder>() {
    /**
     * The listener is read only when a tap happens, so the owner may assign it before or after
     * binding.
     */
    var addressClickListener: AddressInterface? = null
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        viewHolder.itemView.also {
            it.findViewById<TextView>(R.id.customer_name).also { name ->
                name.text = this.userAddressData.name
            }
            it.findViewById<TextView>(R.id.customer_phone).also { phone ->
                phone.text = this.userAddressData.phone
            }

            // Joins the four parts with a comma and a space, giving primary, secondary, city and
            // province on one line.
            val address = this.userAddressData.primary + ", " + this.userAddressData.secondary + ", " +
                    this.userAddressData.city + ", " + this.userAddressData.province
            it.findViewById<TextView>(R.id.customer_address).also { addr ->
                addr.text = address
            }

            // Click handlers are set again on each bind, so a recycled view always reports this
            // row's address and position.
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@CustomerAddressRow.addressClickListener?.handleAddressSelected(userAddressData)
                }
            })

           it.findViewById<TextView>(R.id.cus_address_edit).also { edit ->
                edit.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@CustomerAddressRow.addressClickListener?.handleEditAddress(position, userAddressData)
                    }
                })
            }


        }

    }

    override fun getLayout(): Int {
        return R.layout.customer_address_row
    }

    interface AddressInterface {
        fun handleAddressSelected(userAddressData: UserAddress)
        fun handleEditAddress(position: Int, userAddressData: UserAddress)
    }
}
