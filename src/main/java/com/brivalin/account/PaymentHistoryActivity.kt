/*
 * Shows the signed-in user's payout records from Firestore, newest first, in pages of five.
 * onCreate attaches a Groupie adapter, loads the first page and adds a scroll listener that asks
 * for the next page once the list passes 80% of its scrollable range. fetchPayoutHistory keeps a
 * startAfter cursor in next and lastSnapshot, and createRecord turns each document into a row. The
 * isFetching flag gates the scroll listener: it starts true, is cleared only when a record is
 * added, and is set again before each follow-up query.
 */
package com.brivalin.account

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.brivalin.models.PayoutData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class PaymentHistoryActivity: AppCompatActivity() {

    var next: Query? = null
    /**
     * Last document of the most recent page; null means no page has loaded yet, which selects the
     * first-page query.
     */
    var lastSnapshot: DocumentSnapshot? = null
    var adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Starts true so scrolling cannot start a query before the first page has produced a record.
     */
    var isFetching = true
    val ref: FirebaseFirestore = Firebase.firestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_history)
        supportActionBar!!.title = "Payout History"

        findViewById<RecyclerView>(R.id.recyclerViewEarnings).adapter = adapter
        fetchPayoutHistory()

        findViewById<RecyclerView>(R.id.recyclerViewEarnings).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val offset =
                    findViewById<RecyclerView>(R.id.recyclerViewEarnings).computeVerticalScrollOffset()
                val extent =
                    findViewById<RecyclerView>(R.id.recyclerViewEarnings).computeVerticalScrollExtent()
                val range =
                    findViewById<RecyclerView>(R.id.recyclerViewEarnings).computeVerticalScrollRange()

                // Share of the scrollable distance already covered; range 2000, extent 800 and
                // offset 960 give 960 / 1200 = 80%, which triggers a fetch.
                val percentage = 100.0f * offset / (range - extent)

                // Load the next page once the list is scrolled past 80%
                if (percentage >= 80) {
                    // Skips while a query is pending; after an empty follow-up page the flag stays
                    // true, so paging ends.
                    if (!isFetching) {
                        fetchPayoutHistory()
                    }
                }
            }
        })


    }

    fun fetchPayoutHistory() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {

            if (lastSnapshot == null) {
                ref.collection("users").document(user.uid).collection("payouts")
                    .orderBy("time_stamp", Query.Direction.DESCENDING).limit(5).get()
                    .addOnSuccessListener { documents ->
                        isFetching = true

                        if (!documents.isEmpty) {
                            // The page's last document becomes the cursor, and next resumes
                            // strictly after it with the same ordering and limit of five.
                            lastSnapshot = documents.documents[documents.size() - 1]
                            next = ref.collection("users").document(user.uid).collection("payouts")
                                .orderBy("time_stamp", Query.Direction.DESCENDING)
                                .startAfter(lastSnapshot!!).limit(5)
                            for (document in documents.documents) {
                                createRecord(document)
                            }
                        } else {

                            // An empty first page hides the spinner and shows the empty-state
                            // image and label; isFetching stays true, so scrolling sends no
                            // queries.
                            findViewById<ProgressBar>(R.id.earnings_loading).visibility =
                                ProgressBar.GONE

                            findViewById<ImageView>(R.id.empty_payout_image).visibility =
                                ImageView.VISIBLE

                            findViewById<TextView>(R.id.empty_payout_label).visibility =
                                TextView.VISIBLE
                        }
                    }
            } else {
                // Set before the query so repeated scroll events do not request the same page
                // twice.
                isFetching = true
                next?.get()?.addOnSuccessListener { querySnapshot ->

                    if (!querySnapshot.isEmpty) {
                        lastSnapshot = querySnapshot.documents[querySnapshot.size() - 1]
                        next = ref.collection("users").document(user.uid).collection("payouts")
                            .orderBy("time_stamp", Query.Direction.DESCENDING)
                            .startAfter(lastSnapshot!!).limit(5)
                        for (document in querySnapshot.documents) {
                            createRecord(document)
                        }
                    }

                }
            }
        }
    }

    /**
     * Hides the loading and empty-state views, clears isFetching so scrolling can request more,
     * and appends a row when the document maps to PayoutData; a document that maps to null adds
     * nothing but still clears the flag.
     */
    fun createRecord(document: DocumentSnapshot) {
        findViewById<ProgressBar>(R.id.earnings_loading).visibility = ProgressBar.GONE

        findViewById<ImageView>(R.id.empty_payout_image).visibility = ImageView.GONE

        findViewById<TextView>(R.id.empty_payout_label).visibility = TextView.GONE
        isFetching = false
        val payout = document.toObject(PayoutData::class.java)
        if (payout != null) {
            adapter.add(ProductSoldByRow(payout))
        }
    }



}
