/*
 * Shows one week's earnings. It reads the chosen week from the intent, titles the screen with that
 * week's Monday-to-Sunday range, and lists the margins stored for that week in Firestore. The
 * first row is built from the passed EarningsData. When the week's margin collection has
 * documents, a marker row with a margin of -1.0 comes next, then one EarningsMarginEarnedRow per
 * document. EarningsMarginEarnedRow shows the marker as the heading because it sits at position 1.
 */
package com.brivalin.account

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.brivalin.models.EarningsData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import java.util.Date

class EarningsDetailActivity : AppCompatActivity() {
    val ref = Firebase.firestore
    var adapter: GroupAdapter<GroupieViewHolder> = GroupAdapter()
    var earningsData : EarningsData = EarningsData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings_detail)
        supportActionBar!!.title = "Earnings"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // If the extra is absent, a default EarningsData is used in its place.
        earningsData = intent.getParcelableExtra(HomeFragment.MENU_ITEM) ?: EarningsData()
        // With a negative week the screen keeps the plain "Earnings" title and never attaches or
        // fills the list.
        if (earningsData.week >= 0) {
            supportActionBar!!.title = this.handleWeekCalendar()

            val user = FirebaseAuth.getInstance().currentUser
            if (user != null) {
                // The adapter is attached only for a signed-in user, so with no user the list
                // stays empty.
                findViewById<RecyclerView>(R.id.recyclerViewEarningsDetail).adapter = adapter
                adapter.add(EarningsRow(earningsData))

                // The path nests year, month and week as document ids made from the numbers, so
                // month 4 is read from document "4".
                ref.collection("earnings").document(
                    user.uid
                ).collection("year").document(earningsData.year.toString())
                .collection("month").document(earningsData.month.toString())
                .collection("week").document(earningsData.week.toString()).collection("margin")
                .get().addOnSuccessListener { result ->
                    if(!result.isEmpty) {
                        // Placeholder with the current time and margin -1.0, which lands at
                        // position 1 after EarningsRow and is bound as the heading.
                        adapter.add(
                            EarningsMarginEarnedRow(Timestamp(Date()), -1.0)
                        )
                        for(document in result.documents) {
                            // Each margin document is expected to hold a timestamp field t and a
                            // number field margin.
                            adapter.add(EarningsMarginEarnedRow(document.getTimestamp("t") as Timestamp,
                                document.getDouble("margin") as Double))
                        }
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow simply finishes this activity, returning to the screen below it.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Gives the ordinal suffix for a day of the month: 11, 12 and 13 fall to "th", while 22 gives
     * "nd".
     */
    private fun getDateSuffix(day : Int) : String {
        return when(day) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            21 -> "st"
            22 -> "nd"
            23 -> "rd"
            31 -> "st"
            else -> "th"
        }
    }

    // Label for the selected week, running from Monday to Sunday
    private fun handleWeekCalendar() : String {
        // The list is indexed by Calendar.MONTH, which counts from 0, and earningsData.month is
        // handed to Calendar as that same 0-based value.
        var months = listOf<String>("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
            "Aug","Sep","Oct","Nov","Dec")
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, earningsData.year)
        calendar.set(Calendar.MONTH, earningsData.month)
        calendar.set(Calendar.WEEK_OF_MONTH, earningsData.week)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        // The week start must be Monday before DAY_OF_WEEK is resolved, so that Monday and Sunday
        // fall within one Monday-start week.
        calendar.firstDayOfWeek = Calendar.MONDAY
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        var dayFrom = calendar.get(Calendar.DAY_OF_MONTH)
        var monthFrom = calendar.get(Calendar.MONTH)

        // The two ends can fall in different months, which is why monthFrom and monthTo are read
        // separately.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        var dayTo = calendar.get(Calendar.DAY_OF_MONTH)
        var monthTo = calendar.get(Calendar.MONTH)

        // Example output: "1st Jan to 7th Jan".
        var weekRange = ""
        weekRange += (dayFrom.toString() + getDateSuffix(dayFrom) + " " + months[monthFrom]
                + " to " + dayTo.toString() + getDateSuffix(dayTo) + " " + months[monthTo])

        return weekRange
    }
}
