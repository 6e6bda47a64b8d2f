/*
 * Shows the user's bookmarked catalogs. It fetches each id in HomeFragment.BOOKMARKS from the
 * Firestore "catalog" collection, wraps each result in a Catalogue row and adds it to a Groupie
 * adapter as it arrives. Each row's listener can start a WhatsApp share or open CalculateShipping
 * for a result with request code 2020. A share runs in stages tracked by whatsappShareStep and the
 * shared downloadingWaitDialog, and onResume moves those stages on. The delivery fee of attached
 * rows is reapplied from HomeFragment.DELIVERY_FEE on scroll, on resume and when the shipping
 * screen returns OK.
 */
package com.brivalin

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.brivalin.models.CalculateShippingData
import com.brivalin.models.CatalogData
import com.brivalin.orders.CalculateShipping
import com.brivalin.ui.home.Catalogue
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.downloadImage
import com.brivalin.ui.home.handleSharingToWhatsApp
import com.brivalin.ui.home.parseNewLineForWhatsApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class BookmarkedActivity : AppCompatActivity() {
    val ref: FirebaseFirestore = Firebase.firestore
    var adapter = GroupAdapter<GroupieViewHolder>()
    var screenWidth = 0
    /**
     * Share stage: 0 is idle, and a share sets it to 1. The first resume with the dialog showing
     * raises it to 2 and posts the description. The next such resume resets it to 0.
     */
    var whatsappShareStep = 0
    /**
     * Built when a share starts, handed to handleSharingToWhatsApp at stage 1 and cleared on
     * reset.
     */
    var whatsappShareDescription = ""
    /**
     * One dialog is reused for every share, so onResume restores its tick, label colour and
     * message text before the next use.
     */
    lateinit var downloadingWaitDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarked)
        supportActionBar!!.title = "Saved Catalogs"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Resources.getSystem() reports the whole display's width, which is passed to each
        // Catalogue row.
        screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val builder = AlertDialog.Builder(this)
        builder.setView(layoutInflater.inflate(R.layout.custom_whatsapp_share_dialog, null))
        builder.setCancelable(true)
        downloadingWaitDialog = builder.create()

        // With no bookmarks no request is made, so the spinner is swapped for the empty-state
        // label and image here.
        if (HomeFragment.BOOKMARKS.size > 0) fetchBookmarkedCatalogs() else {
            findViewById<ProgressBar>(R.id.bookmark_loading).visibility = View.GONE
            findViewById<TextView>(R.id.empty_bookmark_label).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.empty_bookmark_image).visibility = View.VISIBLE
        }
        val rvCatalog: RecyclerView = findViewById(R.id.recyclerViewBookmark)
        rvCatalog.adapter = adapter
        // Scrolling attaches different row views, so the fee is reapplied to whichever rows are
        // attached now.
        findViewById<RecyclerView>(R.id.recyclerViewBookmark).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateDeliveryFeeOfVisibleRows()
            }
        })
    }
    /**
     * Each attached child's tag is read as its Int adapter position, so every row view must carry
     * that tag. With no layout manager, childCount falls back to 0 and nothing runs.
     */
    fun updateDeliveryFeeOfVisibleRows() {
        for (i in 0 until (findViewById<RecyclerView>(R.id.recyclerViewBookmark).layoutManager?.childCount ?: 0)) {
            val pos = findViewById<RecyclerView>(R.id.recyclerViewBookmark).layoutManager?.getChildAt(i)?.tag as Int
            (adapter.getGroupAtAdapterPosition(pos) as Catalogue).apply {
                catalogData.delivery_fee = HomeFragment.DELIVERY_FEE
                updateDeliveryFee()
            }
        }
    }

    override fun onResume() {
        // Stages only advance while the dialog is showing. At stage 1 the tick is shown and the
        // share is posted. At stage 2 or more the dialog is hidden and reset to its "Downloading
        // images..." state.
        if (downloadingWaitDialog.isShowing) {
            if (whatsappShareStep >= 2) {
                whatsappShareStep = 0; whatsappShareDescription = ""
                downloadingWaitDialog.hide()
                val msg = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
                val tick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                val label = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
                if (msg != null && tick != null && label != null) {
                    tick.visibility = View.INVISIBLE
                    label.setTextColor(ContextCompat.getColor(this, R.color.lightGrey))
                    msg.text = "Downloading images..."
                }
            }
            else if (whatsappShareStep == 1) {
                val tick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                val label = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
                if (tick != null && label != null) {
                    tick.visibility = View.VISIBLE
                    label.setTextColor(ContextCompat.getColor(this, R.color.black_666))
                }
                // Raised before posting, so the next resume takes the reset branch instead of
                // sharing twice.
                whatsappShareStep++
                Handler().postDelayed({
                    handleSharingToWhatsApp(
                        this, ArrayList(), downloadingWaitDialog, whatsappShareDescription
                    )
                }, 250)
            }
        }
        // Runs on every resume, so rows pick up any DELIVERY_FEE change made while the activity
        // was away.
        updateDeliveryFeeOfVisibleRows()
        super.onResume()
    }

    override fun onDestroy() {
        downloadingWaitDialog.dismiss()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2020 matches the request code passed in handleGetShippingEstimate, and only an OK result
        // triggers the refresh.
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK) updateDeliveryFeeOfVisibleRows()
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    fun fetchBookmarkedCatalogs() {
        // One request per id. Rows are added in the order the requests complete, which can differ
        // from the order of BOOKMARKS.
        for (catalog_id in HomeFragment.BOOKMARKS)
            ref.collection("catalog").document(catalog_id).get().addOnSuccessListener {
                findViewById<ProgressBar>(R.id.bookmark_loading).visibility = View.GONE
                findViewById<TextView>(R.id.empty_bookmark_label).visibility = View.GONE
                findViewById<ImageView>(R.id.empty_bookmark_image).visibility = View.GONE
                // A missing document adds no row, yet the spinner and empty-state views stay
                // hidden, so the list can end up blank.
                if (it.exists()) {
                    val catalog = it.toObject(CatalogData::class.java)
                    if (catalog != null) {
                        // The id is set from the loop variable, and the fee and bookmark flag from
                        // current state, after mapping the document.
                        catalog.catalog_id = catalog_id
                        catalog.delivery_fee = HomeFragment.DELIVERY_FEE
                        catalog.isBookmarked = true
                        val catalogue = Catalogue(catalog, screenWidth).apply {
                            this.catalogClickListener(object : Catalogue.catalogInterface {

                                override fun handleShareToWhatsapp(catalogData: CatalogData) {
                                    // If getPermissions returns false, nothing happens and the
                                    // stage stays unchanged.
                                    if (getPermissions(this@BookmarkedActivity)) {
                                        whatsappShareStep = 1
                                        downloadingWaitDialog.show()

                                        // Get Images
                                        val imageMap: HashMap<String, Any?> = hashMapOf()
                                        // Keys are the catalog id plus "_0" plus a running count.
                                        // For catalog "abc" with 3 images they are abc_01, abc_02
                                        // and abc_03, and a tenth image gives abc_010.
                                        var imageCount = 0
                                        for (imgLink in catalogData.images.entries.toMutableList()) {
                                            imageCount++
                                            imageMap[catalogData.catalog_id + "_0" + imageCount] = imgLink.value
                                        }
                                        downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)?.text =
                                            "Downloading $imageCount images..."

                                        // Downloading
                                        Handler().postDelayed({
                                            downloadImage(
                                                applicationContext, catalogData.catalog_id, imageMap,
                                                downloadingWaitDialog, HomeFragment.WHATSAPP_PACKAGE
                                            )
                                        }, 125)

                                        // WhatsApp shows text between asterisks in bold, so the
                                        // title is wrapped in asterisks and another asterisk opens
                                        // the description text.
                                        whatsappShareDescription = "*${catalogData.title}*\n\n*" +
                                                parseNewLineForWhatsApp(catalogData.desc, true)
                                    }
                                }
                                override fun handleGetShippingEstimate(catalogData: CatalogData) {
                                    // The form gets the current fee plus the catalog's supplier
                                    // city, average weight and maximum price under the MENU_ITEM
                                    // key.
                                    startActivityForResult(
                                        Intent(
                                            this@BookmarkedActivity, CalculateShipping::class.java
                                        ).putExtra(
                                            HomeFragment.MENU_ITEM,
                                            CalculateShippingData().apply {
                                                delivery_fee = HomeFragment.DELIVERY_FEE
                                                supplier_city = catalogData.supplier_city
                                                avg_weight = catalogData.avg_weight
                                                price_max = catalogData.price_max
                                            }), 2020
                                    )
                                }
                            })
                        }
                        adapter.add(catalogue)
                    }
                }
            }.addOnFailureListener {
                // On failure the spinner is hidden and a toast shown, but the empty-state views
                // are not shown.
                findViewById<ProgressBar>(R.id.bookmark_loading).visibility = View.GONE
                Toast.makeText(this, "Oops. Something went wrong.", Toast.LENGTH_SHORT).show()
            }
    }
}
