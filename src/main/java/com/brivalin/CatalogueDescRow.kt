/*
 * Renders one catalogue entry as a Groupie list row: its description, title, rating and a set of
 * bookmark, copy, share and download buttons. A bookmark tap flips catalogData.isBookmarked,
 * updates the HomeFragment.BOOKMARKS collection, redraws the icon and merges the change into the
 * user's Firestore "saved" document. Each share or download tap first records a timestamp through
 * handleAddToShared, then passes the entry to the listener. The host must call
 * setCatalogueDescClickListener for those callbacks to run.
 */
package com.brivalin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.brivalin.models.CatalogData
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.parseNewLine
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.catalogue_desc_row.view.*

class CatalogueDescRow(val catalogData: CatalogData) : Item<GroupieViewHolder>() {

    // Stays null until set, and every callback uses a safe call, so taps before then only do the
    // Firestore writes.
    private var listener: CatalogueDescInterface? = null

    interface CatalogueDescInterface {
        fun handleShareToWhatsApp(catalogData: CatalogData)
        fun handleShareToFacebook(catalogData: CatalogData, imageMap: java.util.HashMap<String, String>)
        fun handleShareToOther(catalogData: CatalogData, imageMap: java.util.HashMap<String, String>)
        fun handleDownload(catalogData: CatalogData, imageMap: java.util.HashMap<String, String>)
        fun handleDownloadPlusCopy(catalogData: CatalogData, imageMap: java.util.HashMap<String, String>)
        fun handleScrollToRating()

    }

