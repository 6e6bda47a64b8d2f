/*
 * Shows a product's description as a Groupie list row, with a button that copies that text to the
 * clipboard. bind fills the prodDesc view and attaches the copy handler, and getLayout supplies
 * the layout holding both views.
 */
package com.brivalin

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.brivalin.models.ProductData
import com.brivalin.ui.home.parseNewLine
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class ProductDescRow(val productData: ProductData) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // parseNewLine is applied both here and when copying, so the clipboard receives exactly
        // what the row displays.
        viewHolder.itemView.findViewById<TextView>(R.id.prodDesc).text =parseNewLine(productData.desc)
        // A new listener is set on each bind. It replaces the one from the previous binding when
        // the view holder is reused for another product.
        viewHolder.itemView.findViewById<TextView>(R.id.copy_prod).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                val clipboard: ClipboardManager =
                    ContextCompat.getSystemService(
                        viewHolder.itemView.context,
                        ClipboardManager::class.java
                    ) as ClipboardManager
                val clip = ClipData.newPlainText("label", parseNewLine(productData.desc))
                clipboard.setPrimaryClip(clip)
                Toast.makeText(
                    viewHolder.itemView.context,
                    "Copied to clipboard",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

    }

    override fun getLayout(): Int {
        return R.layout.product_desc_row
    }
}
