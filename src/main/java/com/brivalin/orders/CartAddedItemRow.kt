/*
 * Renders one cart entry as a Groupie row with image, title, price or stock label, quantity
 * buttons and a size spinner, and mirrors the user's edits to Firestore under the signed-in user's
 * cart. Quantity taps write the item's new quantity and adjust the cart document's item_count in
 * one batch. Removal deletes the item document and subtracts its whole quantity from that count.
 * Size picks pass through the spinner listener, which uses a touch flag to tell user choices from
 * the selection made during bind. Delete and size changes reach the host only through the callback
 * set with setCartItemClickListener.
 */
package com.brivalin.orders

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivalin.ProductActivity
import com.brivalin.R
import com.brivalin.models.CartItemData
import com.brivalin.models.ProductData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.DecimalFormat

/**
 * The row is its own spinner selection and touch listener. size_dropdown holds the spinner from
 * the latest bind, and the selection handler reads it.
 */
class CartAddedItemRow(var productData: ProductData, val itemID: String, var cartItemData: CartItemData) : Item<GroupieViewHolder>(), AdapterView.OnItemSelectedListener, View.OnTouchListener {

    /**
     * The host implements this. handleDeleteItem receives the adapter position passed to bind, and
     * handleSizeChanged receives this row's product and its updated cart data.
     */
    interface cartItemInterface {
        fun handleDeleteItem(atPosition: Int)
        fun handleSizeChanged(productDataObj: ProductData, cartItemDataObj: CartItemData)
    }

    lateinit var size_dropdown: Spinner
    private var listener: cartItemInterface? = null

    /**
     * The user is read once, when the row is built. If it is null, edits change only the screen
     * and cartItemData, and nothing is written to Firestore.
     */
    val user = FirebaseAuth.getInstance().currentUser
    var quantity: Int = 1
    /**
     * Groups thousands with no decimal digits, so 12500 is shown as "12,500".
     */
    val commaFormatter = DecimalFormat("#,###,###")

