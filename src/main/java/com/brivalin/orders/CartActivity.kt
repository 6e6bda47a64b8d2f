/*
 * Shows the signed-in user's cart as one list of rows and keeps it in step with Firestore through
 * live listeners on the user's discount and cart documents. Each cart snapshot reads the items
 * subcollection, then either rebuilds the list or refreshes the rows already shown, fetching every
 * product to check its size and stock. The adapter keeps a fixed layout: a sold-by row first, the
 * item rows, then a zigzag, Subtotal, Discount and Tax rows, and the Total row last, so the code
 * finds the summary rows by counting back from the end. Totals are written with short delayed
 * posts after the item rows settle. Placing an order hands the cart to checkout, and a successful
 * checkout closes this screen.
 */
package com.brivalin.orders

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brivalin.ProductSoldByRow
import com.brivalin.R
import com.brivalin.models.CartData
import com.brivalin.models.CartItemData
import com.brivalin.models.CheckoutItem
import com.brivalin.models.ProductData
import com.brivalin.models.ReceiptSummary
import com.brivalin.ui.home.HomeFragment
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import kotlinx.android.synthetic.main.activity_cart.*

class CartActivity : AppCompatActivity() {
    val ref: FirebaseFirestore = Firebase.firestore

    // Holds every snapshot listener started here so that onDestroy can remove them all.
    val listenersArray: MutableList<ListenerRegistration> = arrayListOf()
    // Request code for the checkout screen; onActivityResult matches it to close the cart after a
    // successful order.
    val successRequestCode = 101

    private var subTotal:Int = 0
    private var discount: Long = 0
    private var deliveryFee:Int = 0
    // Set after the first discount snapshot; only later snapshots write into the Discount row.
    var discountFetchedOnce: Boolean = false

    // Maps each cart item document id to its row's adapter position, so updateProducts can find
    // the row to refresh.
    var itemPositions = hashMapOf<String,Int>()
    // Set by a row delete, so the next items fetch refreshes rows in place instead of rebuilding
    // the list.
    var didDeleteItem:Boolean = false

    // Item count seen at the last items fetch; a different count (outside a delete) means a
    // product was added and the list must be rebuilt.
    var prev_product_count:Int = 0
    var total_item_count:Double = 0.0
    // Cleared when any product fails itemCheckedAvailable; place_order checks it before going to
    // checkout.
    var isCartValid:Boolean = true

    var adapter = GroupAdapter<GroupieViewHolder>()
    var cartData:CartData = CartData()

