/*
 * Lists a year's earnings, month by month. The year comes from the intent's EarningsData and
 * becomes the screen title. For a signed-in user, the screen reads every month document under that
 * year and hides the progress bar when the query succeeds or fails. On success it adds an
 * EarningsRow for the passed data, then one EarningsRecordRow per month. Each month document
 * becomes an EarningsData whose month is taken from the document id and whose year is copied from
 * the screen's data.
 */
package com.brivalin.account

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.brivalin.models.EarningsData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class EarningsMonthActivity : AppCompatActivity() {
    val ref = Firebase.firestore
    var adapter: GroupAdapter<GroupieViewHolder> = GroupAdapter()
    var earningsData : EarningsData = EarningsData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings_month)
        supportActionBar!!.title = "Earnings"
        // If the extra is absent, a default EarningsData is used, and its year then picks the
        // Firestore document to read.
        earningsData = intent.getParcelableExtra(HomeFragment.MENU_ITEM) ?: EarningsData()
        // With a negative year the title stays "Earnings".
        if (earningsData.year >= 0) {
            supportActionBar!!.title = earningsData.year.toString()
        }

        // The adapter is attached before the query, so rows appear as soon as they are added.
        findViewById<RecyclerView>(R.id.recyclerViewEarningsMonth).adapter = adapter

        // With no signed-in user the progress bar is never hidden.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            ref.collection("earnings").document(
                user.uid
            ).collection("year").document(earningsData.year.toString())
                .collection("month").get().addOnSuccessListener { result ->
                    findViewById<ProgressBar>(R.id.earnings_month_loading).visibility = View.GONE
                    // With no month documents only the progress bar is hidden and the list stays
                    // blank.
                    if(!result.isEmpty) {
                        adapter.add(EarningsRow(earningsData))
                        for(document in result.documents) {
                            // This local name hides the field, which is why the year below is read
                            // through this.earningsData.
                            val earningsData = document.toObject(EarningsData::class.java)
                            if(earningsData != null) {
                                val monthStr = document.id
                                // The document id must be an integer string: id "3" gives month 3,
                                // while a non-numeric id throws NumberFormatException.
                                earningsData.month = monthStr.toInt()
                                earningsData.year = this.earningsData.year
                                adapter.add(EarningsRecordRow(earningsData))
                            }
                        }
                    }
                }.addOnFailureListener {
                    findViewById<ProgressBar>(R.id.earnings_month_loading).visibility = View.GONE
                    // On failure a toast is shown and no rows are added.
                    Toast.makeText(this, "Oops. Something went wrong.", Toast.LENGTH_LONG).show()
                }
        }
    }
}
