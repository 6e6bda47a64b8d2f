/*
 * Lists the signed-in user's earnings per year. It reads every document under earnings/{uid}/year
 * in Firestore and turns each into an EarningsData whose year comes from the document id. Each
 * year becomes one EarningsRecordRow in the adapter, and the empty-state text and progress bar
 * change as results arrive.
 */
package com.brivalin.account

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.brivalin.models.EarningsData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class EarningsYearActivity : AppCompatActivity() {
    val ref: FirebaseFirestore = Firebase.firestore
    var adapter = GroupAdapter<GroupieViewHolder>()
    var earningsData: EarningsData = EarningsData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings_year)
        supportActionBar!!.title = "Earnings History"
        earningsData = intent.getParcelableExtra<EarningsData>(HomeFragment.MENU_ITEM) ?: EarningsData()
        findViewById<RecyclerView>(R.id.recyclerViewEarningsYear).adapter = adapter
        val auth = FirebaseAuth.getInstance()
        val firebaseUser = auth.currentUser
        if (firebaseUser != null) {
            val userId = firebaseUser.uid
            // With no signed-in user nothing is queried, so the progress bar stays visible and no
            // empty message is shown.
            ref.collection("earnings").document(userId).collection("year").get()
                .addOnSuccessListener { documents ->
                    findViewById<ProgressBar>(R.id.earnings_year_loading).visibility = View.GONE
                    if (!documents.isEmpty) {
                        for (document in documents.documents) {
                            val earnings = document.toObject<EarningsData>()
                            if (earnings != null) {
                                // Year documents are named by the year, so "2023" becomes 2023; a
                                // non-numeric id makes toInt throw inside the listener.
                                earnings.year = document.id.toInt()
                                adapter.add(EarningsRecordRow(earnings))
                                // Hidden as soon as one row is added. If the collection has
                                // documents but none convert, neither branch touches the empty
                                // text, so its layout default remains.
                                findViewById<TextView>(R.id.emptyEarningsYear).visibility = View.GONE
                            }
                        }
                    } else {
                        findViewById<TextView>(R.id.emptyEarningsYear).visibility = View.VISIBLE
                    }
                }.addOnFailureListener {
                    findViewById<ProgressBar>(R.id.earnings_year_loading).visibility = View.GONE
                    Toast.makeText(this, "Oops. Something went wrong.", Toast.LENGTH_LONG).show()
                }
        }
    }
}
