/*
 * Builds the margin payout notice for an order row as styled text. bind first sets a default
 * message with the margin amount in bold green and "after" in bold black. When the order is
 * delivered and more than six hours have passed since delivery, it replaces that text with a named
 * payout day. That day is built from the delivery time and suffixed by getDateSuffix, with the
 * amount styled as before and the date in bold black.
 */
package com.brivalin.orders

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import com.brivalin.R
import com.brivalin.models.OrderData
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date

class PaymentDateRow(var orderData: OrderData) : Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.payment_date_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        val formatter = DecimalFormat("#,###,###")
        // Comma grouped, e.g. a margin of 1500 becomes "Rs1,500", with no space after Rs.
        val marginPrice: String = formatter.format(orderData.margin)
        var str  = "Your margin of Rs$marginPrice will be paid within 10 days after delivery"
        val ssb = SpannableString(str)
        // The amount text was built into str just above, so indexOf finds it, and the span covers
        // exactly "Rs" plus the formatted number.
        var index = str.indexOf("Rs"+marginPrice)

        ssb.setSpan(
            StyleSpan(Typeface.BOLD),
            index,
            index+("Rs"+marginPrice).length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        ssb.setSpan(
            ForegroundColorSpan(Color.rgb(24, 173, 80)),
            index,
            index+("Rs"+marginPrice).length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE)


        // "after" occurs once in the default message, so the first match is the one styled.
        index = str.indexOf("after")
        ssb.setSpan(
            StyleSpan(Typeface.BOLD),
            index,
            index+("after".length),
            Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        ssb.setSpan(
            ForegroundColorSpan(Color.rgb(0, 0, 0)),
            index,
            index+("after".length),
            Spannable.SPAN_INCLUSIVE_INCLUSIVE)





        viewHolder.itemView.findViewById<TextView>(R.id.catHeading).text = ssb

        // Any status other than exactly "delivered" keeps the default message.
        if (orderData.status=="delivered"){

            val deliveredDate = Calendar.getInstance()
            deliveredDate.time = orderData.time_delivered
            // A six-hour grace period after delivery; until it passes, the default message stays.
            deliveredDate.add(Calendar.HOUR_OF_DAY,6)


            val currentDate = Calendar.getInstance()

            currentDate.time = Date()

            if (currentDate.time.compareTo(deliveredDate.time) > 0) {
                // Payout falls on the Saturday of the week six days out
                deliveredDate.add(Calendar.DAY_OF_YEAR, 6)
                // set(DAY_OF_WEEK) moves within the calendar week that holds the date, and which
                // week that is follows the default locale's first day of week; with weeks starting
                // Sunday, a date that lands on Tuesday moves forward four days to Saturday.
                deliveredDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)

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
                val week = listOf(
                    "Sunday",
                    "Monday",
                    "Tuesday",
                    "Wednesday",
                    "Thursday",
                    "Friday",
                    "Saturday"
                )

                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the -1; MONTH is
                // already zero-based and indexes months directly.
                val day = week[deliveredDate.get(Calendar.DAY_OF_WEEK) - 1]
                var dateNumber = deliveredDate.get(Calendar.DATE).toString()
                val month = months[deliveredDate.get(Calendar.MONTH)]


                dateNumber = dateNumber+getDateSuffix(deliveredDate.get(Calendar.DATE))

                // Produces text such as "Saturday, 22nd June".
                val payoutDate = "$day, $dateNumber $month"

                val strUpdated =
                    "Your margin of Rs$marginPrice will be transferred to you by $payoutDate, by the end of the day."

                 val ssbUpdate = SpannableString(strUpdated)

                // Both indexes are found because the payout text and the amount were built into
                // strUpdated.
                val indexDay = strUpdated.indexOf(payoutDate)

                val indexRs = strUpdated.indexOf("Rs"+marginPrice)

                ssbUpdate.setSpan(
                    StyleSpan(Typeface.BOLD),
                    indexDay,
                    indexDay+payoutDate.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                ssbUpdate.setSpan(
                    ForegroundColorSpan(Color.rgb(0, 0, 0)),
                    indexDay,
                    indexDay+payoutDate.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                ssbUpdate.setSpan(
                    StyleSpan(Typeface.BOLD),
                    indexRs,
                    indexRs+("Rs"+marginPrice).length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)



                ssbUpdate.setSpan(
                    ForegroundColorSpan(Color.rgb(24, 173, 80)),
                    indexRs,
                    indexRs+("Rs"+marginPrice).length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)



                viewHolder.itemView.findViewById<TextView>(R.id.catHeading).text = ssbUpdate
            }
        }




    }
    /**
     * The 11 to 13 check comes first so 11, 12 and 13 take "th"; otherwise the last digit decides,
     * e.g. 21 gives "st", 22 "nd", 23 "rd" and 24 "th".
     */
    private fun getDateSuffix(i: Int): String {
        return when {
            i in 11..13 -> {
                "th"
            }
            i % 10 == 1 -> {
                "st"
            }
            i % 10 == 2 -> {
                "nd"
            }
            i % 10 == 3 -> {
                "rd"
            }
            else -> {
                "th"
            }
        }
    }
}
