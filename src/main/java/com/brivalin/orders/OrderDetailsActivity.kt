/*
 * Shows one order's receipt as a list of Groupie rows. onCreate takes the OrderData passed under
 * HomeFragment.MENU_ITEM and, when it has a receipt_id, calls fetchOrderDetails. That method reads
 * the receipt from the Firestore "receipts" collection and appends the rows in a fixed order,
 * starting with the OrderFirstRow. The toolbar can share a plain-text receipt through a messaging
 * package, or show a margin-paid dialog. The cancel and rating screens are started for a result,
 * and onActivityResult writes what they return back into orderData and the matching rows;
 * orderData and ratingPosition carry this state between the steps.
 */
package com.brivalin.orders

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brivalin.ProductSoldByRow
import com.brivalin.R
import com.brivalin.models.CartItemData
import com.brivalin.models.OrderData
import com.brivalin.models.ProductData
import com.brivalin.models.ReceiptSummary
import com.brivalin.models.SenderInfo
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.isAppInstalled
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import kotlinx.android.synthetic.main.activity_order_details.*
import java.text.DecimalFormat

class OrderDetailsActivity : AppCompatActivity(){

    companion  object {
        /**
         * Extra key used in both directions: it sends OrderData to CancelActivity and CartItemData
         * to RatingActivity, and onActivityResult reads their results back under the same key.
         */
        val ORDER_DETAIL = "ORDER_DETAIL"
    }



