/*
 * Binds one purchased item of an order into a row with its thumbnail, title, line total, quantity,
 * size and a rating area. The order's placement year, delivery time and status decide whether the
 * editable rating bar shows. An existing rating replaces the prompt with a read-only bar. A user
 * tap on the bar rounds the value up and passes the item and row position to the listener
 * registered through orderRatingClickListener, then sets the item's rating back to zero.
 */
package com.brivalin.orders

import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brivalin.R
import com.brivalin.models.CartItemData
import com.brivalin.models.OrderData
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil

class OrderedItem(val item: CartItemData,val orderData: OrderData) : com.xwray.groupie.Item<GroupieViewHolder>() {

   /**
    * Read when the user touches the bar, not at bind time, so it may be registered before or after
    * bind; while it is null a touch changes the bar but reaches no callback.
    */
   private var listener: orderedItemInterface? = null
    override fun getLayout(): Int {
        return R.layout.ordered_item_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {


        if(item.productData.thumb.isNotEmpty()){
            Picasso.get().load(item.productData.thumb).into(viewHolder.itemView.findViewById<ImageView>(R.id.checkoutItemImage))
        } else {
            // A recycled view drops the image of the product it showed before.
            Picasso.get().cancelRequest(viewHolder.itemView.findViewById<ImageView>(R.id.checkoutItemImage))
            viewHolder.itemView.findViewById<ImageView>(R.id.checkoutItemImage).setImageDrawable(null)
        }
        viewHolder.itemView.findViewById<TextView>(R.id.checkoutItemTitle).text = item.productData.title
        val formatter = DecimalFormat("#,###,###")
        // The line total is unit price times quantity with comma grouping, e.g. 1250 × 2 gives
        // "2,500", shown as "Rs 2,500/-".
        val formattedPrice: String = formatter.format(item.productData.price*item.quantity)

        viewHolder.itemView.findViewById<TextView>(R.id.checkoutItemPrice).text = "Rs $formattedPrice/-"
        viewHolder.itemView.findViewById<TextView>(R.id.checkoutItemQuantity).text = item.quantity.toString()
        viewHolder.itemView.findViewById<TextView>(R.id.checkoutItemSize).text = item.size.toString()

        // Only the first row gets rounded top corners; every other row is reset to plain white,
        // which also clears corners left on a recycled view.
        if (position==0){
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.itemParent).background = ContextCompat.getDrawable(viewHolder.itemView.context,R.drawable.round_top_corners)
        }else{
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.itemParent).setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context,R.color.white))
        }

        // Rating opens 35 hours after delivery, for orders placed after 2021
        val calendar = Calendar.getInstance()

        // The same calendar is reused: first it yields the placement year, then it is overwritten
        // with the delivery time plus 35 hours, e.g. delivered at 10:00 means eligible after 21:00
        // the next day.
        calendar.time = orderData.time_stamp

        val timeStampYear = calendar.get(Calendar.YEAR)

        calendar.time = orderData.time_delivered

        calendar.add(Calendar.HOUR_OF_DAY,35)


        val currentDate = Calendar.getInstance()

        currentDate.time = Date()


        // All three must hold: placement year 2022 or later, the current time strictly past the
        // cutoff, and status exactly "delivered".
        if (timeStampYear>2021&&currentDate.time.compareTo(calendar.time)>0&&orderData.status=="delivered"){
            viewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).visibility = View.VISIBLE
        }else{
            viewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).visibility = View.GONE
        }
        viewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).rating = item.rating.toFloat()

        // A stored positive rating hides the prompt container and shows the value in the separate
        // read-only bar; zero or less shows the prompt instead.
        if (item.rating>0){
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.ratingContainer).visibility = View.GONE
            viewHolder.itemView.findViewById<RatingBar>(R.id.rating).visibility =View.VISIBLE
            viewHolder.itemView.findViewById<RatingBar>(R.id.rating).rating = item.rating.toFloat()
        }else{
            viewHolder.itemView.findViewById<RatingBar>(R.id.rating).visibility=View.GONE
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.ratingContainer).visibility = View.VISIBLE
        }




        // fromUser is true only for user touches, so the rating set in code above and in this block does
        // not fire the callback again.
        viewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (fromUser) {
                // ceil rounds any partial star up, so a touch read as 3.5 becomes 4.
                ratingBar.rating = ceil(rating)
                item.rating = ratingBar.rating.toDouble()

                listener?.handleOrderRating(item,position)

                // The rating stays on the item only while the callback runs, so the handler must
                // use or copy it before returning.
                item.rating = 0.0
            }
        }
    }

    fun orderRatingClickListener(callback: orderedItemInterface){
        listener = callback
    }

    interface orderedItemInterface{
        fun handleOrderRating(item: CartItemData,position:Int)
    }

}
