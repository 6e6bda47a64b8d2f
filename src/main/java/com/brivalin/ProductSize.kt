/*
 * Displays one size option as a Groupie card that is crossed out when stock is zero or less and
 * highlighted when selected. Tapping an in-stock card highlights it, reports the bind position and
 * size to the registered SizeInterface, then sets isSelected. The owner calls handleUnselect to
 * restore the default colours. That method reuses the holder and context saved by bind, so it only
 * works after bind has run.
 */
package com.brivalin

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.sizes.view.*

class ProductSize(
    val productSize: String,
    val productSizeStock: Double,
) : Item<GroupieViewHolder>() {

    // Null until setSizeClickListener is called; a click with no listener still highlights the
    // card and sets isSelected.
    private var listener: SizeInterface? = null
    var isSelected: Boolean = false
    // Saved by bind so handleUnselect can restyle the card later; calling handleUnselect before
    // any bind throws UninitializedPropertyAccessException.
    private lateinit var vh: GroupieViewHolder
    private lateinit var context: Context

    fun setSizeClickListener(callback: SizeInterface) {
        listener = callback
    }

    override fun getLayout(): Int {
        return R.layout.sizes
    }

    @SuppressLint("ResourceAsColor")
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        vh = viewHolder

        context = viewHolder.itemView.context

        viewHolder.itemView.size.text = productSize

        // A stock of 0 or below counts as out of stock, which gives a flatter card and a visible
        // cross overlay.
        if (productSizeStock > 0 ) {
            viewHolder.itemView.sizeCard.cardElevation = 5f
            viewHolder.itemView.crossedSize.visibility = View.GONE
        } else {
            viewHolder.itemView.sizeCard.cardElevation = 1f
            viewHolder.itemView.crossedSize.visibility = View.VISIBLE
        }

        // Colours are reapplied from isSelected on every bind, so the highlight survives
        // rebinding.
        if (isSelected) {
            viewHolder.itemView.sizeCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.whatsapp))
            vh.itemView.size.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            viewHolder.itemView.sizeCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
            vh.itemView.size.setTextColor(ContextCompat.getColor(context, R.color.grey))
        }

        // Out-of-stock cards ignore clicks. The reported position is the one passed to this bind
        // call. The listener runs before isSelected becomes true.
        viewHolder.itemView.sizeCard.setOnClickListener {
            if (productSizeStock > 0 ) {
                viewHolder.itemView.sizeCard.setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.whatsapp)
                )
                vh.itemView.size.setTextColor(ContextCompat.getColor(context, R.color.white))
                listener?.handleSizeChanged(position, productSize)
                isSelected = true
            }
        }

    }

    interface SizeInterface {
        fun handleSizeChanged(position: Int, selectedSize: String)
    }

    fun handleUnselect() {
        vh.itemView.sizeCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
        vh.itemView.size.setTextColor(ContextCompat.getColor(context, R.color.grey))
        this.isSelected = false
    }
}
