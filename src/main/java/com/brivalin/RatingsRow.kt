/*
 * Groupie list row that shows a five-level rating breakdown. bind fills one progress bar and one
 * count label per level, then asks calculateWeightedAverage for the mean score on a 1 to 5 scale.
 * It shows that score rounded to one decimal, along with the total number of ratings. The five
 * level values are held as Doubles and cut down with toInt for display, so any fractional part is
 * dropped.
 */
package com.brivalin

import android.widget.ProgressBar
import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlin.math.roundToInt

class RatingsRow(
    val excellent: Double,
    val very_good: Double,
    val good: Double,
    val average: Double,
    val poor: Double
) : Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.rating_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.apply {
            // Every bar gets the same fixed max, so the bars compare the levels on one shared
            // scale rather than against the total count.
            findViewById<ProgressBar>(R.id.excellentBar).apply {
                max = 124; progress = excellent.toInt()
            }
            findViewById<ProgressBar>(R.id.veryGoodBar).apply {
                max = 124; progress = very_good.toInt()
            }
            findViewById<ProgressBar>(R.id.goodBar).apply {
                max = 124; progress = good.toInt()
            }
            findViewById<ProgressBar>(R.id.averageBar).apply {
                max = 124; progress = average.toInt()
            }
            findViewById<ProgressBar>(R.id.poorBar).apply {
                max = 124; progress = poor.toInt()
            }

            findViewById<TextView>(R.id.excellentCount).apply {
                text = excellent.toInt().toString()
            }
            findViewById<TextView>(R.id.veryGoodCount).apply {
                text = very_good.toInt().toString()
            }
            findViewById<TextView>(R.id.goodCount).apply {
                text = good.toInt().toString()
            }
            findViewById<TextView>(R.id.averageCount).apply {
                text = average.toInt().toString()
            }
            findViewById<TextView>(R.id.poorCount).apply {
                text = poor.toInt().toString()
            }

            // The if that follows guards only the rating label, so with no ratings that label
            // keeps whatever text it already had.
            val rating = calculateWeightedAverage(excellent, very_good, good, average, poor)
            // NaN when there are no ratings at all
            if (!rating.isNaN())
                findViewById<TextView>(R.id.rating).apply {
                    // Rounds in three steps, to thousandths, then hundredths, then tenths; for
                    // example 4.28571 becomes 4.286, then 4.29, then 4.3.
                    text = (rating.times(1000.0).roundToInt()
                        .toDouble().div(1000.0).times(100.0).roundToInt()
                        .toDouble().div(100.0).times(10.0).roundToInt().toDouble().div(10.0)).toString()
                }
            findViewById<TextView>(R.id.ratingCount).apply {
                // The Doubles are summed first and then truncated, so 2.6 + 1.6 gives 4 here,
                // while the two labels above show 2 and 1.
                val total = (excellent + very_good + good + average + poor).toInt()
                text = total.toString() + " ratings"
            }
        }
    }

    /**
     * Weights each level by its star value and divides by the total count; for example 2 excellent
     * and 1 poor give (10 + 1) / 3, about 3.67. If all five are zero the Double division gives
     * 0/0, which is NaN rather than an exception, and bind tests for that.
     */
    fun calculateWeightedAverage(
        excellent: Double,
        very_good: Double,
        good: Double,
        average: Double,
        poor: Double
    ): Double {
        val W5 = 5.0
        val W4 = 4.0
        val W3 = 3.0
        val W2 = 2.0
        val W1 = 1.0

        // Calculate the weighted sum
        val weightedSum = W5.times(excellent) + W4.times(very_good) + W3.times(good) +
                W2.times(average) + W1.times(poor)

        // Calculate the total number of reviews
        val totalReviews = excellent + very_good + good + average + poor

        return weightedSum.div(totalReviews)
    }
}
