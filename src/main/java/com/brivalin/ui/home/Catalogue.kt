/*
 * Shows one catalogue as a row in a Groupie list: bind fills the row from catalogData, sizes two
 * square thumbnails from the screen width and wires the click actions. Bookmark and share taps
 * write to Firestore for a signed-in user, and share and delivery-estimate taps go to a
 * catalogInterface set through catalogClickListener. bind stores the holder and marks the fee
 * view, and updateDeliveryFee relies on both, so it only redraws the fee once this item has been
 * bound and its holder still shows it. Products open in CatalogueActivity with the whole
 * CatalogData as an extra.
 */
package com.brivalin.ui.home

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivalin.CatalogueActivity
import com.brivalin.R
import com.brivalin.models.CatalogData
import com.brivalin.orders.cityCodes
import com.brivalin.orders.deliveryETA
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.DecimalFormat
import kotlin.math.ceil

/**
 * screenWidth is in pixels and only sets the size of the two smaller thumbnails; catalogData is
 * read on every bind and changed in place by the bookmark toggle.
 */
class Catalogue(var catalogData: CatalogData, val screenWidth: Int) : Item<GroupieViewHolder>() {
    /**
     * Holds the last holder passed to bind; updateDeliveryFee checks isInitialized before reading
     * it.
     */
    lateinit var vh: GroupieViewHolder

    /**
     * Stays null until catalogClickListener is called, and every use is null-safe, so share and
     * estimate taps then only do their Firestore or UI part.
     */
    private var listener: catalogInterface? = null

