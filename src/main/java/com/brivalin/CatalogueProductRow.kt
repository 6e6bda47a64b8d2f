/*
 * Binds one catalogue product into a Groupie list row: image, title, price or out-of-stock text, a
 * low-stock label and a delivery-charge line, plus the row's tap handlers. Taps on the image,
 * title, price or view button open ProductActivity with the product passed as an extra. The two
 * share buttons first record the share in Firestore, then hand the product to the listener. bind
 * stores its view holder in vh, which updateDeliveryFee needs, so that method does nothing before
 * the first bind and can be called again later to redraw the delivery line.
 */
package com.brivalin

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import com.brivalin.models.ProductData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.catalogue_product_row.view.*
import java.text.DecimalFormat
import kotlin.math.ceil

class CatalogueProductRow(
    val productData: ProductData
): Item<GroupieViewHolder>() {

    /**
     * Stays null until setCatalogueProductClickListener is called; every callback goes through ?.,
     * so share and estimate taps reach no listener while it is unset.
     */
    private var listener: CatalogueInterface? = null
    /**
     * Reassigned on every bind, so it always holds the holder most recently bound to this item;
     * updateDeliveryFee checks isInitialized before reading it.
     */
    lateinit var vh: GroupieViewHolder
    val picasso = Picasso.get()

    interface CatalogueInterface {
        fun handleGetShippingEstimate(productData: ProductData)
        fun handleShareToWhatsApp(productData: ProductData)
        fun handleShareToOther(productData: ProductData)
    }

    fun setCatalogueProductClickListener(callback: CatalogueInterface) {
        listener = callback
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        vh = viewHolder
        viewHolder.itemView.tag = position

        // An empty thumbnail loads no path, which clears the picture that a recycled row still shows
        if (productData.thumb.isNotEmpty()) {
            picasso
                .load(productData.thumb)
                .fit()
                .centerInside()
                .into(viewHolder.itemView.cat_prod_img)
        } else picasso.load(null as String?).into(viewHolder.itemView.cat_prod_img)

        viewHolder.itemView.cat_prod_title.text = productData.title
        // Hidden first because a recycled view may still show the label from another product; only
        // the low-stock branch below shows it again.
        viewHolder.itemView.stockLabel.visibility = View.GONE
        // A product is out of stock only if no stock entry is above zero, so an empty stock
        // collection also counts as out of stock.
        var out_of_stock: Boolean = true
        var low_in_stock: Boolean = false
        for (s in productData.stock) {
            if (s.value > 0) {
                out_of_stock = false
            }
            // Any entry below 3, zero included, marks the product low: stock values 0 and 5 give
            // in stock and low, so the label shows even though one entry has 5.
            if (s.value < 3) {
                low_in_stock = true
            }
        }
        if (out_of_stock) {
            viewHolder.itemView.cat_prod_price.setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.customRed))
            viewHolder.itemView.cat_prod_price.text = "Out of Stock"
        }
        else {
            viewHolder.itemView.cat_prod_price.setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.black_666))
            // Groups thousands and drops decimals, e.g. a price of 12500.0 shows as "Rs 12,500".
            val formatter = DecimalFormat("#,###,###")
            val priceFormatted = formatter.format(productData.price)
            viewHolder.itemView.cat_prod_price.text = "Rs $priceFormatted"
            if (low_in_stock) {
                viewHolder.itemView.stockLabel.visibility = View.VISIBLE
                // The dialog listener is only attached when the label is made visible; a hidden
                // label cannot be tapped.
                viewHolder.itemView.stockLabel.setOnClickListener {
                    AlertDialog.Builder(viewHolder.itemView.context)
                        .setTitle("Low in Stock")
                        .setMessage("This product is available but few units may be left in stock.")
                        .setCancelable(true)
                        .setPositiveButton("Okay", null).show()
                }
            }
        }

        // Runs after vh was set at the top of bind, so the delivery line is always drawn here.
        updateDeliveryFee()

        viewHolder.itemView.cat_prod_img.setOnClickListener {
            val i = Intent(viewHolder.itemView.context, ProductActivity::class.java)
            i.putExtra(HomeFragment.MENU_ITEM, productData)
            viewHolder.itemView.context.startActivity(i)
        }
        viewHolder.itemView.cat_prod_title.setOnClickListener {
            val i = Intent(viewHolder.itemView.context, ProductActivity::class.java)
            i.putExtra(HomeFragment.MENU_ITEM, productData)
            viewHolder.itemView.context.startActivity(i)
        }
        viewHolder.itemView.cat_prod_price.setOnClickListener {
            val i = Intent(viewHolder.itemView.context, ProductActivity::class.java)
            i.putExtra(HomeFragment.MENU_ITEM, productData)
            viewHolder.itemView.context.startActivity(i)
        }
        viewHolder.itemView.viewProduct.setOnClickListener {
            val i = Intent(viewHolder.itemView.context, ProductActivity::class.java)
            i.putExtra(HomeFragment.MENU_ITEM, productData)
            viewHolder.itemView.context.startActivity(i)
        }
        viewHolder.itemView.share.setOnClickListener {
            // The Firestore write is started but not awaited, and its result is not checked; the
            // share callback runs right away whatever the outcome.
            handleAddToShared()
            listener?.handleShareToWhatsApp(productData)
        }
        viewHolder.itemView.other.setOnClickListener {
            handleAddToShared()
            listener?.handleShareToOther(productData)
        }
    }

    /**
     * Does nothing for a signed-out user. The document id is the product's catalog_id, so repeated
     * shares of one product update a single document, and merge only replaces time_stamp with the
     * server time.
     */
    fun handleAddToShared() {
        val currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            Firebase.firestore
                .collection("users")
                .document(currentUser.uid)
                .collection("shared")
                .document(productData.catalog_id)
                .set(hashMapOf("time_stamp" to FieldValue.serverTimestamp()), SetOptions.merge())
        }
    }

    fun updateDeliveryFee () {
        if (::vh.isInitialized) {
            val delivery = vh.itemView.cat_prod_delivery
            // -2 marks free delivery that needs no estimate
            if (productData.delivery_fee == -2.0) {
                delivery.text = "Free Delivery"
                delivery.setOnClickListener(null)
            } else {
                // A fee of exactly zero also reads "Free Delivery", but unlike -2 it keeps the
                // estimate tap handler set below.
                if (productData.delivery_fee == 0.0) {
                    delivery.text = "Free Delivery"
                } else if (productData.delivery_fee < 0) {
                    // Any other negative fee means no fee is known yet, so the row asks the user
                    // to calculate it.
                    delivery.text = "Calculate Delivery Charges"
                } else {
                    val formatter = DecimalFormat("#,###,###")
                    // round the fee up to the next multiple of 5
                    val rounded_price =
                        ceil((productData.delivery_fee / 5.0)) * 5.0
                    var price = formatter.format(rounded_price)
                    delivery.text = "Delivery Charges:  Rs $price"
                }
                // Set for every case except -2, so tapping the line asks the listener for a
                // shipping estimate for this product.
                delivery.setOnClickListener {
                    listener?.handleGetShippingEstimate(productData)
                }
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.catalogue_product_row
    }
}
