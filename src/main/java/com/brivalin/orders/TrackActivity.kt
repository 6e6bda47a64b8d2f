/*
 * Shows courier tracking for one order handed in through the launching intent. When the order has
 * a tracking id and is not cancelled, it sends two calls to a cloud function: one asks for the
 * status and one asks for the tracking text. Replies pass through handleFetchStatusFromCourier
 * into handleTrackingResult, which refreshes the labels through updateStatusLabel. A status reply
 * is also written back to three Firestore documents. The shared orderData and courierTracking
 * fields carry state between the two replies. The tracking text only appears next to a new status
 * if the tracking reply arrived first.
 */
package com.brivalin.orders

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brivalin.R
import com.brivalin.models.OrderData
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.isAppInstalled
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import kotlinx.android.synthetic.main.activity_track.*

class TrackActivity : AppCompatActivity() {
    private val adapter = GroupAdapter<GroupieViewHolder>()
    // Replaced in onCreate by the intent extra, and its status is overwritten whenever a status
    // reply is handled.
    var orderData: OrderData = OrderData()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track)
        supportActionBar!!.title = "Order Tracking"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing extra yields an empty OrderData, so the empty tracking id sends control to the
        // "-" branch and no requests are made.
        orderData = intent.getParcelableExtra<OrderData>(OrderDetailsActivity.ORDER_DETAIL)
            ?: OrderData()
        // Copy, share and the courier requests are only enabled here; a cancelled or untracked
        // order shows just its stored status.
        if (orderData.tracking_id.length > 0) {
            if (orderData.status != "cancelled") {
                tracking_value.setText(orderData.tracking_id)
                copy_track_id.visibility = View.VISIBLE
                share_tracking.visibility = View.VISIBLE
                //Request to fetch the status of the order from courier
                trackWithCourier("status", orderData.receipt_id, orderData.tracking_id)
                //Request to fetch the tracking details/message from the courier
                trackWithCourier("tracking", orderData.receipt_id, orderData.tracking_id)
            } else {
                tracking_value.setText("-")
            }
        } else {
            tracking_value.setText("-")
        }
        // Draws the stored status right away; each courier reply calls this again with fresher
        // data.
        updateStatusLabel()
        copy_track_id.setOnClickListener {
            val clipboard =
                ContextCompat.getSystemService(this, ClipboardManager::class.java)!!
            val clip = ClipData.newPlainText("label", orderData.tracking_id)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                this,
                "Tracking number \"${orderData.tracking_id}\" copied to clipboard",
                Toast.LENGTH_SHORT
            )
                .show() // Displays a message indicating that the tracking number has been copied
        }
        share_tracking.setOnClickListener {
            // The share button is only made visible when a tracking id exists, so this check is a
            // second guard.
            if (orderData.tracking_id.length > 0) {
                Toast.makeText(
                    this,
                    "Sharing tracking number...",
                    Toast.LENGTH_SHORT
                )
                    .show()
                val intent = Intent(Intent.ACTION_SEND)
                // Needed because the intent is started from applicationContext below, and starting
                // an activity from a non-activity context requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setType("text/plain")
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Please use the following link to track your order ${orderData.receipt_id}:\nhttps://www.blue-ex.com/tracking?trackno=${orderData.tracking_id}"
                )

                // Checking if WhatsApp is installed on the device
                val packageToCallWhatsapp =
                    if (isAppInstalled(this, HomeFragment.WHATSAPP_PACKAGE)) HomeFragment.WHATSAPP_PACKAGE else "com.whatsapp"

                try {
                    intent.setPackage(packageToCallWhatsapp)
                    // If no activity in that package handles the intent, nothing opens and the
                    // toast above is the only feedback.
                    if (intent.resolveActivity(packageManager) != null) {
                        applicationContext.startActivity(intent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        call_blueex.setOnClickListener {
            var intent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:021111258339")
            }
            startActivity(intent)
        }
        view_tracking_details.setOnClickListener {
            var intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.blue-ex.com/tracking?trackno=${orderData.tracking_id}")
            )
            startActivity(intent)
        }
    }

    // The action bar's up arrow closes this screen instead of navigating to a parent.
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    // trackingMessage is shown only for statuses without their own text, such as in-transit
    // values. Cancelled, returned, pending and delivered replace it. The dot starts black and
    // turns red for cancelled or returned.
    fun updateStatusLabel(trackingMessage:String = ""){
        pending_order_dot.background = ContextCompat.getDrawable(this, R.color.black_222)
        tracking_message.text = trackingMessage
        status.text = orderData.status
        if(orderData.status == "cancelled"){
            val auth = FirebaseAuth.getInstance()
            val currentUser = auth.currentUser
            // With no signed-in user, the cancellation text is skipped and the passed message
            // stays.
            if (currentUser != null){
                if(orderData.cancel_by == currentUser.uid){
                    tracking_message.text = "You cancelled this order\nReason: ${orderData.cancel_reason}"
                }
                else {
                    tracking_message.text = "Cancelled by ${orderData.supplier_name}\nReason: ${orderData.cancel_reason}"
                }
            }
            pending_order_dot.background = ContextCompat.getDrawable(this, R.color.customRed)
        }
        else if(orderData.status == "returned"){
            tracking_message.text = "Customer returned the order."
            pending_order_dot.background = ContextCompat.getDrawable(this, R.color.customRed)
            view_tracking_details.visibility = View.VISIBLE
        }
        else if (orderData.status == "pending"){
            tracking_message.text = "${orderData.supplier_name} has not dispatched this order yet."
        }
        else {
            tracking_message.text = trackingMessage
            view_tracking_details.visibility = View.VISIBLE
            // For example, status "delivered" hides all customer-care views and shows the margin
            // note. Any other courier status shows them.
            if(orderData.status !="delivered"){
                call_customer_care.visibility = View.VISIBLE
                call_customer_care_tip.visibility = View.VISIBLE
                call_blueex.visibility = View.VISIBLE
                call_customer_care_tip02.visibility = View.VISIBLE
            }
            else {
                call_customer_care.visibility = View.GONE
                call_customer_care_tip.visibility = View.GONE
                call_blueex.visibility = View.GONE
                call_customer_care_tip02.visibility = View.GONE
                tracking_message.text = "Your Margin of Rs${orderData.margin} will be deposited within 10 days."
            }
        }
    }

    // type is either "status" or "tracking" and selects how handleTrackingResult treats the reply.
    // The receipt id and consignment number identify the shipment to the function.
    fun trackWithCourier(type:String,receipt_id: String,consignment_no: String){
        val requestBody = hashMapOf(
            "type" to type,
            "order_refernce_code" to receipt_id,
            "consignment_no" to consignment_no
        )
        tracking_message.text = "Fetching Status..."
        // Only failure is handled here; a successful reply has already updated the UI inside the
        // continuation.
        handleFetchStatusFromCourier(type,requestBody).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                tracking_message.text = "Couldn't fetch order status details at the moment"
            }
        }
    }
    // continueWith without an executor runs on the main thread, so the label updates inside it are
    // allowed. Reading task.result on a failed call throws, and so does a cast on an unexpected
    // shape. Either way the returned task fails and trackWithCourier shows its error text. The
    // expected reply is a list whose first map holds a "response" map with a string "status" and a
    // string "response".
    private fun handleFetchStatusFromCourier(type: String, data: HashMap<String, String>?): Task<ArrayList<HashMap<String,Any>>> {
        return Firebase.functions.getHttpsCallable("blue_status")
            .call(data)
            .continueWith { task ->
                var res = task.result?.data as ArrayList<HashMap<String,Any>>
                // Empty lists, missing keys and a missing inner text all pass through silently,
                // leaving the "Fetching" or earlier text in place.
                if(res.size>0){
                    if(res[0].containsKey("response")){
                        val reply = res[0]["response"] as HashMap<String, Any>
                        if(reply.containsKey("status")){
                            // Only a status of "1" counts as success; any other value shows the
                            // error text.
                            if(reply["status"] as String == "1"){
                                if(reply.containsKey("response")){
                                    handleTrackingResult(reply["response"] as String, type)
                                }
                            }
                            else {
                                tracking_message.text = "Couldn't fetch order status at the moment"
                            }
                        }
                    }
                }
                res
            }
    }
    // The courier's tracking text, kept for a status reply that comes after it.
    var courierTracking = ""
    //Method to handle the status of the order, and update the UI accordingly
    fun handleTrackingResult(message:String,type: String){
        // The status is lowercased so the string checks in updateStatusLabel match; for example
        // "Delivered" becomes "delivered".
        if(type == "status"){
            //Update the status of the order
            orderData.status = message.lowercase()
            updateStatusLabel(courierTracking)
            // Every status reply is written to the database, even when it equals the stored
            // status.
            handleUpdateDatabase()
        }
        else {
            //Update the details of the order
            courierTracking = message
            updateStatusLabel(message)
        }
    }
    //Method to update the database with the new status
    fun handleUpdateDatabase(){
        val db = Firebase.firestore
        val batch = db.batch()
        val docData = hashMapOf(
            "status" to orderData.status
        )
        var resellerReceiptRef = db.collection("reseller_history").document(orderData.reseller_id).collection("receipts").document(orderData.receipt_id)
        batch.set(resellerReceiptRef,docData , SetOptions.merge())
        var supplierReceiptRef = db.collection("supplier_history").document(orderData.supplier_id).collection("receipts").document(orderData.receipt_id)
        batch.set(supplierReceiptRef,docData , SetOptions.merge())
        val generalRef = db.collection("receipts").document(orderData.receipt_id)
        batch.set(generalRef,docData , SetOptions.merge())
        // No listener is attached to the commit, so its outcome never reaches the UI.
        batch.commit()
    }


}