    fun catalogClickListener(callback: catalogInterface) {
        listener = callback
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // The holder is kept so updateDeliveryFee can refresh the fee text after binding. Its fee
        // view is marked with this row, so a holder since bound to another catalogue is left alone.
        vh = viewHolder
        viewHolder.itemView.findViewById<TextView>(R.id.cat_delivery_fee).tag = this
        viewHolder.itemView.tag = position

        // Each thumbnail is half of what is left after 38% of the width and 2 px are taken off,
        // then truncated. For example, 1080 gives (1080 - 410.4 - 2) / 2 = 333.8, so 333 px
        // square.
        val width = ((screenWidth.toDouble() - screenWidth.toDouble() * 0.38 - 2) / 2).toInt()
        val height = width

        viewHolder.itemView.findViewById<ImageView>(R.id.thumb_img).layoutParams.width = width
        viewHolder.itemView.findViewById<ImageView>(R.id.thumb_img).layoutParams.height = height

        viewHolder.itemView.findViewById<ImageView>(R.id.thumb_02_img).layoutParams.width = width
        viewHolder.itemView.findViewById<ImageView>(R.id.thumb_02_img).layoutParams.height = height


        viewHolder.itemView.findViewById<ImageView>(R.id.thumb_img).requestLayout()
        viewHolder.itemView.findViewById<ImageView>(R.id.thumb_02_img).requestLayout()

        val picasso = Picasso.get()
        // Picasso rejects an empty path, so empty thumbnail URLs load no path instead, which
        // clears the picture that a recycled row still shows.
        if (catalogData.thumb_01.isNotEmpty()) {
            // The three URLs shift by one: thumb_01 goes to view_img, thumb_02 to thumb_img and
            // thumb_03 to thumb_02_img. fit() scales to each view's measured size, so the two
            // smaller views get the square size set above.
            picasso.load(catalogData.thumb_01)
                    .fit()
                    .centerCrop()
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.view_img))
        } else picasso.load(null as String?).into(viewHolder.itemView.findViewById<ImageView>(R.id.view_img))
        if (catalogData.thumb_02.isNotEmpty()) {
            picasso.load(catalogData.thumb_02)
                    .fit()
                    .centerCrop()
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.thumb_img))
        } else picasso.load(null as String?).into(viewHolder.itemView.findViewById<ImageView>(R.id.thumb_img))
        if (catalogData.thumb_03.isNotEmpty()) {
            picasso.load(catalogData.thumb_03)
                    .fit()
                    .centerCrop()
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.thumb_02_img))
        } else picasso.load(null as String?).into(viewHolder.itemView.findViewById<ImageView>(R.id.thumb_02_img))



        // The first two products are assumed to be shown, so the badge counts the rest: 5 products
        // show "+3", and 2 or fewer hide it.
        if (catalogData.products.size - 2 > 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.prodCount).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.prodCount).text = "+${catalogData.products.size - 2}"
        } else viewHolder.itemView.findViewById<TextView>(R.id.prodCount).visibility = View.GONE

        viewHolder.itemView.findViewById<TextView>(R.id.catTitle).text = catalogData.title
        // An inactive catalogue shows the support message in place of the price and blanks the
        // amount, so a recycled row keeps no old price.
        if (catalogData.is_active) {
            // price_min is grouped in threes, so 12500 is shown as "12,500" in a locale that uses
            // commas.
            val formatter = DecimalFormat("#,###,###")
            val price = formatter.format(catalogData.price_min)
            viewHolder.itemView.findViewById<TextView>(R.id.catPrice).text = "Starting "
            viewHolder.itemView.findViewById<TextView>(R.id.catPriceAmount).text = price
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.catPrice).text = "Out of Stock. If you have an order for this item, please contact support."
            viewHolder.itemView.findViewById<TextView>(R.id.catPriceAmount).text = ""
        }
        // The dialog listener is set again on each bind. When the flag is off the view is only
        // hidden, and no listener is removed.
        if (catalogData.fixed_mrp) {
            viewHolder.itemView.findViewById<TextView>(R.id.fixedMRP).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.fixedMRP).setOnClickListener {
                AlertDialog.Builder(viewHolder.itemView.context)
                        .setTitle("Maximum Retail Price")
                        .setMessage("Maximum retail price (MRP) is a supplier given price that is the highest price that can be charged for a product sold. However, you may choose to sell products for less than the MRP.\n\nPlease be advised that the actual MRP may be mentioned on the product.")
                        .setCancelable(true)
                        .setPositiveButton("Okay", null)
                        .show()
            }
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.fixedMRP).visibility = View.GONE
        }

        // A rating is shown only when it is positive and comes from at least two ratings, so a
        // single rating hides both views.
        if (catalogData.rating > 0 && catalogData.rating_count > 1) {
            val base = 10.0
            // Rounded once to one decimal place. For example, 4.2567 gives 43 and is shown as 4.3,
            // and 4.2449 gives 42, shown as 4.2.
            val roundedRating = Math.round(catalogData.rating * base) / base
            viewHolder.itemView.findViewById<TextView>(R.id.catRating).text = roundedRating.toString()
            // toInt drops any fraction of the count, so 12.0 shows "(12)".
            viewHolder.itemView.findViewById<TextView>(R.id.catRatingCount).text = "(" + catalogData.rating_count.toInt() + ")"
            viewHolder.itemView.findViewById<TextView>(R.id.catRating).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.catRatingCount).visibility = View.VISIBLE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.catRating).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.catRatingCount).visibility = View.GONE
        }

        // The icon comes from catalogData.isBookmarked, and the fee is drawn after the tag above
        // is set, so the tag check in updateDeliveryFee passes here.
        val btn = viewHolder.itemView.findViewById<ImageView>(R.id.add_to_wish_list)
        handleIsBookmarked(btn, viewHolder.itemView.context)
        updateDeliveryFee()

        // The picture, both thumbnails, the count badge, the link and the title all open the same
        // product screen.
        viewHolder.itemView.findViewById<ImageView>(R.id.view_img).setOnClickListener {
            handleViewProducts(viewHolder.itemView.context)
        }
        viewHolder.itemView.findViewById<ImageView>(R.id.thumb_img).setOnClickListener {
            handleViewProducts(viewHolder.itemView.context)
        }
        viewHolder.itemView.findViewById<ImageView>(R.id.thumb_02_img).setOnClickListener {
            handleViewProducts(viewHolder.itemView.context)
        }
        viewHolder.itemView.findViewById<TextView>(R.id.prodCount).setOnClickListener {
            handleViewProducts(viewHolder.itemView.context)
        }
        viewHolder.itemView.findViewById<TextView>(R.id.viewCatalogue).setOnClickListener {
            handleViewProducts(viewHolder.itemView.context)
        }
        viewHolder.itemView.findViewById<TextView>(R.id.catTitle).setOnClickListener {
            handleViewProducts(viewHolder.itemView.context)
        }


        // With no signed-in user the tap does nothing. Otherwise the local flag, the shared
        // BOOKMARKS set and the icon flip before the Firestore write. merge keeps the other fields
        // of the user's saved document, and arrayUnion adds the id only if it is not already in
        // the array.
        viewHolder.itemView.findViewById<ImageView>(R.id.add_to_wish_list).setOnClickListener {
            val currentUser = FirebaseAuth.getInstance().currentUser
            val map = HashMap<String, Any>()
            if (currentUser != null) {
                if (catalogData.isBookmarked) {
                    map["bookmarks"] = FieldValue.arrayRemove(catalogData.catalog_id)
                    catalogData.isBookmarked = false
                    HomeFragment.BOOKMARKS.remove(catalogData.catalog_id)
                } else {
                    map["bookmarks"] = FieldValue.arrayUnion(catalogData.catalog_id)
                    catalogData.isBookmarked = true
                    HomeFragment.BOOKMARKS.add(catalogData.catalog_id)
                }
                handleIsBookmarked(viewHolder.itemView.findViewById(R.id.add_to_wish_list), viewHolder.itemView.context)
                Firebase.firestore.collection("saved").document(currentUser.uid).set(map, SetOptions.merge())
            }
        }
        // The timestamp is written only for a signed-in user, but the share callback runs either
        // way. merge keeps the other fields of the shared document.
        viewHolder.itemView.findViewById<TextView>(R.id.share).setOnClickListener {
            val currentUser = FirebaseAuth.getInstance().currentUser
            if (currentUser != null) {
                Firebase.firestore.collection("users").document(currentUser.uid).collection("shared").document(catalogData.catalog_id).set(hashMapOf("time_stamp" to FieldValue.serverTimestamp()), SetOptions.merge())
            }
            listener?.handleShareToWhatsapp(catalogData)
        }

    }


    fun updateDeliveryFee() {
        // This can be called from outside before any bind. Until then it does nothing. Later it
        // updates the holder that was bound last, while that holder still shows this catalogue.
        if (this::vh.isInitialized && vh.itemView.findViewById<TextView>(R.id.cat_delivery_fee).tag === this) {
            val deliveryFeeView = vh.itemView.findViewById<TextView>(R.id.cat_delivery_fee)
            // -2.0 and 0.0 both read "Free Delivery", but only -2.0 clears the listener. A fee of
            // 0.0, any other negative fee and any positive fee all keep the estimate tap.
            if (catalogData.delivery_fee == -2.0) {
                deliveryFeeView.text = "Free Delivery"
                deliveryFeeView.setOnClickListener(null)
            } else {
                if (catalogData.delivery_fee == 0.0) deliveryFeeView.text = "Free Delivery"
                else if (catalogData.delivery_fee < 0.0) deliveryFeeView.text = "Calculate Delivery Charges"
                else {
                    // Example: a fee of 123 gives 123 / 5 = 24.6, ceil 25, so "125"; 1234.5 gives
                    // 247 * 5 = 1235, shown as "1,235".
                    val formatter = DecimalFormat("#,###,###")
                    // Round the fee up to the next multiple of 5
                    val price = formatter.format(ceil(catalogData.delivery_fee / 5) * 5)
                    // indexOf returns -1 when the city is not in cityCodes. The ETA is then left
                    // out, and only the fee is shown, as for a city past the end of deliveryETA.
                    // cityCodes and deliveryETA are read at the same index. An ETA of 3 shows
                    // "3 to 5 Days".
                    val i = cityCodes.indexOf(HomeFragment.DELIVERY_CITY)
                    // The plain fee text is set first, and the next line replaces it only when an
                    // ETA exists for the city.
                    deliveryFeeView.text = "Delivery Charges:  Rs $price"
                    // toInt drops the fraction of the ETA, so 4.9 shows "4 to 6 Days".
                    if (i in deliveryETA.indices) deliveryFeeView.text = "Delivery:  Rs$price  |  ${deliveryETA[i].toInt()} to ${deliveryETA[i].toInt() + 2} Days"
                }
                // The catalogData read at tap time is passed on, so changes made after binding are
                // seen by the handler.
                deliveryFeeView.setOnClickListener {
                    listener?.handleGetShippingEstimate(catalogData)
                }
            }
        }
    }

    /**
     * Sets both the drawable and its tint, since a recycled button may still carry the other
     * state's colour filter.
     */
    fun handleIsBookmarked(btn: ImageView, context: Context) {
        if (catalogData.isBookmarked) {
            btn.setImageResource(R.drawable.ic_bookmark_white_24dp)
            btn.setColorFilter(ContextCompat.getColor(context, R.color.golden))
        } else {
            btn.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
            btn.setColorFilter(ContextCompat.getColor(context, R.color.black_666))
        }
    }

    /**
     * The whole CatalogData goes in the extra under HomeFragment.MENU_ITEM, so it must be a type
     * putExtra accepts.
     */
    fun handleViewProducts(context: Context) {
        val intent = Intent(context, CatalogueActivity::class.java)
        intent.putExtra(HomeFragment.MENU_ITEM, catalogData)
        context.startActivity(intent)
    }

    /**
     * Groupie inflates this layout for the row, and every view id found in bind must exist in it.
     */
    override fun getLayout(): Int {
        return R.layout.catalogue_row
    }

    /**
     * Carries the two actions the row leaves to its host: the delivery estimate from the fee view
     * and the share after its Firestore write.
     */
    interface catalogInterface {
        fun handleGetShippingEstimate(catalogData: CatalogData)
        fun handleShareToWhatsapp(catalogData: CatalogData)
    }
}
