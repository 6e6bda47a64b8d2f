/*
 * Shows one month's earnings, broken down by week. An EarningsData from the launching intent
 * supplies the year and month for the screen title and for the Firestore path
 * earnings/{uid}/year/{year}/month/{month}/week. The results fill a Groupie adapter with a summary
 * row followed by one row per week document. handleWeekCalendar and getDateSuffix turn the year,
 * month and week held in earningsData into a readable date range.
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
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import java.util.Calendar

class EarningsWeekActivity : AppCompatActivity() {
    val ref: FirebaseFirestore = Firebase.firestore
    var adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * onCreate replaces this with the intent extra, or with a default instance when the extra is
     * absent; its year and month then become Firestore path segments.
     */
    var earningsData: EarningsData = EarningsData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings_week)
        supportActionBar!!.title = "Earnings"
        earningsData = intent.getParcelableExtra<EarningsData>(HomeFragment.MENU_ITEM) ?: EarningsData()
        // month is zero-based like Calendar.MONTH, so 0 selects January. A negative value keeps
        // the generic title, and the list below covers only indexes 0 to 11.
        if (earningsData.month >= 0) {
            val months = listOf(
                "January",
                "February",
                "March",
                "April",
                "May",
                "June",
                "July",
                "August",
                "September",
                "October",
                "November",
                "December"
            )
            supportActionBar!!.title = months[earningsData.month]
        }
        findViewById<RecyclerView>(R.id.recyclerViewEarningsWeek).adapter = adapter
        val auth = FirebaseAuth.getInstance()
        val firebaseUser = auth.currentUser
        if (firebaseUser != null) {
            val userId = firebaseUser.uid
            // Runs only for a signed-in user; otherwise no query is made and the progress bar
            // stays visible.
            ref.collection("earnings").document(userId).collection("year")
                .document("${earningsData.year}").collection("month")
                .document("${earningsData.month}").collection("week").get()
                .addOnSuccessListener { documents ->
                    findViewById<ProgressBar>(R.id.earnings_week_loading).visibility = View.GONE
                    if (!documents.isEmpty) {
                        // The month summary from the intent goes first, and only when at least one
                        // week exists, so an empty month shows an empty list.
                        adapter.add(EarningsRow(earningsData))
                        for (document in documents.documents) {
                            val earnings = document.toObject<EarningsData>()
                            if (earnings != null) {
                                // Week documents are keyed by number, so an id of "3" becomes week
                                // 3, and a non-numeric id makes toInt throw. Year and month are
                                // copied from the parent because the path carries them, not the
                                // document.
                                earnings.week = document.id.toInt()
                                earnings.month = earningsData.month
                                earnings.year = earningsData.year
                                adapter.add(EarningsRecordRow(earnings))
                            }
                        }
                    }
                }.addOnFailureListener {
                    findViewById<ProgressBar>(R.id.earnings_week_loading).visibility = View.GONE
                    Toast.makeText(this, "Oops. Something went wrong.", Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * Builds a label such as "29th Jan to 4th Feb". The start is the locale's first day of the
     * requested week, and the end month is read separately so a week crossing a month boundary
     * names both months. Only day and month are read, so the time fields set below do not change
     * the result.
     */
    private fun handleWeekCalendar(): String {
        val months = listOf(
            "Jan",
            "Feb",
            "Mar",
            "Apr",
            "May",
            "Jun",
            "Jul",
            "Aug",
            "Sep",
            "Oct",
            "Nov",
            "Dec"
        )
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, earningsData.year)
        calendar.set(Calendar.MONTH, earningsData.month)
        calendar.set(Calendar.WEEK_OF_MONTH, earningsData.week)
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        val monday = calendar.get(Calendar.DAY_OF_MONTH)
        val startMonth = calendar.get(Calendar.MONTH)
        // Day 8 rolls over leniently to the following Sunday
        calendar.set(Calendar.DAY_OF_WEEK, 8)
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 23)
        calendar.set(Calendar.SECOND, 23)
        val sunday = calendar.get(Calendar.DAY_OF_MONTH)
        val endMonth = calendar.get(Calendar.MONTH)
        return "${monday}${getDateSuffix(monday)} ${months[startMonth]} to ${sunday}${getDateSuffix(sunday)} ${months[endMonth]}"
    }

    private fun getDateSuffix(day: Int): String {
        // Only the listed days get st, nd or rd, so 22 gives "22nd" while 11, 12 and 13 fall
        // through to "th".
        return when (day) {
            1, 21, 31 -> "st"
            2, 22 -> "nd"
            3, 23 -> "rd"
            else -> "th"
        }
    }
}
