/*
 * Lets the user cancel an order passed in through the intent, after choosing a reason and
 * confirming. onCreate reads the order, fills a list with its items followed by a reason picker,
 * and wires the cancel button. Orders without a tracking id are cancelled by one Firestore batch
 * that writes three documents. Orders with a tracking id go through the "blue_cancel_order"
 * callable function, and booked orders older than three hours are refused before any call. On
 * success the updated order is returned to the caller with RESULT_OK under
 * OrderDetailsActivity.ORDER_DETAIL and the screen closes.
 */
package com.brivalin.orders

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.CustomLoadingDialog
import com.brivalin.R
import com.brivalin.models.CartItemData
import com.brivalin.models.OrderData
import com.brivalin.models.ProductData
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class CancelActivity : AppCompatActivity() {
    /**
     * Created in onCreate, before any click or callback can reach it. It is shown when the user
     * confirms and hidden on each outcome path.
     */
    lateinit var loadingDialog: CustomLoadingDialog
    val ref = Firebase.firestore
    private val adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Replaced by the intent extra in onCreate. Its fields are changed in place on a successful
     * cancel and then sent back as the result.
     */
    var orderData = OrderData()
    /**
     * Set only by the reason picker's callback. Empty means no reason is selected, and the cancel
     * button then only shows a toast.
     */
    var cancel_reason = ""
    var cancel_comment = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel)
        supportActionBar!!.title = "Cancel Order"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        orderData = intent.getParcelableExtra<OrderData>(OrderDetailsActivity.ORDER_DETAIL) ?: OrderData()
        loadingDialog = CustomLoadingDialog(this, "PLEASE WAIT")

        // The list, including the reason picker, is built only when the order has a receipt id and
        // at least one item. Otherwise no reason can be picked, so cancelling stays blocked.
        if (orderData.receipt_id.isNotEmpty() && orderData.items.size > 0){
            handleCreateAdapter()
        }

        findViewById<TextView>(R.id.cancel_order).setOnClickListener {
            if (this.cancel_reason.isEmpty()) {
                Toast.makeText(applicationContext, "Please select a reason for " +
                        "cancellation.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val dialog = AlertDialog.Builder(this)
                .setTitle("Cancel Order")
                .setMessage("Are you sure you want to cancel this order? This action " +
                        "cannot be undone.\n")
                .setCancelable(true)
                .setNegativeButton("No", null)
                .setPositiveButton("Yes, Cancel") { di: DialogInterface, i: Int ->
                    loadingDialog.showLoadingDialog()

                    // A non-empty tracking id sends the order to the courier path. Without one,
                    // the order is cancelled by the Firestore batch alone.
                    if (orderData.tracking_id.isNotEmpty()) {
                        // hours elapsed since the order was booked
                        val timeDiff = (Date().time - orderData.time_booked.time).div(3600000)
                        Log.d("cancelling", timeDiff.toString())
                        // Only booked orders more than three full hours old are refused. With the
                        // truncation above, 3h59m may still be cancelled and 4h may not. Any other
                        // status goes to the courier regardless of age.
                        if (orderData.status == "booked" && timeDiff > 3) {
                            AlertDialog.Builder(this)
                                .setTitle("Couldn't Cancel Order")
                                .setMessage("Your order was booked and may have been dispatched.\n\n" +
                                        "To cancel order now, please contact support as soon as possible.")
                                .setCancelable(true)
                                .setPositiveButton("okay") { di: DialogInterface, i: Int ->
                                    this.finish()
                                }
                                .show()
                            // The toast repeats the dialog's message. Pressing "okay" in the
                            // dialog closes the activity without setting a result.
                            Toast.makeText(applicationContext, "Order booked. To " +
                                    "cancel order now, please contact support ASAP.", Toast.LENGTH_LONG).show()
                        } else beginCancelWithCourier()
                    } else cancelFromBrivalin()
                }
                .show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(this, R.color.customRed))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return if (id == android.R.id.home) {
            // Leaving by the up arrow sets no result, so the caller receives the default
            // RESULT_CANCELED.
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Each order item is a map entry. Its value is copied into a CartItemData with a nested
     * ProductData so the checkout row class can render it. The rows follow the map's iteration
     * order, and the reason picker is appended last.
     */
    fun handleCreateAdapter(){
        for (item in orderData.items){
            val product = ProductData()
            val cartItem = CartItemData()
            val cartItemData = item.value

            cartItem.product_id = cartItemData.product_id
            cartItem.quantity = cartItemData.quantity
            cartItem.size = cartItemData.size

            product.product_id = cartItemData.product_id
            product.price = cartItemData.price
            product.title = cartItemData.title
            product.thumb = cartItemData.thumb
            product.weight = cartItemData.weight
            product.selectedSize = cartItemData.size

            cartItem.productData = product
            adapter.add(CheckoutActivity.AddedItem(cartItem))
        }
        adapter.add(OrderCancelReason().apply {
            this.setCancelReasonClickListener(object: OrderCancelReason.cancelReasonInterface{
                override fun handleSelectReason(reason: String) {
                    // "Select Cancellation Reason" is the placeholder choice. It clears the reason
                    // and moves the cancel button 190 pixels down. Any real choice stores the
                    // reason and slides the button back to zero offset.
                    if (reason != "Select Cancellation Reason") {
                        cancel_reason = reason
                        findViewById<TextView>(R.id.cancel_order).animate().translationY(0f)
                            .setDuration(350)
                    }
                    else {
                        cancel_reason = ""
                        findViewById<TextView>(R.id.cancel_order).animate().translationY(190f)
                            .setDuration(350)
                    }
                }

                override fun updateComment(comment: String) {
                    // The comment is stored trimmed, so whitespace-only input becomes empty.
                    cancel_comment = comment.trim()
                }
            })
        })
        findViewById<RecyclerView>(R.id.recyclerViewCancelOrder).apply {
            // The qualified name is needed because inside apply a bare `adapter` would resolve to
            // the RecyclerView's own property.
            adapter = this@CancelActivity.adapter
        }
    }

    fun cancelFromBrivalin(){
        // Nothing happens when no user is signed in. The user's uid is used both as the history
        // path and as the recorded canceller.
        FirebaseAuth.getInstance().currentUser?.let { user ->
            val firestore = Firebase.firestore
            val batch = firestore.batch()
            // The two history copies receive only the new status. The full cancellation details go
            // to the main receipt document.
            val historyUpdate = hashMapOf(
                "status" to "cancelled"
            )

            val receiptUpdate = hashMapOf(
                "status" to "cancelled",
                "cancel_reason" to cancel_reason,
                "cancel_comment" to cancel_comment,
                "cancel_by" to user.uid,
                "cancel_time" to FieldValue.serverTimestamp()
            )

            // Merge writes keep every other field already in each document. The three writes are
            // committed together, so they all apply or none do.
            batch.set(
                firestore.collection("reseller_history")
                    .document(user.uid).collection("receipts")
                    .document(orderData.receipt_id), historyUpdate, SetOptions.merge())

            batch.set(
                firestore.collection("supplier_history")
                    .document(orderData.supplier_id)
                    .collection("receipts").document(orderData.receipt_id), historyUpdate,
                SetOptions.merge())

            batch.set(
                firestore.collection("receipts").document(orderData.receipt_id), receiptUpdate,
                SetOptions.merge())

            batch.commit().addOnSuccessListener {
                loadingDialog.hideLoadingDialog()
                // Only the local copy is updated here, with the values just written. It is then
                // handed back to the caller, so the caller does not need to re-read the document.
                orderData.cancel_by = user.uid
                orderData.cancel_reason = cancel_reason
                orderData.status = "cancelled"
                setResult(Activity.RESULT_OK, Intent().putExtra(OrderDetailsActivity.ORDER_DETAIL,
                    orderData))
                finish()
            }
                .addOnFailureListener {
                loadingDialog.hideLoadingDialog()
                Toast.makeText(applicationContext, "Err. Couldn't process your request.",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    fun beginCancelWithCourier(){
        // The order's tracking id is sent under the key "consignee_number".
        val cancelFunction = handleCancelOrderFromCourier(orderData.tracking_id,
            orderData.receipt_id, orderData.supplier_id, orderData.reseller_id, cancel_reason,
            cancel_comment)
        cancelFunction.addOnCompleteListener(object: OnCompleteListener<ArrayList<HashMap<String, Any>>>{
            override fun onComplete(task: Task<ArrayList<HashMap<String, Any>>>) {
                // The success branch only hides the loading dialog. Closing the screen and setting
                // the result happen inside the continuation, when the returned status is "1".
                if (task.isSuccessful) {
                    loadingDialog.hideLoadingDialog()
                } else {
                    loadingDialog.hideLoadingDialog()
                    AlertDialog.Builder(this@CancelActivity)
                        .setTitle("Error Cancelling Order")
                        .setMessage("Something went wrong. Please try again later. If this issue persists, please contact support.")
                        .setCancelable(true)
                        .setPositiveButton("okay") { di: DialogInterface, i: Int ->
                            finish()
                        }
                        .show()
                    Toast.makeText(applicationContext, "Err. Couldn't process your request.",
                        Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun handleCancelOrderFromCourier(
        consignee_number: String, receipt_id: String, supplier_id: String,
        reseller_id: String, reason: String, comment: String
    ): Task<ArrayList<HashMap<String, Any>>> {
        val functions = Firebase.functions
        val data = hashMapOf(
            "consignee_number" to consignee_number,
            "receipt_id" to receipt_id,
            "supplier_id" to supplier_id,
            "reseller_id" to reseller_id,
            "reason" to reason,
            "comment" to comment
        )

        // The continuation reads the callable's response. If the call failed, reading task.result
        // rethrows its exception, so the returned task fails and beginCancelWithCourier shows its
        // error dialog.
        return functions.getHttpsCallable("blue_cancel_order").call(data)
            .continueWith(object: Continuation<HttpsCallableResult, ArrayList<HashMap<String, Any>>> {
                override fun then(task: Task<HttpsCallableResult>): ArrayList<HashMap<String, Any>> {
                    // The response is cast to a list of maps, and only the first element's
                    // "status" key is examined.
                    val result = task.result?.data as ArrayList<HashMap<String, Any>>
                    val status: String;
                    // When the list is empty or has no "status" key, this method changes no UI and
                    // no order fields. The completed task then only hides the loading dialog.
                    if (result.size > 0 && result[0].containsKey("status"))  {
                        status = result[0]["status"] as String
                        // "1" is the only value treated as a successful courier cancellation. Any
                        // other status shows the dialog saying the order can no longer be
                        // cancelled.
                        if (status == "1") {
                            loadingDialog.hideLoadingDialog()
                            // This path records reseller_id as the canceller, while
                            // cancelFromBrivalin records the signed-in user's uid.
                            orderData.cancel_by = reseller_id
                            orderData.cancel_reason = reason
                            orderData.status = "cancelled"
                            setResult(Activity.RESULT_OK, Intent().putExtra(OrderDetailsActivity.ORDER_DETAIL,
                                orderData))
                            finish()
                        } else {
                            loadingDialog.hideLoadingDialog()
                            AlertDialog.Builder(this@CancelActivity)
                                .setTitle("Can't Cancel Order")
                                .setMessage("Sorry, this order can no longer be cancelled. The " +
                                        "supplier may have already shipped the order.\n")
                                .setIcon(ContextCompat.getDrawable(this@CancelActivity,
                                    R.drawable.ic_warning_black_24dp))
                                .setCancelable(true)
                                .setPositiveButton("okay") { di: DialogInterface, i: Int ->
                                    finish()
                                }
                                .show()
                        }
                    }
                    // The raw list is returned, so the outer listener sees a successful task
                    // whichever status came back.
                    return result
                }
            })
    }
}