    fun setCartItemClickListener(callback: cartItemInterface) {
        this.listener = callback
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.tag = itemID
        // Every bind reloads quantity from cartItemData. The plus and minus buttons change it
        // there too, so a row bound again keeps the quantity just tapped.
        quantity = cartItemData.quantity.toInt()
        // Picasso rejects an empty path; as null it clears the image of a product with no thumbnail.
        Picasso.get().load(productData.thumb.ifEmpty { null }).into(viewHolder.itemView.findViewById<ImageView>(R.id.itemImage))
        viewHolder.itemView.findViewById<TextView>(R.id.itemTitle).text = productData.title
        // The price shown is the unit price times quantity, so price 1250 with quantity 3 shows
        // "Rs 3,750".
        if (itemCheckedAvailable(productData, cartItemData)) {
            val priceOfItems = productData.price * quantity
            viewHolder.itemView.findViewById<TextView>(R.id.itemPrice).text = "Rs " + commaFormatter.format(priceOfItems)
            viewHolder.itemView.findViewById<TextView>(R.id.itemPrice).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.whatsapp_teal_dark))
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.itemPrice).text = "Out of Stock"
            viewHolder.itemView.findViewById<TextView>(R.id.itemPrice).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.customRed))
        }
        viewHolder.itemView.findViewById<TextView>(R.id.selected_quantity).text = quantity.toString()

        // Position 0 is a placeholder, so the real sizes fill positions 1 onward in the map's
        // iteration order.
        val list = ArrayList<String>()
        list.add("Select Size")
        for ((_, value) in productData.size) {
            list.add(value)
        }

        size_dropdown = viewHolder.itemView.findViewById(R.id.size_dropdown)
        val adapter = ArrayAdapter(viewHolder.itemView.context, android.R.layout.simple_spinner_dropdown_item, list.toTypedArray())
        viewHolder.itemView.findViewById<Spinner>(R.id.size_dropdown).adapter = adapter
        viewHolder.itemView.findViewById<Spinner>(R.id.size_dropdown).setOnTouchListener(this)
        viewHolder.itemView.findViewById<Spinner>(R.id.size_dropdown).onItemSelectedListener = this
        // This selection fires onItemSelected while isUserSelected is false. The stored size is
        // then only copied into cartItemData and never sent to Firestore.
        viewHolder.itemView.findViewById<Spinner>(R.id.size_dropdown).setSelection(adapter.getPosition(cartItemData.size))

        // Each tap writes the new absolute quantity to the item document and adds 1 to the cart's
        // item_count in the same batch, so both fields change together. The commit result is not
        // observed.
        viewHolder.itemView.findViewById<ImageView>(R.id.plus_quantity).setOnClickListener(View.OnClickListener {
            quantity++
            cartItemData.quantity = quantity.toDouble()
            viewHolder.itemView.findViewById<TextView>(R.id.selected_quantity).text = quantity.toString()
            val priceOfItems = productData.price * quantity
            viewHolder.itemView.findViewById<TextView>(R.id.itemPrice).text = "Rs " + commaFormatter.format(priceOfItems)
            if (user != null) {
                val batch = Firebase.firestore.batch()

                val cartItemsRef = Firebase.firestore.collection("cart").document(user.uid).collection("items").document(itemID)
                batch.set(cartItemsRef, hashMapOf("quantity" to quantity), SetOptions.merge())

                val cartRef = Firebase.firestore.collection("cart").document(user.uid)
                batch.set(cartRef, hashMapOf("item_count" to FieldValue.increment(1)), SetOptions.merge())

                batch.commit()
            }
        })

        viewHolder.itemView.findViewById<ImageView>(R.id.minus_quantity).setOnClickListener(View.OnClickListener {
            // The count never drops below 1. Taking the item out entirely goes through the
            // removeItem button.
            if (quantity > 1) {
                quantity--
                cartItemData.quantity = quantity.toDouble()
                viewHolder.itemView.findViewById<TextView>(R.id.selected_quantity).text = quantity.toString()
                val priceOfItems = productData.price * quantity
                viewHolder.itemView.findViewById<TextView>(R.id.itemPrice).text = "Rs " + commaFormatter.format(priceOfItems)
                if (user != null) {
                    val batch = Firebase.firestore.batch()

                    val cartItemsRef = Firebase.firestore.collection("cart").document(user.uid).collection("items").document(itemID)
                    batch.set(cartItemsRef, hashMapOf("quantity" to quantity), SetOptions.merge())

                    val cartRef = Firebase.firestore.collection("cart").document(user.uid)
                    batch.set(cartRef, hashMapOf("item_count" to FieldValue.increment(-1)), SetOptions.merge())

                    batch.commit()
                }
            }
        })

        viewHolder.itemView.findViewById<ImageView>(R.id.removeItem).setOnClickListener(View.OnClickListener {
            // The positive button exists only after show() returns the dialog, which is why it is
            // recoloured at the end of the chain.
            AlertDialog.Builder(viewHolder.itemView.context).setTitle("Remove Item").setMessage("Do you want to remove this item from your cart?").setCancelable(true).setNegativeButton("Cancel", null).setPositiveButton("Delete", DialogInterface.OnClickListener { dialogInterface, _ ->
                if (user != null) {
                    // The listener is told first, using the position captured when this row was
                    // bound, before the Firestore batch is committed.
                    listener?.handleDeleteItem(position)

                    val batch = Firebase.firestore.batch()

                    val cartItemsRef = Firebase.firestore.collection("cart").document(user.uid).collection("items").document(itemID)
                    batch.delete(cartItemsRef)

                    val cartRef = Firebase.firestore.collection("cart").document(user.uid)
                    // item_count drops by the row's whole quantity, so quantity 3 subtracts 3.
                    // This matches the single-step changes made by the plus and minus buttons.
                    batch.set(cartRef, hashMapOf("item_count" to FieldValue.increment(-1 * quantity.toDouble())), SetOptions.merge())

                    batch.commit().addOnSuccessListener {
                    }
                }
            }).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.customRed))
        })

        viewHolder.itemView.findViewById<ImageView>(R.id.itemImage).setOnClickListener {
            val intent = Intent(viewHolder.itemView.context, ProductActivity::class.java)
            // The whole product object travels as an extra under HomeFragment.MENU_ITEM. putExtra
            // therefore needs ProductData to be Parcelable or Serializable.
            intent.putExtra(HomeFragment.MENU_ITEM, productData)
            viewHolder.itemView.context.startActivity(intent)
        }
    }

    // Set on touch so that selections made in code are not treated as user changes.
    var isUserSelected = false
    /**
     * Returning false leaves the touch unconsumed, so the spinner still opens its dropdown.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        isUserSelected = true
        return false
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        isUserSelected = false
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent != null) {
            (parent.getChildAt(0) as? TextView)?.textSize = 16f
        }
        // The placeholder is greyed out. If the user picks it, cartItemData.size becomes the
        // placeholder text and the host is told, but no Firestore write happens.
        if (position == 0) {
            (parent!!.getChildAt(0) as? TextView)?.setTextColor(Color.GRAY)

            if (isUserSelected) {
                val selectedVal = size_dropdown.selectedItem.toString()
                cartItemData.size = selectedVal
                listener?.handleSizeChanged(productData, cartItemData)
            }
            isUserSelected = false
        } else {
            // The local size updates on every selection, including the one made in bind. The
            // Firestore update and the callback happen only after a touch, and the callback fires
            // only once the update succeeds.
            val selectedVal = size_dropdown.selectedItem.toString()
            cartItemData.size = selectedVal
            if (isUserSelected) {
                if (user != null) {
                    Firebase.firestore.collection("cart").document(user.uid).collection("items").document(itemID).update("size", selectedVal).addOnSuccessListener {
                        listener?.handleSizeChanged(productData, cartItemData)
                    }
                }
            }
            // The flag is cleared after every selection, so a later selection made in code is not
            // taken for a user choice.
            isUserSelected = false
        }
    }

    /**
     * Returns true only when the cart's size is one of the product's size values and, if stock
     * lists that size, the quantity does not exceed it. Stock is keyed by the size value, and a
     * size missing from stock counts as available. For example, stock {"M": 2} with size "M" and
     * quantity 3 returns false.
     */
    fun itemCheckedAvailable(productData: ProductData, cartItemData: CartItemData): Boolean {
        val itemSize = cartItemData.size
        val itemQuantity = cartItemData.quantity.toDouble()

        if (productData.size.containsValue(itemSize)) {
            for (size in productData.size) {
                if (size.value == itemSize && productData.stock.containsKey(size.value)) {
                    if (itemQuantity > productData.stock[size.value]!!.toDouble()) {
                        return false
                    }
                }
            }
            return true
        }

        return false
    }

    /**
     * This layout must contain every view id looked up in bind.
     */
    override fun getLayout(): Int {
        return R.layout.cart_added_item_row
    }
}
