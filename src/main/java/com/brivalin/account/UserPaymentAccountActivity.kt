package com.brivalin.account

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.brivalin.models.EarningsData
import com.brivalin.models.OrderData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import java.util.Calendar

/**
 * Lists the signed-in reseller's earnings: an all-time total row and its summary, then the current
 * month's summary, then a closing row.
 */
class UserPaymentAccountActivity : AppCompatActivity() {

    // Firestore Reference
    val ref: FirebaseFirestore = Firebase.firestore

    /**
     * Both Firestore queries add to this one adapter, so the order of the rows depends on the
     * order in which the queries finish.
     */
    var adapter = GroupAdapter<GroupieViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_payment_account)

        supportActionBar!!.title = "Earnings"

        // Setup Earnings Recycler
        val earningsView = findViewById<RecyclerView>(R.id.recyclerViewEarnings)
        earningsView.adapter = adapter

        // Signed-in User
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // With no signed-in user no query runs, and the loading view stays visible because
            // only the monthly query hides it.
            handleTotalPending(user.uid)
        }

    }

    // Show the Total Pending Earning for the User
    fun handleTotalPending(userID: String) {

        // Fetch Receipts from Firestore for active orders, has to match User
    ref.collection("receipts")
        .whereIn("status", listOf("pending", "booked", "in transit", "out for delivery", "received", "delivered"))
        .whereEqualTo("reseller_id", userID)
        .get().addOnSuccessListener { querySnapshot: QuerySnapshot? ->

            // Only if a snapshot came back
            if (querySnapshot != null) {

                // Order count is kept as a Double to fit EarningsData; documents that do not map
                // to OrderData are skipped and not counted.
                var pendingEarnings: Double = 0.0
                var paidEarnings: Double = 0.0
                var totalOrders: Double = 0.0

                // Loop through all the Orders found
                for (document: DocumentSnapshot in querySnapshot.documents) {

                    val order = document.toObject(OrderData::class.java)
                    if (order != null) {

                        // Calculate Total Earnings
                        if(order.reseller_payout){
                            paidEarnings += order.margin
                        }
                        else{
                            pendingEarnings += order.margin
                        }
                        totalOrders += 1
                    }

                }

                // Show the total value (add notifies the list of the insertion)
                adapter.add(0, TotalPendingRow(pendingEarnings))

                val totalData = EarningsData()
                // Only the week field reflects today; the totals cover every matching receipt
                // regardless of date, and the week number depends on the locale's first day of the
                // week.
                totalData.week = Calendar.getInstance().get(Calendar.WEEK_OF_MONTH)
                totalData.pending = pendingEarnings
                totalData.paid = paidEarnings
                totalData.orders = totalOrders

                adapter.add(EarningsRow(totalData, false))

            }
            // Called outside the null check so the monthly rows still load, but only after this
            // query succeeds, which keeps the total rows on top.
            handleShowEarnings(userID)
        }

    }

    // Show the Monthly Earnings of this User
    fun handleShowEarnings(userID: String) {

        // Set Time Segment (Month)
        val cal = Calendar.getInstance()
        // MONTH is zero-based, so January is stored as 0.
        val month = cal[Calendar.MONTH]
        val year = cal[Calendar.YEAR]

        // The range runs from the first moment of day 1 to the last moment of the last day.
        val timeOfDay = listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
        cal[Calendar.DATE] = cal.getActualMinimum(Calendar.DATE)
        for (field in timeOfDay) cal[field] = cal.getActualMinimum(field)
        val startOfMonth = cal.time
        cal[Calendar.DATE] = cal.getActualMaximum(Calendar.DATE)
        for (field in timeOfDay) cal[field] = cal.getActualMaximum(field)
        val endOfMonth = cal.time

        // Fetch Receipts from Firestore for active orders in this month, has to match User
        ref.collection("receipts")
            .whereIn("status", listOf("pending", "booked", "in transit", "out for delivery", "received", "delivered"))
            .whereEqualTo("reseller_id", userID).whereLessThanOrEqualTo("time_stamp", endOfMonth)
            .whereGreaterThanOrEqualTo("time_stamp", startOfMonth).get()
            .addOnSuccessListener { querySnapshot ->

                // Hide the loading view
                val loadingView = findViewById<ProgressBar>(R.id.earnings_loading)
                // Hidden even when no receipts match, so an empty month still shows a row of
                // zeros.
                loadingView.visibility = View.GONE

                var pendingEarnings: Double = 0.0
                var paidEarnings: Double = 0.0
                var totalOrders: Double = 0.0

                // Loop through all the Orders found
                for (document: DocumentSnapshot in querySnapshot.documents) {

                    val order = document.toObject(OrderData::class.java)
                    if (order != null) {

                        // Calculate Total Earnings
                        if(order.reseller_payout){
                            paidEarnings += order.margin
                        }
                        else{
                            pendingEarnings += order.margin
                        }
                        totalOrders += 1
                    }

                }

                // Set Month Data
                val monthData = EarningsData()
                monthData.month = month
                monthData.year = year
                monthData.pending = pendingEarnings
                monthData.paid = paidEarnings
                monthData.orders = totalOrders

                // Add to the adapter
                adapter.add(EarningsRow(monthData, true))

                // Last Row
                adapter.add(EarningsLastRow())

            }
    }

}