    /**
     * Used only by fetchOrderDetails, to read the receipt document.
     */
    val ref: FirebaseFirestore = Firebase.firestore
    /**
     * Rows are only ever appended, so adapter position 0 is the OrderFirstRow once a receipt has
     * loaded.
     */
    internal val adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Starts empty, then becomes the intent's order, then the fetched receipt, and is replaced
     * again by a cancel result.
     */
    var orderData: OrderData = OrderData()
    /**
     * The two request codes tell onActivityResult which screen returned, so they must differ.
     */
    val cancelOrderRequestCode = 1999
    val rateOrderRequestCode = 2000
    /**
     * -1 means no rating is in progress. The OrderedItem callback sets it to the row's position,
     * and it is set back to -1 only after the delayed refresh in onActivityResult has run.
     */
    var ratingPosition: Int = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_details)

        // The !! throws if the activity's theme supplies no action bar.
        supportActionBar!!.title = "Order Details"

        invalidateOptionsMenu()

        orderData =  intent.getParcelableExtra<OrderData>(HomeFragment.MENU_ITEM) ?: OrderData()
        val receiptId = orderData.receipt_id
        // With no extra, or an empty receipt_id, nothing is fetched, so the list stays empty and
        // orders_loading stays visible.
        if(receiptId.length > 0) {
            fetchOrderDetails(receiptId)
        }

        // The adapter is attached before the fetch returns, so rows appear as fetchOrderDetails
        // adds them.
        recyclerViewOrderDetail.adapter = adapter
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.order_share_btn, menu)

        // Nothing here rebuilds the menu after the fetch, so the payout item's visibility follows
        // orderData as it stands when the menu is created.
        if(orderData.reseller_payout) {
            menu?.let {
                // Only the item at index 0 of the inflated menu is changed; every other item keeps
                // the visibility set in the menu resource.
                val itemRef = it.getItem(0)
                itemRef.isVisible = true
            }
        }

        return true
    }


    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        findViewById<View>(R.id.toolbar_save)

        return super.onPrepareOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.order_toolbar_share -> {
                // The pattern groups digits in threes and shows no fraction, so a total of 12345.6
                // is shown as "12,346".
                val totalFormat = DecimalFormat("#,###,###").format(orderData.total)

                AlertDialog.Builder(this)
                    .setTitle("Share Receipt?")
                    .setMessage("This will share:\n1) summary of the item(s)\n2) the delivery address\n3) the total the customer will pay\n\nThe price of the product or your margin is NOT shared\n\nTotal: Rs$totalFormat")
                    .setCancelable(true)
                    .setPositiveButton(
                        "Share",
                        object: DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i:Int) {

                                // With no delivery phone, tapping Share just closes the dialog and
                                // sends nothing.
                                if (orderData.address.phone.isNotEmpty() ) {

                                   var itemStr = ""
                                    for (item in orderData.items)
                                    {
                                        val quantity = item.value.quantity.toInt()
                                        val itemTitle = item.value.title
                                        val size = item.value.size
                                        // Adds one line per item, in the map's iteration order;
                                        // quantity 2, title Shirt and size M give: 2 x  Shirt in
                                        // "M".
                                        itemStr += "$quantity x  $itemTitle in \"$size\"\n"
                                    }

                                    val pm = packageManager
                                    val intent = Intent(Intent.ACTION_SEND).apply {
                                        // NEW_TASK is needed because the intent is started from
                                        // applicationContext, not from the activity.
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT,
                                            "*Your Receipt*\n" +
                                                    "\n" +
                                                    "Order ID: ${orderData.receipt_id}\n" +
                                                    "Your order has been placed. You'll pay cash *Rs $totalFormat* on delivery.\n" +
                                                    "\n" +
                                                    "Item(s):\n$itemStr" +
                                                    "\n\n" +
                                                    "Delivery Address:\n" +
                                                    "${orderData.address.name}\n" +
                                                    "${orderData.address.phone}\n" +
                                                    "${orderData.address.primary}, ${orderData.address.secondary}, ${orderData.address.city}, ${orderData.address.province}\n" +
                                                    "\n\n" +
                                                    "${orderData.reseller_name},\nThank you."
                                        )
                                    }

                                    var whatsappPackage: String = HomeFragment.WHATSAPP_PACKAGE
                                    val isWhatsappThere = isAppInstalled(this@OrderDetailsActivity, whatsappPackage)

                                    // When isAppInstalled reports the configured package missing,
                                    // the code targets com.whatsapp instead.
                                    if (!isWhatsappThere)
                                        whatsappPackage = "com.whatsapp"

                                   try {
                                       intent.setPackage(whatsappPackage)
                                       // If no activity in the chosen package handles the intent,
                                       // nothing happens and the user sees no message.
                                       if (intent.resolveActivity(pm) != null) {
                                           applicationContext.startActivity(intent)
                                       }
                                   } catch (e: Exception) {
                                       // Any failure to start the intent is only printed; the
                                       // dialog is already gone.
                                       e.printStackTrace()
                                   }
                                }

                            }
                        })
                    .show()
                true
            }
            R.id.order_toolbar_payout -> {
                // Formats the margin with the same digit grouping as the share dialog, for example
                // 1250 shows as "1,250".
                val payout = DecimalFormat("#,###,###").format(orderData.margin)

                AlertDialog.Builder(this)
                    .setTitle("Margin Paid")
                    .setIcon(ContextCompat.getDrawable(this,R.drawable.payment_cash_24dp))
                    .setMessage("ID: ${orderData.receipt_id}\n\nRs$payout were credited to your preferred payout method")
                    .setCancelable(true)
                    .setPositiveButton(
                        "Okay", null)
                    .show()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The two request-code checks are separate. A result that is not RESULT_OK, or that has no
        // data, changes nothing and goes on to super.
        if (requestCode == cancelOrderRequestCode
            && resultCode == Activity.RESULT_OK &&
            data!= null
        ) {


            val returnedData = data.getParcelableExtra<OrderData>(ORDER_DETAIL)
            returnedData?.let {
                // Only orderData and row 0 take the returned order; the item rows, address and
                // summary rows keep the objects they were built with.
                orderData = returnedData
                // Position 0 holds the OrderFirstRow because fetchOrderDetails adds it before any
                // other row. The cast depends on that order. The list is still empty when the
                // screen was re-created and its receipt, which holds the change, isn't read again yet.
                if (adapter.groupCount > 0) {
                    val firstRow = adapter.getGroupAtAdapterPosition(0) as OrderFirstRow
                    firstRow.orderData = orderData
                    adapter.notifyItemChanged(0)
                }
            }

        }

        if (requestCode == rateOrderRequestCode
            && resultCode == Activity.RESULT_OK &&
            data!= null
        ) {

            // The returned CartItemData is matched to the order's items by comparing its item_id
            // with the map keys, which fetchOrderDetails copied into item_id.
            val returnedData = data.getParcelableExtra<CartItemData>(ORDER_DETAIL)
            returnedData?.let {
                for (item in orderData.items) {
                    if(item.key == returnedData.item_id) {

                        item.value.rating = returnedData.rating

                        orderData.items[item.key]?.let {
                            it.rating = returnedData.rating

                            // ratingPosition is -1, and the list empty until its receipt (which
                            // holds the rating) is read again, when the screen was re-created.
                            val updatingView = (if (ratingPosition in 0 until adapter.itemCount) adapter.getGroupAtAdapterPosition(ratingPosition) else null) as? OrderedItem
                            updatingView?.let {
                                // The row holds its own CartItemData, built in fetchOrderDetails
                                // apart from the map value, so its rating has to be set
                                // separately.
                                it.item.rating = returnedData.rating
                            }
                        }
                    }
                }
                adapter.notifyItemChanged(ratingPosition)
                if(ratingPosition != -1) {
                    // Handler() binds to the current thread's looper, here the main thread. The
                    // row is refreshed once at once and again 150 ms later, and only then does
                    // ratingPosition go back to -1.
                    Handler().postDelayed({
                        adapter.notifyItemChanged(ratingPosition)
                        ratingPosition = -1
                    }, 150)
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Does nothing when no user is signed in. If the read fails or the document does not exist, no
     * rows are added and the loading view stays up.
     */
    fun fetchOrderDetails(receiptID: String) {

        val mAuth = FirebaseAuth.getInstance()

        if(mAuth.currentUser != null) {

            ref.collection("receipts").document(receiptID).get().addOnSuccessListener {
                if (it.exists()) {

                    val data = it.toObject(OrderData::class.java)
                    data?.let {
                        // receipt_id is set from the argument, so the order carries the document
                        // ID whatever the stored fields hold.
                        data.receipt_id = receiptID
                        orderData = data

                        val orderFirstRow = OrderFirstRow(orderData)

                        orderFirstRow.orderFirstRowClickListener (object: OrderFirstRow.orderFirstRowInterface {
                            override fun handleCancelOrder (orderData: OrderData) {
                                val returnIntent = Intent(this@OrderDetailsActivity, CancelActivity::class.java)
                                returnIntent.putExtra(ORDER_DETAIL, orderData)
                                startActivityForResult(returnIntent, cancelOrderRequestCode)
                            }
                        })

                        // This row must be added first, because onActivityResult casts adapter
                        // position 0 to OrderFirstRow.
                        adapter.add(orderFirstRow)

                        // Builds one OrderedItem per entry of the items map, copying the stored
                        // order item into the CartItemData and ProductData shape that the row
                        // takes.
                        for (item in orderData.items)
                        {
                            val product = ProductData()
                            val cartItem = CartItemData()

                            val orderItem = item.value

                            cartItem.item_id = item.key
                            cartItem.product_id = orderItem.product_id
                            cartItem.quantity = orderItem.quantity
                            cartItem.size = orderItem.size
                            cartItem.rating = orderItem.rating
                            // receipt_id is copied onto each item, so RatingActivity receives the
                            // receipt together with the item.
                            cartItem.receipt_id = receiptID

                            product.product_id = orderItem.product_id
                            product.price = orderItem.price
                            product.title = orderItem.title
                            product.thumb = orderItem.thumb
                            product.weight = orderItem.weight
                            product.selectedSize = orderItem.size
                            cartItem.productData = product


                            val orderRow = OrderedItem(cartItem, orderData)

                            orderRow.orderRatingClickListener(object: OrderedItem.orderedItemInterface{
                                override fun handleOrderRating(item: CartItemData, position: Int) {

                                    val returnIntent = Intent(this@OrderDetailsActivity, RatingActivity::class.java)
                                    // The row reports its own position, which is saved so
                                    // onActivityResult can find the row to refresh.
                                    ratingPosition = position
                                    returnIntent.putExtra(ORDER_DETAIL, item)
                                    startActivityForResult(returnIntent, rateOrderRequestCode)
                                }
                            })

                            adapter.add(orderRow)
                        }



                        // The payout row is added only when the margin is at least 30, the margin
                        // is unpaid and the status is neither cancelled nor returned. For example,
                        // margin 45 with status "delivered" adds the row, while margin 29 does
                        // not.
                        if (data.margin >= 30 && !data.reseller_payout &&
                            data.status != "cancelled" &&
                            data.status != "returned") {
                            val payout = PaymentDateRow(orderData)
                            adapter.add(payout)
                        }


                        val addr = CheckoutActivity.Addr(orderData.address, true)
                        adapter.add(addr)

                        val zigZag = CheckoutActivity.ZigZag(false)
                        adapter.add(zigZag)


                        // Each amount is cut to an Int for display. Order Total is computed here,
                        // before truncation: subtotal 1500.5 plus delivery 200 minus discount
                        // 100.2 gives 1600.3, shown as 1600.
                        val summaryItems = listOf(
                            "Subtotal" to (orderData.sub_total.toInt()),
                            "Discount" to orderData.discount.toInt(),
                            "Delivery" to orderData.delivery_fee.toInt(),
                            "Order Total" to (orderData.sub_total + orderData.delivery_fee - orderData.discount).toInt(),
                            "Your Margin" to orderData.margin.toInt()
                        )
                        for ((key,value) in summaryItems) {
                            val option = ReceiptSummary(key, value)
                            val summary = CheckoutActivity.Summary(option)
                            adapter.add(summary)
                        }

                        // Total to Collect comes from orderData.total, not from the Order Total
                        // computed above.
                        val orderSummaryTotal = OrderSummaryTotal(
                            "Total to Collect:",
                            orderData.total.toInt(),
                            orderData.time_stamp
                        )

                        adapter.add(orderSummaryTotal)

                        val senderInfo = SenderInfo()
                        senderInfo.name = orderData.reseller_name
                        senderInfo.senderID = orderData.reseller_id

                        val infoRow = CheckoutActivity.SenderInfoRow(senderInfo, true)
                        adapter.add(infoRow)

                        // The proof row is shown only when a proof exists and the status is past
                        // pending and booked.
                        if (orderData.proof.isNotEmpty() &&
                            orderData.status != "pending" &&
                            orderData.status != "booked"
                        ) {
                            val proofRow = OrderProofRow(orderData.proof)
                            adapter.add(proofRow)
                        }

                        val soldByRow = ProductSoldByRow(orderData.supplier_name)
                        adapter.add(soldByRow)

                        // The loading view is hidden only here, after every row has been added.
                        orders_loading.visibility = View.GONE
                    }

                }
            }
        }
    }

}