    var supplier_id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)

        supportActionBar!!.setTitle(" Cart")
        supportActionBar!!.setLogo(ContextCompat.getDrawable(this, R.drawable.ic_selected_cart_white))

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Get Discount:
        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUser?.let {
            // The discount document has the same id as the user's uid.
            val docRef = ref.collection("discounts").document(it.uid)
            val discountListener =  docRef.addSnapshotListener (object : EventListener<DocumentSnapshot?> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        return
                    }

                    if (snapshot != null) {
                        // The amount is read as a double and truncated, so 12.9 becomes 12. A
                        // missing document or field counts as 0, and a negative value is clamped
                        // to 0 on the next line.
                        discount = (snapshot.getDouble("amount") ?: 0).toLong()
                        if (discount < 0) { discount = 0 }
                        if (discountFetchedOnce) {
                            // With the fixed layout, groupCount-3 is the Discount summary row,
                            // since Tax and Total follow it.
                            val summaryGroup = adapter.getGroupAtAdapterPosition(adapter.groupCount-3) as CheckoutActivity.Summary
                            summaryGroup.let {
                                it.receiptItem = ReceiptSummary("Discount", handleDiscount(discount, subTotal))
                            }
                            adapter.notifyItemChanged(adapter.groupCount-3)
                            updateTotal()
                        }
                        discountFetchedOnce = true
                    }
                }
            })
            // The listener stays live, so a changed discount later updates the Discount row and
            // the total.
            listenersArray.add(discountListener)
        }

        fetchCart()

        place_order.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // isCartValid reflects the last product check, so an out-of-stock item blocks
                // checkout and shows the dialog instead.
                if (isCartValid) {
                    val checkout_item = CheckoutItem()
                    checkout_item.cartData = cartData
                    checkout_item.sub_total = subTotal.toDouble()
                    // The stored discount is passed as it is; handleDiscount applies its cap only
                    // when drawing rows here.
                    checkout_item.discount = discount.toDouble()
                    val intent = Intent(this@CartActivity, CheckoutActivity::class.java)
                    intent.putExtra(HomeFragment.MENU_ITEM, checkout_item)
                    // Started for a result so that onActivityResult can close this cart when
                    // checkout reports RESULT_OK.
                    startActivityForResult(intent, successRequestCode)

                } else {
                    AlertDialog.Builder(this@CartActivity)
                        .setTitle("Out of Stock")
                        .setMessage("Sorry, one or more items in your cart are no longer available in the quantity you requested.\n\nIf you have an order, please try fewer quantities or search for any other supplier who might have similar item(s) in stock.")
                        .setCancelable(true)
                        .setPositiveButton("Got it", null)
                        .show()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful return from checkout closes the cart; a cancelled checkout leaves it
        // open.
        if (requestCode == successRequestCode && resultCode == RESULT_OK) {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Removing the registrations stops Firestore callbacks from touching the views after the
        // activity is gone.
        for (listener in listenersArray) {
            listener.remove()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun fetchCart() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUser?.let {
            // The cart document holds the supplier and item count; the items themselves sit in its
            // "items" subcollection.
            val docRef = ref.collection("cart").document(it.uid)
            val docListener = docRef.addSnapshotListener(object : EventListener<DocumentSnapshot?> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        return
                    }

                    if (snapshot != null && snapshot.exists()) {
                        // The loader shows again on every snapshot until the item rows have been
                        // filled or updated.
                        cart_loading.visibility = View.VISIBLE
                        empty_cart_label.visibility = View.GONE
                        empty_cart_image.visibility = View.GONE

                        snapshot.toObject(CartData::class.java)?.let {
                            cartData = it
                            // The adapter is rebuilt only on first load or when the cart's
                            // supplier changes; then fetchCartItems adds every row afresh.
                            // Otherwise the existing rows are kept and fetchCartItems refreshes
                            // them.
                            if (supplier_id.isNullOrEmpty() || supplier_id != cartData.supplier_id) {
                                total_item_count = (cartData.item_count).toDouble()
                                supplier_id = cartData.supplier_id
                                // Resetting the count to 0 makes fetchCartItems see any non-empty
                                // item set as new and add all rows.
                                prev_product_count = 0
                                didDeleteItem = false
                                adapter = GroupAdapter<GroupieViewHolder>()
                                adapter.add(ProductSoldByRow(cartData.supplier))
                                createSummaryAdapter()
                            }

                            fetchCartItems()
                        } ?: run {
                            showEmptyCart()
                        }
                    } else {
                        showEmptyCart()
                    }
                }
            })
            // Each cart change fires this listener again, so every update runs through
            // fetchCartItems.
            listenersArray.add(docListener)
        }
    }

    // Hides the list and order button, shows the empty state, and deletes the cart document when a
    // user is signed in.
    fun showEmptyCart() {
        place_order.visibility = View.GONE
        cart_loading.visibility = View.GONE
        recyclerViewCart.visibility = View.GONE
        empty_cart_label.visibility = View.VISIBLE
        empty_cart_image.visibility = View.VISIBLE

        // Delete Cart if there is one:
        FirebaseAuth.getInstance().currentUser?.let { ref.collection("cart").document(it.uid).delete() }
    }

    fun fetchCartItems() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUser?.let {
            // A one-time read, not a listener; the cart document listener calls it again after
            // each change.
            ref.collection("cart").document(it.uid).collection("items").get()
                .addOnSuccessListener(object: OnSuccessListener<QuerySnapshot> {
                    override fun onSuccess(snapshot: QuerySnapshot) {
                        if (!snapshot.isEmpty) {
                            val cartItemData = HashMap<String, CartItemData>()

                            for (document in snapshot) {
                                val cartItem = document.toObject(CartItemData::class.java)
                                cartItemData[document.id] = cartItem
                            }

                            cartData.items = cartItemData

                            // Example: prev_product_count 2 and a fetch of 3 items rebuilds the
                            // list. After a delete from 2 to 1 item, didDeleteItem is true, so the
                            // else branch runs and clears the flag.
                            if ((prev_product_count != cartData.items.size) && !didDeleteItem) {
                                // A Product Added
                                prev_product_count = cartItemData.size
                                // The new adapter starts with only the sold-by and summary rows,
                                // and handleAddProducts inserts the item rows between them.
                                adapter = GroupAdapter<GroupieViewHolder>()
                                adapter.add(ProductSoldByRow(cartData.supplier))
                                createSummaryAdapter()

                                // Positions are cleared because every item row is inserted again
                                // with new positions.
                                itemPositions = hashMapOf()
                                handleAddProducts(cartData)
                            } else {
                                // View Size Changed or Item Removed or Update Stock:
                                didDeleteItem = false
                                prev_product_count = cartItemData.size
                                updateProducts(cartData)
                            }

                        } else {
                            // An empty items subcollection counts as an empty cart, so the cart
                            // document is deleted too.
                            showEmptyCart()
                        }
                    }
                })
        }
    }

    // Fetches each product again, writes the new data into the item's existing row found through
    // itemPositions, and refreshes the totals once all products have arrived.
    fun updateProducts(cartData: CartData) {
        // The counter starts at 1, so the strict check below passes on the last fetch: with 3
        // items it reaches 4 after the third success.
        var fetchedProducts = 1
        isCartValid = true

        for (cartItem in cartData.items) {
            val productInStock = cartItem.value
            val itemID = cartItem.key
            ref.collection("product").document(productInStock.product_id).get()
                .addOnSuccessListener(object: OnSuccessListener<DocumentSnapshot> {
                    override fun onSuccess(doc: DocumentSnapshot?) {
                        doc?.let { document ->
                            if (document.exists()) {
                                val product = document.toObject(ProductData::class.java)
                                product?.let {
                                    it.product_id = document.id
                                    it.supplier = cartData.supplier
                                    it.supplier_id = cartData.supplier_id

                                    // The item is updated in place, so updateSubTotal later reads
                                    // the fresh price and stock.
                                    cartItem.value.productData = it // Update Product Information
                                    if (!itemCheckedAvailable(it, cartItem.value)) {
                                        isCartValid = false
                                    }

                                    val groupPos = itemPositions[itemID]
                                    // The row is looked up by the position recorded when it was
                                    // added or shifted after a delete.
                                    val selectedGroup = groupPos?.let{ adapter.getGroupAtAdapterPosition(it) } as CartAddedItemRow
                                    selectedGroup.cartItemData = productInStock
                                    selectedGroup.productData = it

                                    fetchedProducts += 1

                                    if (fetchedProducts > cartData.items.size) {
                                        // Finished Fetching all the Products:
                                        adapter.notifyDataSetChanged()
                                        updateTotal()
                                        cart_loading.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                })
        }
    }

    // Fetches each product, checks its stock, and inserts a row for it just before the zigzag row.
    // Rows appear in the order the fetches finish, not the map's order.
    fun handleAddProducts(cartData: CartData) {
        var fetchedProducts = 0
        isCartValid = true

        for (cartItem in cartData.items) {
            val productId = cartItem.value.product_id
            val itemID = cartItem.key
            ref.collection("product").document(productId).get()
                .addOnSuccessListener(object: OnSuccessListener<DocumentSnapshot> {
                    override fun onSuccess(doc: DocumentSnapshot?) {
                        cart_loading.visibility = View.GONE
                        recyclerViewCart.visibility = View.VISIBLE
                        // Counted on every successful fetch, even when the product document is
                        // missing, so the final step below still runs.
                        fetchedProducts += 1
                        doc?.let { document ->

                            if (document.exists()) {
                                val product = document.toObject(ProductData::class.java)
                                product?.let {
                                    it.product_id = productId
                                    it.supplier = cartData.supplier
                                    it.supplier_id = cartData.supplier_id

                                    cartItem.value.productData = it // Update Product Information

                                    // The cart's dispatch value becomes the largest dispatch among
                                    // its products.
                                    if (it.dispatch > cartData.dispatch) {
                                        cartData.dispatch = it.dispatch
                                    }

                                    if (!itemCheckedAvailable(it, cartItem.value)) {
                                        isCartValid = false
                                    }

                                    // group product
                                    val ind = adapter.groupCount - 5
                                    val cartItemRow = CartAddedItemRow(it, itemID, cartItem.value)

                                    cartItemRow.setCartItemClickListener(object: CartAddedItemRow.cartItemInterface {
                                        // After a delete, entries above the removed position shift
                                        // down by one, so a row at 3 becomes 2 when position 2 is
                                        // removed.
                                        override fun handleDeleteItem(atPosition: Int) {
                                            // Update Position in HashMap
                                            val updatedItemPositions = hashMapOf<String,Int>()
                                            for (key in itemPositions) {
                                                if (key.value > atPosition) {
                                                    updatedItemPositions[key.key] = key.value - 1
                                                } else {
                                                    updatedItemPositions[key.key] = key.value
                                                }
                                            }
                                            itemPositions = updatedItemPositions

                                            didDeleteItem = true
                                            adapter.removeGroupAtAdapterPosition(atPosition)
                                        }

                                        override fun handleSizeChanged(productDataObj: ProductData, cartItemDataObj:CartItemData) {
                                            cart_loading.visibility = View.VISIBLE
                                            // A size change re-reads the items so that stock and
                                            // totals are checked again.
                                            fetchCartItems() // re-fetch
                                        }
                                    })

                                    adapter.add(ind, cartItemRow)
                                    itemPositions[itemID] = ind
                                }
                            }
                        }

                        // The order button slides in once every product fetch has come back.
                        if (fetchedProducts == cartData.items.size) {
                            // Finished adding all products:
                            updateTotal()
                            val animation = AnimationUtils.loadAnimation(this@CartActivity, R.anim.slide_in_bottom)
                            place_order.visibility = View.VISIBLE
                            place_order.startAnimation(animation)
                        }
                    }
                })
        }
    }

    // Returns true only if the chosen size is still among the product's size values and the
    // quantity does not exceed that size's stock. A size with no stock entry counts as available.
    // Example: stock 3 with quantity 4 returns false; quantity 3 returns true.
    fun itemCheckedAvailable(productData:ProductData, cartItemData:CartItemData):Boolean {
        val selectedSize = cartItemData.size
        val itemAmount = cartItemData.quantity

        if (productData.size.containsValue(selectedSize)) {
            // Size Still Exists:
            for (entry in productData.size.entries) {
                val sizeId = entry.value
                if (sizeId == selectedSize) {
                    if (productData.stock.containsKey(entry.value)) {
                        val stockAmount = productData.stock[entry.value]!!.toDouble()
                        if (itemAmount > stockAmount) {
                            return false
                        }
                    }
                }
            }
            return true
        }

        // Size does not Exist:
        return false
    }

    // Adds, in order, the zigzag, the Subtotal, Discount and Tax rows, and the Total row. These
    // five rows must stay last, since the offsets -5 to -1 used elsewhere depend on them.
    fun createSummaryAdapter() {
        adapter.add(CheckoutActivity.ZigZag())
        // Tax is fixed at 0, and the Total row starts at 0 until updateTotal fills it.
        val summaryTypes = listOf(Pair("Subtotal", subTotal), Pair("Discount", handleDiscount(discount, subTotal)), Pair("Tax", 0))

        for (item in summaryTypes) {
            val summaryItem = ReceiptSummary(item.first, item.second)
            adapter.add(CheckoutActivity.Summary(summaryItem))
        }

        adapter.add(CheckoutActivity.SummaryTotal("Total:", 0, false))
        // Setting the adapter again is needed because callers replace it with a new GroupAdapter.
        recyclerViewCart.adapter = adapter

    }

    // Caps the discount at subtotal plus delivery fee, so the total cannot go below zero. Example:
    // discount 500 on a subtotal of 300 gives 300, while a discount of 100 stays 100.
    fun handleDiscount(discount: Long, subTotal: Int): Int {
        val total = subTotal + deliveryFee
        return if (discount > total) total else discount.toInt()
    }

    // Sums quantity times price only over items that pass the stock check, truncating each line to
    // an Int. Then, 75 ms later, it writes the Subtotal and capped Discount into their rows.
    fun updateSubTotal() {
        subTotal = 0
        for (cartItem in cartData.items) {
            if (itemCheckedAvailable(cartItem.value.productData, cartItem.value)) {
                val price = cartItem.value.quantity * cartItem.value.productData.price
                subTotal += price.toInt()
            }
        }

        val handler = Handler()
        handler.postDelayed(object: Runnable {
            override fun run() {
                // update subtotal:
                val subTotalItem = adapter.getGroupAtAdapterPosition(adapter.groupCount-4) as? CheckoutActivity.Summary
                subTotalItem?.let {
                    it.receiptItem.value = subTotal
                }
                adapter.notifyItemChanged(adapter.groupCount-4)

                // update Discount:
                val discountItem = adapter.getGroupAtAdapterPosition(adapter.groupCount-3) as CheckoutActivity.Summary
                discountItem.let {
                    it.receiptItem = ReceiptSummary("Discount", handleDiscount(discount, subTotal))
                }
                adapter.notifyItemChanged(adapter.groupCount-3)
            }
        }, 75)
    }

    // Waits 100 ms, then recomputes the subtotal and sets Total to subtotal plus delivery fee
    // minus the capped discount. Example: 300 + 0 - 50 gives 250. The Subtotal and Discount rows
    // update 75 ms after that.
    fun updateTotal() {
        val handler = Handler()
        handler.postDelayed(object: Runnable {
            override fun run() {
                updateSubTotal()
                val total = subTotal + deliveryFee - (handleDiscount(discount, subTotal))

                // The Total row is always the last group.
                val totalItem = adapter.getGroupAtAdapterPosition(adapter.groupCount-1) as CheckoutActivity.SummaryTotal
                totalItem.let {
                    it.totalPrice = total
                }
                adapter.notifyItemChanged(adapter.groupCount-1)
            }
        }, 100)
    }
}
