/*
 * Fills a summary card with the combined, paid and pending earnings, an order count and a heading
 * for the period, and shows an optional button that opens a more detailed screen. bind labels the
 * card by testing week, then month, then year; if all are negative and week is -1, it is labelled
 * as referral earnings. The card's EarningsData is passed on as the intent extra under
 * HomeFragment.MENU_ITEM.
 */
package com.brivalin.account

import android.content.Intent
import android.view.View
import com.brivalin.R
import com.brivalin.models.EarningsData
import com.brivalin.ui.home.HomeFragment
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.earning_row.view.*
import java.text.DecimalFormat
import java.util.Calendar

/**
 * isViewMoreAvail controls only whether the button is visible; a click listener is still attached
 * whenever week, month or year is non-negative.
 */
class EarningsRow(val earningsData: EarningsData, val isViewMoreAvail: Boolean = false) : Item<GroupieViewHolder>(){
    override fun getLayout(): Int {
        return R.layout.earning_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val paid = earningsData.paid
        val pending = earningsData.pending
        val formatter = DecimalFormat("#,###,###")
        val total = paid + pending
        val amount = formatter.format(total)
        // bill and total both show paid + pending, while minAmount and pendingAmount show the two
        // parts, e.g. paid 800 and pending 200 give "Rs1,000", "Rs800" and "Rs200".
        viewHolder.itemView.bill.text = amount
        viewHolder.itemView.total.text = "Rs$amount"
        // toInt() drops any fraction, so an order count held as 12.0 prints as "12".
        viewHolder.itemView.totalOrders.text = earningsData.orders.toInt().toString()
        viewHolder.itemView.minAmount.text = "Rs${formatter.format(paid)}"
        viewHolder.itemView.pendingAmount.text = "Rs${formatter.format(pending)}"

        if (isViewMoreAvail){
            viewHolder.itemView.view_more_earnings.visibility = View.VISIBLE
        }else{
            // INVISIBLE hides the button but keeps its space in the layout, so the card keeps the
            // same height either way.
            viewHolder.itemView.view_more_earnings.visibility = View.INVISIBLE
        }
        // The button text is reset to "View More" on each bind so that a recycled view does not
        // keep "View Details" from an earlier week row.
        viewHolder.itemView.view_more_earnings.text = "View More"
        if(earningsData.week >= 0) {
            viewHolder.itemView.amountLabel.text = "EARNINGS SUMMARY"
            viewHolder.itemView.earningPeriod.text = "Payout Summary"
            viewHolder.itemView.view_more_earnings.text = "View Details"
            viewHolder.itemView.view_more_earnings.setOnClickListener {
                val intent = Intent(viewHolder.itemView.context, EarningsDetailActivity::class.java)
                // putExtra only accepts EarningsData if it is Parcelable or Serializable; the
                // receiving activity reads it back under the same key.
                intent.putExtra(HomeFragment.MENU_ITEM,earningsData)
                viewHolder.itemView.context.startActivity(intent)
            }
        }else if(earningsData.month >= 0){
            viewHolder.itemView.amountLabel.text = "MONTHLY EARNINGS"
            val months = listOf("January",  "February", "March",  "April",  "May",  "June","July",  "August", "September",  "October",  "November", "December")

            viewHolder.itemView.earningPeriod.text = months[earningsData.month].uppercase()
            viewHolder.itemView.view_more_earnings.setOnClickListener {
                // Month and year cards both open EarningsYearActivity; only week cards open
                // EarningsDetailActivity.
                val intent = Intent(viewHolder.itemView.context, EarningsYearActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM,earningsData)
                viewHolder.itemView.context.startActivity(intent)
            }
        }
        else if(earningsData.year >= 0){
            viewHolder.itemView.amountLabel.text = "YEARLY EARNINGS"
            viewHolder.itemView.earningPeriod.text = "YOUR YEAR ${earningsData.year}"
            viewHolder.itemView.view_more_earnings.setOnClickListener {
                val intent = Intent(viewHolder.itemView.context, EarningsYearActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM,earningsData)
                viewHolder.itemView.context.startActivity(intent)
            }
        }
        else if(earningsData.week == -1){
            viewHolder.itemView.amountLabel.text = "REFERRAL EARNINGS"
            viewHolder.itemView.earningPeriod.text = "Commission Summary"
        }
    }

    // Formats the Monday-to-Sunday range of the data's week, e.g. "3rd Feb to 9th Feb"
    private fun handleWeekCalendar(): String{
        val months = listOf("Jan",  "Feb", "Mar",  "Apr",  "May",  "Jun","Jul",  "Aug", "Sep",  "Oct",  "Nov", "Dec")
        var from = 0
        var to = 0
        val cal = Calendar.getInstance()
        // Year, month and week-of-month pick the week; DAY_OF_WEEK then chooses its Monday and,
        // below, its Sunday, and Calendar resolves the fields only when get is called.
        cal.set(Calendar.YEAR, earningsData.year)
        cal.set(Calendar.MONTH, earningsData.month)
        cal.set(Calendar.WEEK_OF_MONTH, earningsData.week)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.firstDayOfWeek = Calendar.MONDAY
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        from = cal.get(Calendar.DAY_OF_MONTH)
        val fmonth = cal.get(Calendar.MONTH)

        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        to = cal.get(Calendar.DAY_OF_MONTH)
        val tmonth = cal.get(Calendar.MONTH)

        return "$from${getDateSuffix(from)} ${months[fmonth]} to $to${getDateSuffix(to)} ${months[tmonth]}"
    }

    private fun getDateSuffix(date: Int): String{
        // Days 11 to 13 are not listed, so they get "th", as in "13th", while 23 gets "rd".
        return when (date) {
            1, 21, 31 -> "st"
            2, 22 -> "nd"
            3, 23 -> "rd"
            else -> "th"
        }
    }
}
