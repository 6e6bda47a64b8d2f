/*
 * Shows a summary of a checkout item passed in the launching intent, then writes the order to
 * Firestore as one batch when the confirm control is tapped. In onCreate the item is read, and
 * after a 200 ms delay the Groupie adapter is filled with sender, item, address and price rows.
 * That delayed block also computes orderTotal and the formatted amount string, which the success
 * dialog and share text reuse later. The confirm listener validates the item and ignores repeat
 * taps using submitted and lastSubmitTime. It then builds the receipt, history, cart, user counter
 * and discount writes and commits them together. On success a dialog can share the order text and
 * finishes with RESULT_OK; on failure the error is shown and submitting is allowed again.
 */
package com.brivalin.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.CustomLoadingDialog
import com.brivalin.R
import com.brivalin.models.CheckoutItem
import com.brivalin.models.ReceiptSummary
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.isAppInstalled
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import java.text.DecimalFormat
import org.json.JSONObject

class SummaryActivity : AppCompatActivity() {

    /**
     * Replaced in onCreate by the intent extra; if the extra is absent it stays an empty
     * CheckoutItem, whose empty ids fail the confirm validation.
     */
    var checkoutItem = CheckoutItem()
    private val adapter = GroupAdapter<GroupieViewHolder>()
    val ref = Firebase.firestore
    /**
     * Set just before the batch commit and cleared in both commit callbacks, so a tap while a
     * write is in flight returns at once.
     */
    var submitted = false
    /**
     * Elapsed-realtime milliseconds of the last tap that passed the submitted check and the 1000
     * ms window, recorded even if that tap then fails validation or finds no signed-in user.
     */
    var lastSubmitTime: Long = 0
    lateinit var loadingDialog: CustomLoadingDialog
    /**
     * Subtotal plus delivery fee minus the capped discount, without margin; assigned only inside
     * the delayed block in onCreate.
     */
    private var orderTotal: Double = 0.0
    /**
     * orderTotal plus margin as grouped text, e.g. 12345.0 + 500 gives "12,845"; reused by the
     * bottom price label, the success dialog and the share message.
     */
    var amount = ""

