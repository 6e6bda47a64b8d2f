/*
 * Shows a product's sizes as a nested list of ProductSize cards in a caller-supplied GroupAdapter,
 * plus a line of availability text. sizeList and stockList are read as parallel lists, so
 * stockList needs at least as many entries as sizeList. Each size's listener clears the previously
 * selected card by its adapter position and writes the chosen size into productData.selectedSize.
 * As a result, at most one card stays highlighted.
 */
package com.brivalin

import android.annotation.SuppressLint
import androidx.core.content.ContextCompat
import com.brivalin.models.ProductData
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.product_size_row.view.*

class ProductSizeRow(
    val productData: ProductData,
    val sizeList: ArrayList<String>,
    val stockList: ArrayList<Double>,
    val sizeRowGroupAdapter: GroupAdapter<GroupieViewHolder>,
): Item<GroupieViewHolder>() {

    // -1 means nothing is selected yet; otherwise it holds the adapter position of the highlighted
    // ProductSize.
    var previousSelectedSize: Int = -1
    var availableSizes : Int = 0 // number of sizes in stock; 0 means out of stock
    var addedSize: ArrayList<String> = ArrayList()

    override fun getLayout(): Int {
        return R.layout.product_size_row
    }

    @SuppressLint("SetTextI18n", "ResourceAsColor")
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        viewHolder.itemView.recyclerViewSizes.adapter = sizeRowGroupAdapter

        // Reset on each bind so the count is rebuilt rather than added to the previous total.
        availableSizes = 0

        sizeList.forEachIndexed { itemPosition, size ->

            val productSize  = ProductSize(size, stockList[itemPosition])

            productSize.setSizeClickListener(object : ProductSize.SizeInterface {
                override fun handleSizeChanged(position: Int, selectedSize: String) {
                    // Tapping the already-selected size skips the unselect step, and the first
                    // selection (-1) has nothing to clear. The cast assumes every group in the
                    // adapter is a ProductSize.
                    if (previousSelectedSize != position && previousSelectedSize != -1) {
                        val productItem = sizeRowGroupAdapter.getGroupAtAdapterPosition(previousSelectedSize) as ProductSize
                        productItem.handleUnselect()
                    }
                    previousSelectedSize = position
                    productData.selectedSize = selectedSize
                }
            })

            // The adapter outlives each bind, so this check stops rebinds from appending the same
            // cards again. A repeated size string gets one card but is still counted in
            // availableSizes.
            if (!addedSize.contains(size)) {
                addedSize.add(size)
                sizeRowGroupAdapter.add(productSize)
            }

            if (stockList[itemPosition] > 0) availableSizes += 1

        }

        // Grey is reapplied on every bind so a row that earlier showed red text is reset.
        viewHolder.itemView.availableSizes.setTextColor(
            ContextCompat.getColor(viewHolder.itemView.context, R.color.lightGrey)
        )

        // Example: stock [3.0, 0.0, 1.0] gives availableSizes 2 and "Currently available in 2
        // sizes". All zeros gives red "Out of Stock".
        if (availableSizes > 1) viewHolder.itemView.availableSizes.text = "Currently available in $availableSizes sizes"
        else if (availableSizes == 1) viewHolder.itemView.availableSizes.text = "Currently available in $availableSizes size"
        else {
            viewHolder.itemView.availableSizes.text = "Out of Stock"

            viewHolder.itemView.availableSizes.setTextColor(
                ContextCompat.getColor(viewHolder.itemView.context, R.color.customRed)
            )
        }
    }
}
