/*
 * Renders one earnings record as a list row showing total earnings, order count and a period
 * label, and makes the row open a more detailed screen when tapped. bind picks the period by
 * testing week, then month, then year, and uses the first that is not negative. Week labels come
 * from handleWeekCalendar, which uses getDateSuffix for the day ordinals. The tapped EarningsData
 * itself becomes the intent extra.
 */
package com.brivalin.account

import android.content.Intent
import com.brivalin.R
import com.brivalin.models.EarningsData
import com.brivalin.ui.home.HomeFragment
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.earnings_record_row.view.*
import java.text.DecimalFormat
import java.util.Calendar

class EarningsRecordRow(val earningsData: EarningsData) : Item<GroupieViewHolder>(){
    override fun getLayout(): Int {
        return R.layout.earnings_record_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val paid = earningsData.paid
        val pending = earningsData.pending
        // "#,###,###" groups digits in threes and shows no fraction, so a total of 1234567 prints
        // as "1,234,567".
        val formatter = DecimalFormat("#,###,###")
        val total = paid + pending
        val amount = formatter.format(total)

        viewHolder.itemView.apply {
            recordTotal.text = "Rs$amount"
            recordOrders.text = "${earningsData.orders.toInt()} Orders"
        }
        // Order matters: a record with week, month and year all set is shown as a week and opens
        // EarningsDetailActivity.
        if(earningsData.week >= 0) {
            viewHolder.itemView.recordDate.text = handleWeekCalendar()
            viewHolder.itemView.setOnClickListener {
                val intent = Intent(viewHolder.itemView.context, EarningsDetailActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM,earningsData)
                viewHolder.itemView.context.startActivity(intent)
            }
        }else if(earningsData.month >= 0){
            // Indexed with earningsData.month, so month is 0-based (0 = January); a value above 11
            // throws IndexOutOfBoundsException.
            val months = listOf("January",  "February", "March",  "April",  "May",  "June","July",  "August", "September",  "October",  "November", "December")
            viewHolder.itemView.recordDate.text = months[earningsData.month]
            viewHolder.itemView.setOnClickListener {
                // Month rows open EarningsWeekActivity and year rows open EarningsMonthActivity,
                // each one level finer than the row's period.
                val intent = Intent(viewHolder.itemView.context, EarningsWeekActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM,earningsData)
                viewHolder.itemView.context.startActivity(intent)
            }
        }
        else if(earningsData.year >= 0){
            viewHolder.itemView.recordDate.text = "Year ${earningsData.year}"
            viewHolder.itemView.setOnClickListener {
                val intent = Intent(viewHolder.itemView.context, EarningsMonthActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM,earningsData)
                viewHolder.itemView.context.startActivity(intent)
            }
        }
    }

    // Formats the Monday-to-Sunday range of the data's week, e.g. "3rd Feb to 9th Feb"
    private fun handleWeekCalendar(): String{
        val months = listOf("Jan",  "Feb", "Mar",  "Apr",  "May",  "Jun","Jul",  "Aug", "Sep",  "Oct",  "Nov", "Dec")
        var from = 0
        var to = 0
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, earningsData.year)
        cal.set(Calendar.MONTH, earningsData.month)
        cal.set(Calendar.WEEK_OF_MONTH, earningsData.week)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        // Monday is set as the first day of the week, so setting SUNDAY below lands on the Sunday
        // after the Monday, not the one before it.
        cal.firstDayOfWeek = Calendar.MONDAY
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        from = cal.get(Calendar.DAY_OF_MONTH)
        // Start and end months are read separately because a week can span two months, e.g. "28th
        // Jan to 3rd Feb".
        val fmonth = cal.get(Calendar.MONTH)

        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        to = cal.get(Calendar.DAY_OF_MONTH)
        val tmonth = cal.get(Calendar.MONTH)

        return "$from${getDateSuffix(from)} ${months[fmonth]} to $to${getDateSuffix(to)} ${months[tmonth]}"
    }

    /**
     * Only the listed days get "st", "nd" or "rd"; 11, 12 and 13 fall through to "th", as in
     * "12th".
     */
    private fun getDateSuffix(date: Int): String{
        return when (date) {
            1, 21, 31 -> "st"
            2, 22 -> "nd"
            3, 23 -> "rd"
            else -> "th"
        }
    }
}