    fun setCatalogueDescClickListener(callback: CatalogueDescInterface) {
        this.listener = callback
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.tag = -1

        // A null result from parseNewLine becomes an empty string, so fromHtml always receives
        // text.
        viewHolder.itemView.catDesc.text = HtmlCompat.fromHtml(parseNewLine(catalogData.desc, false, true) ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        makeTextViewResizable(viewHolder.itemView.catDesc, 5,
            "... See More", true)
        viewHolder.itemView.catDescTitle.text = catalogData.title

        val bookmarks = viewHolder.itemView.add_cat_to_wish_list
        handleIsBookmarked(bookmarks, viewHolder.itemView.context)
        viewHolder.itemView.add_cat_to_wish_list.setOnClickListener {
            val user = FirebaseAuth.getInstance().currentUser
            val updateBookmarks = HashMap<String, Any>()
            // With no signed-in user the tap does nothing: no local flag change, no icon change
            // and no write.
            if (user != null) {
                if (catalogData.isBookmarked) {
                    updateBookmarks["bookmarks"] = FieldValue.arrayRemove(catalogData.catalog_id)
                    catalogData.isBookmarked = false
                    HomeFragment.BOOKMARKS.remove(catalogData.catalog_id)
                } else {
                    updateBookmarks["bookmarks"] = FieldValue.arrayUnion(catalogData.catalog_id)
                    catalogData.isBookmarked = true
                    HomeFragment.BOOKMARKS.add(catalogData.catalog_id)
                }

                // The icon is redrawn from the local flag before the write is sent, and the
                // write's result is not observed.
                handleIsBookmarked(viewHolder.itemView.add_cat_to_wish_list, viewHolder.itemView.context)

                val docRef = Firebase.firestore.collection("saved").document(user.uid)
                // Merge keeps the document's other fields and creates the document if it is
                // absent. arrayUnion and arrayRemove change only this catalog_id within the
                // bookmarks array.
                docRef.set(updateBookmarks, SetOptions.merge())
            }
        }

        viewHolder.itemView.copy_cat.setOnClickListener {

            val clipboard =  ContextCompat.getSystemService(viewHolder.itemView.context, ClipboardManager::class.java) as ClipboardManager
            // The copied text is the title, a blank line, then the description passed through
            // parseNewLine with only one argument, unlike the displayed version.
            val clip =
                ClipData.newPlainText("label", catalogData.title + "\n\n" + parseNewLine(
                    catalogData.desc
                ))
            clipboard.setPrimaryClip(clip)

            Toast.makeText(viewHolder.itemView.context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
        }


        // Both rating views are hidden unless the rating is positive and there is more than one
        // rating, so a count of exactly 1 hides them.
        if(catalogData.rating > 0 && catalogData.rating_count > 1) {
            // Rounded once to one decimal place, so 4.2449 shows 4.2
            val roundedRating = Math.round(catalogData.rating * 10.0) / 10.0

            viewHolder.itemView.catRating.text = "$roundedRating"
            // toInt truncates the count, so 12.0 shows as "(12)".
            viewHolder.itemView.catRatingCount.text = "(${catalogData.rating_count.toInt()})"

            viewHolder.itemView.catRating.visibility = View.VISIBLE
            viewHolder.itemView.catRatingCount.visibility = View.VISIBLE

            viewHolder.itemView.catRating.setOnClickListener {
                listener?.handleScrollToRating()
            }
        } else {

            viewHolder.itemView.catRating.visibility = View.GONE
            viewHolder.itemView.catRatingCount.visibility = View.GONE
        }


        viewHolder.itemView.share_cat_to_whatsapp.setOnClickListener {
            handleAddToShared()
            listener?.handleShareToWhatsApp(catalogData)
        }

        // The image keys are built once per bind and shared by the four share and download
        // handlers. Each key is catalog_id, "_0" and a 1-based counter, so id "abc" with three
        // images gives abc_01 to abc_03, and a tenth image gives abc_010. The source map's keys
        // are ignored.
        val imageMap = java.util.HashMap<String, String>()
        var counter = 0
        for((key, value) in catalogData.images) {
            ++counter
            val imgKey = "${catalogData.catalog_id}_0${counter}"
            imageMap[imgKey] = value
        }
        viewHolder.itemView.share_cat_to_facebook.setOnClickListener {
            handleAddToShared()
            listener?.handleShareToFacebook(catalogData, imageMap)
        }

        viewHolder.itemView.share_cat_to_other.setOnClickListener {
            handleAddToShared()
            listener?.handleShareToOther(catalogData, imageMap)
        }

        viewHolder.itemView.download_cat.setOnClickListener {
            handleAddToShared()
            listener?.handleDownload(catalogData, imageMap)
        }

        // Returning true consumes the long press, so the plain click handler does not also fire.
        viewHolder.itemView.download_cat.setOnLongClickListener {
            handleAddToShared()
            listener?.handleDownloadPlusCopy(catalogData, imageMap)
            true
        }

        // The heading depends only on whether the video string is non-empty.
        if(catalogData.video.isNotEmpty()) {
            viewHolder.itemView.productsHeading.text = "Product Video"
        } else {
            viewHolder.itemView.productsHeading.text = "Product(s)"
        }
    }

    // Does nothing when signed out. The document id is the catalog_id, so each catalogue has one
    // document per user, and sharing it again overwrites time_stamp with the newer server time.
    fun handleAddToShared() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        if(currentUser != null) {
            val docRef = Firebase.firestore.collection("users").document(currentUser.uid).collection("shared")
                .document(catalogData.catalog_id)

            docRef.set(hashMapOf("time_stamp" to FieldValue.serverTimestamp()), SetOptions.merge())
        }
    }

    // Sets the filled icon tinted golden when bookmarked, and the outlined icon tinted grey
    // otherwise.
    fun handleIsBookmarked(btn: ImageView, context: Context) {
        if(catalogData.isBookmarked) {
            btn.setImageResource(R.drawable.ic_bookmark_white_24dp)
            btn.setColorFilter(ContextCompat.getColor(context, R.color.golden))
        } else {
            btn.setImageResource(R.drawable.ic_bookmark_border_black_24dp)
            btn.setColorFilter(ContextCompat.getColor(context, R.color.black_666))
        }
    }

    override fun getLayout(): Int {
        return R.layout.catalogue_desc_row
    }

}