    lateinit var mixpanel: MixpanelAPI

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)
        supportActionBar!!.title = "Summary"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Created once here, shown when a batch starts and hidden in both the success and failure
        // callbacks.
        loadingDialog = CustomLoadingDialog(this@SummaryActivity, "PLACING ORDER")

        checkoutItem = intent.getParcelableExtra(HomeFragment.MENU_ITEM) ?: CheckoutItem()
        mixpanel = MixpanelAPI.getInstance(this@SummaryActivity, "YOUR_MIXPANEL_TOKEN")

        // Runs on the main thread after 200 ms: it hides the progress bar, slides in the confirm
        // control and builds every row.
        Handler().postDelayed({
            val animation1 =
                AnimationUtils.loadAnimation(this@SummaryActivity, R.anim.slide_in_bottom)
            findViewById<ConstraintLayout>(R.id.confirmBtn).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.confirmBtn).startAnimation(animation1)
            findViewById<ProgressBar>(R.id.summary_loading).visibility = View.GONE

            // Adapter order is the sender row, one row per cart item, address, zigzag divider,
            // five price rows, total to collect and the policy row.
            adapter.add(CheckoutActivity.SenderInfoRow(checkoutItem.senderInfo, true))

            for (i in checkoutItem.cartData.items) {
                adapter.add(CheckoutActivity.AddedItem(i.value))
            }
            adapter.add(CheckoutActivity.Addr(checkoutItem.userAddress, true))
            adapter.add(CheckoutActivity.ZigZag())

            // Example: subtotal 1000, delivery 150 and discount 2000 give a capped discount of
            // 1150, so orderTotal is 0.
            orderTotal =
                checkoutItem.sub_total + checkoutItem.delivery_fee - handleDiscount(
                    checkoutItem.discount,
                    checkoutItem.sub_total,
                    checkoutItem.delivery_fee
                )

            // Each figure is cut to Int before display, so a subtotal of 999.9 shows as 999.
            val summaryRows = listOf(
                Pair("Subtotal", checkoutItem.sub_total.toInt()),
                Pair(
                    "Discount",
                    handleDiscount(
                        checkoutItem.discount,
                        checkoutItem.sub_total,
                        checkoutItem.delivery_fee
                    )
                ),
                Pair("Delivery", checkoutItem.delivery_fee.toInt()),
                Pair("Order Total", orderTotal.toInt()),
                Pair("Your Margin", checkoutItem.margin.toInt())
            )

            for ((label, value) in summaryRows) {
                adapter.add(CheckoutActivity.Summary(ReceiptSummary(label, value)))
            }

            // DecimalFormat groups thousands and drops decimals using its default half-even
            // rounding, so 1234.5 becomes "1,234".
            val formatter = DecimalFormat("#,###,###")
            amount = formatter.format(orderTotal + checkoutItem.margin)
            findViewById<TextView>(R.id.subTotalPrice).text = "Rs $amount"

            // Unlike amount, this row receives the total cut with toInt, and it includes the
            // reseller margin.
            adapter.add(
                CheckoutActivity.SummaryTotal(
                    "Total to Collect:",
                    (orderTotal + checkoutItem.margin).toInt(),
                    false
                )
            )
            adapter.add(CheckoutActivity.CheckoutPolicy())
        }, 200L)

        findViewById<ConstraintLayout>(R.id.confirmBtn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {

                if (submitted) return

                // Taps less than 1000 ms after the last accepted tap are ignored even when nothing
                // is in flight.
                if (SystemClock.elapsedRealtime() - lastSubmitTime < 1000) {
                    return
                }

                lastSubmitTime = SystemClock.elapsedRealtime()

                // Any empty address id, sender name or supplier id, an empty cart, or a subtotal
                // of zero or less shows the error and stops before anything is written.
                if (checkoutItem.userAddress.address_id.isEmpty() || checkoutItem.senderInfo.name.isEmpty() || checkoutItem.cartData.supplier_id.isEmpty() || checkoutItem.cartData.items.isEmpty() || checkoutItem.sub_total <= 0) {
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    return
                }

                // With no signed-in user the tap ends silently, without showing the error or the
                // loading dialog.
                val currentUser = FirebaseAuth.getInstance().currentUser ?: return

                findViewById<TextView>(R.id.errorMsg).visibility = View.INVISIBLE
                loadingDialog.showLoadingDialog()

                // All writes below go into one WriteBatch, so the receipt, history, cart deletion,
                // counter and discount change apply together or not at all.
                val batch = ref.batch()

                val receipt = ref.collection("receipts").document()
                val userReceipt =
                    ref.collection("reseller_history").document(currentUser.uid)
                        .collection("receipts")
                        .document(receipt.id)
                val supplierReceipt = ref.collection("supplier_history")
                    .document(checkoutItem.cartData.supplier_id).collection("receipts")
                    .document(receipt.id)
                val cartDoc =
                    ref.collection("cart").document(currentUser.uid)

                val items = HashMap<String, Any>()
                var confirmationMessage = ""
                // Each cart entry is deleted from the cart items subcollection by its key and
                // copied into items under the same key; it also adds a line like 2 x  Shirt in "M"
                // to the share text.
                for (i in checkoutItem.cartData.items) {
                    batch.delete(cartDoc.collection("items").document(i.key))
                    val product = hashMapOf(
                        "product_id" to i.value.productData.product_id,
                        "title" to i.value.productData.title,
                        "thumb" to i.value.productData.thumb,
                        "price" to i.value.productData.price,
                        "quantity" to i.value.quantity,
                        "size" to i.value.size,
                        "sku" to i.value.productData.sku,
                        "weight" to i.value.productData.weight
                    )
                    items[i.key] = product
                    confirmationMessage += "${i.value.quantity.toInt()} x  ${i.value.productData.title} in \"${i.value.size}\"\n"
                }

                // The main receipt holds the full order, and its total includes margin so it
                // matches amount.
                val data = hashMapOf(
                    "reseller_payout" to false,
                    "reseller_id" to currentUser.uid,
                    "reseller_name" to checkoutItem.senderInfo.name,
                    "supplier_id" to checkoutItem.cartData.supplier_id,
                    "supplier_name" to checkoutItem.cartData.supplier,
                    "time_stamp" to FieldValue.serverTimestamp(),
                    "dispatch" to checkoutItem.cartData.dispatch,
                    "address" to checkoutItem.userAddress,
                    "item_count" to checkoutItem.cartData.item_count,
                    "status" to "pending",
                    "items" to items,
                    "sub_total" to checkoutItem.sub_total,
                    "discount" to handleDiscount(
                        checkoutItem.discount,
                        checkoutItem.sub_total,
                        checkoutItem.delivery_fee
                    ),
                    "delivery_fee" to checkoutItem.delivery_fee,
                    "margin" to checkoutItem.margin,
                    "total" to orderTotal + checkoutItem.margin
                )
                // History entries carry only a status and this fixed Long, not the server
                // timestamp used on the main receipt.
                val receiptStatus = hashMapOf(
                    "time_stamp" to 32533470000000L,
                    "status" to "pending",
                )

                var isSuspicious = false

                // The order is marked when the address or sender name contains any of the listed
                // substrings (case-insensitive), or when margin is 3000 or more. It is also marked
                // when the trimmed sender name and the exact phone match the recipient's. Marking
                // only adds a "flag" field; the order is still submitted.
                if (checkoutItem.userAddress.primary.contains("382-B", true) || checkoutItem
                        .userAddress.primary.contains("382", true) || checkoutItem.userAddress.primary.contains(
                        "park view",
                        true
                    )
                    ||
                    checkoutItem.userAddress.secondary.contains("382-B", true)
                    || checkoutItem.userAddress.secondary.contains("park view", true) ||
                    checkoutItem.senderInfo.name.contains("Fashion Pvt ltd", true) ||
                    checkoutItem.margin >= 3000
                ) {
                    isSuspicious = true
                } else if (checkoutItem.senderInfo.name.trim() == checkoutItem.userAddress.name.trim()
                    && checkoutItem.senderInfo.phone == checkoutItem.userAddress.phone
                ) {
                    isSuspicious = true
                }

                if (isSuspicious) {
                    data["flag"] = "red"
                }
                // Merge on a freshly generated document writes all fields of data.
                batch.set(receipt, data, SetOptions.merge())
                batch.set(userReceipt, receiptStatus, SetOptions.merge())
                batch.set(supplierReceipt, receiptStatus, SetOptions.merge())

                // FieldValue.increment with merge adds one to new_order, starting the field if the
                // user document lacks it.
                val increment = hashMapOf("new_order" to FieldValue.increment(1))
                val user = ref.collection("users").document(currentUser.uid)
                batch.set(user, increment, SetOptions.merge())

                // The parent cart document is deleted separately because Firestore does not remove
                // subcollections with their parent; the item documents were queued for deletion
                // above.
                batch.delete(cartDoc)

                // The discount balance is reduced by the capped amount, not the raw one; a raw
                // 2000 capped to 1150 subtracts 1150.
                if (checkoutItem.discount > 0) {
                    val deductedDiscount = handleDiscount(
                        checkoutItem.discount,
                        checkoutItem.sub_total,
                        checkoutItem.delivery_fee
                    )
                    val discountDoc =
                        ref.collection("discounts").document(currentUser.uid)
                    val deductedItem =
                        hashMapOf("amount" to FieldValue.increment(-deductedDiscount.toDouble()))
                    batch.set(discountDoc, deductedItem, SetOptions.merge())
                }
                // Set before commit so that taps during the network write are ignored.
                submitted = true

                batch.commit()
                    .addOnSuccessListener {
                        // On success the loading dialog is replaced by a non-cancelable dialog
                        // whose two buttons each dismiss it, set RESULT_OK and finish the
                        // activity.
                        loadingDialog.hideLoadingDialog()
                        val dialogBuilder = AlertDialog.Builder(this@SummaryActivity)
                        val inflater = this@SummaryActivity.layoutInflater
                        val dialogView =
                            inflater.inflate(R.layout.custom_success_dialog, null)
                        dialogBuilder.setView(dialogView)
                        dialogBuilder.setCancelable(false)
                        val alertDialog = dialogBuilder.create()
                        alertDialog.show()

                        val amountMsg = "Your Customer Will Pay\n Rs $amount"
                        dialogView.findViewById<TextView>(R.id.order_total).text = amountMsg
                        dialogView.findViewById<TextView>(R.id.confirmed_order_id).text =
                            receipt.id

                        dialogView.findViewById<Button>(R.id.share_with_cutomer)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {

                                    // With an empty recipient phone nothing is shared, but the
                                    // dialog is still dismissed and the activity finishes.
                                    val number = checkoutItem.userAddress.phone
                                    if (number.isNotEmpty()) {
                                        val pm =
                                            this@SummaryActivity.packageManager //declare Package Manager
                                        val share = Intent(Intent.ACTION_SEND)
                                        // NEW_TASK is needed because the intent is started from
                                        // the application context rather than the activity.
                                        share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        share.type = "text/plain"
                                        val shareBody =
                                            "*Order Placed*\n\nOrder ID: ${receipt.id}\nYour order has been placed. You'll pay cash *Rs $amount* on delivery.\n\n" +
                                                    "Item(s):\n$confirmationMessage" + "\n\nDelivery Address:\n${checkoutItem.userAddress.name}\n$number\n" +
                                                    "${checkoutItem.userAddress.primary},\n" +
                                                    "${checkoutItem.userAddress.secondary},\n" +
                                                    "${checkoutItem.userAddress.city},\n" +
                                                    "${checkoutItem.userAddress.province}\n\n\nThank you."

                                        share.putExtra(
                                            Intent.EXTRA_TEXT,
                                            shareBody
                                        )
                                        // Targets HomeFragment.WHATSAPP_PACKAGE when it is
                                        // installed, otherwise the fallback package name. The
                                        // resolveActivity check skips launching when neither
                                        // package handles the intent, and an exception is only
                                        // printed before the flow goes on to finish.
                                        val whatsappPackage =
                                            if (isAppInstalled(
                                                    this@SummaryActivity,
                                                    HomeFragment.WHATSAPP_PACKAGE
                                                )
                                            ) HomeFragment.WHATSAPP_PACKAGE else "com.whatsapp"
                                        try {
                                            share.setPackage(whatsappPackage)
                                            if (share.resolveActivity(pm) != null) {
                                                this@SummaryActivity.applicationContext.startActivity(
                                                    share
                                                )
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    alertDialog.dismiss()
                                    setResult(Activity.RESULT_OK)
                                    this@SummaryActivity.finish()
                                }
                            })

                        dialogView.findViewById<Button>(R.id.done_summary)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    alertDialog.dismiss()
                                    setResult(Activity.RESULT_OK)
                                    this@SummaryActivity.finish()
                                }
                            })

                        // Cleared as soon as the dialog appears, before either button is pressed.
                        submitted = false

                        // The analytics event reports the subtotal and item count, not the
                        // collected total, and is tied to the signed-in uid.
                        val props = JSONObject()
                        props.put("Order Value", checkoutItem.sub_total)
                        props.put("Item Count", checkoutItem.cartData.item_count)
                        mixpanel.people.identify(currentUser.uid)
                        mixpanel.track("Order", props)
                    }
                    .addOnFailureListener {
                        // Because the batch is atomic, no order data was written on failure;
                        // clearing submitted lets the user tap confirm again.
                        loadingDialog.hideLoadingDialog()
                        findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                        Toast.makeText(
                            this@SummaryActivity.applicationContext,
                            "Oops. Something went wrong.",
                            Toast.LENGTH_SHORT
                        ).show()
                        submitted = false
                    }
            }
        })

        // Attached at once while still empty; rows appear only when the delayed block adds them.
        findViewById<RecyclerView>(R.id.recyclerViewSummary).adapter = adapter
    }

    override fun onDestroy() {
        // mixpanel is assigned in onCreate, so the check covers an activity destroyed before that
        // point; flush sends any queued events.
        if (this::mixpanel.isInitialized) {
            mixpanel.flush()
        }
        super.onDestroy()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The up arrow finishes without setting a result, unlike the success dialog buttons.
        android.R.id.home -> {
            finish()
            true
        }

        else -> {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Caps the discount at subtotal plus delivery fee, then truncates to Int: (200.7, 1000, 150)
     * returns 200, and (2000, 1000, 150) returns 1150. Every price row, the receipt and the
     * discount deduction call this with the same arguments, so they agree.
     */
    fun handleDiscount(discount: Double, subTotal: Double, deliveryFee: Double): Int {
        return if (discount > subTotal + deliveryFee) {
            (subTotal + deliveryFee).toInt()
        } else {
            discount.toInt()
        }
    }

}
