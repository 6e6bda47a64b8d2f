/*
 * Shows one supplier's active catalogues from Firestore as a paged list of Catalogue rows, loading
 * the next page when the list is scrolled to 80% of its length. The flag isFetchSupplierCalled
 * gates those scroll-driven loads, and lastSnapshot with next hold the paging cursor between
 * pages. Each row can start a WhatsApp share, whose progress is kept in whatsappShareStep and
 * advanced by onResume, or open the shipping estimate screen. That screen's result, under request
 * code 2020, makes the visible rows reload the shared delivery fee.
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
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.brivalin.models.CalculateShippingData
import com.brivalin.models.CatalogData
import com.brivalin.orders.CalculateShipping
import com.brivalin.ui.home.Catalogue
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.HomeFragment.Companion.BOOKMARKS
import com.brivalin.ui.home.HomeFragment.Companion.DELIVERY_FEE
import com.brivalin.ui.home.HomeFragment.Companion.MENU_ITEM
import com.brivalin.ui.home.HomeFragment.Companion.WHATSAPP_PACKAGE
import com.brivalin.ui.home.downloadImage
import com.brivalin.ui.home.handleSharingToWhatsApp
import com.brivalin.ui.home.parseNewLineForWhatsApp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import kotlinx.android.synthetic.main.activity_more_from_supplier.*

class MoreFromSupplierActivity : AppCompatActivity() {

    // Built once in onCreate and reused for every share; onResume reads its views, and onDestroy
    // dismisses it, so it must exist before any of those run.
    lateinit var downloadingWaitDialog : AlertDialog

    val ref = Firebase.firestore
    // Starts true so scrolling cannot request a page before the first rows arrive; fetchCatalog
    // sets it false for each row added, and a fetch sets it true again.
    var isFetchSupplierCalled = true
    // Last document of the most recent page; while null, fetchSupplierCatalogs runs the first-page
    // query instead of next.
    var lastSnapshot : DocumentSnapshot? = null
    var adapter = GroupAdapter<GroupieViewHolder>()
    // Query for the page after lastSnapshot, rebuilt after each non-empty page.
    var next : Query? = null
    var screenWidth = 0
    // 0 means no share is running; a share sets 1; the first onResume with the dialog showing
    // moves it to 2; the next onResume at 2 or more resets it to 0.
    var whatsappShareStep = 0
    var whatsappShareDescription = ""
    var supplierID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_from_supplier)

        supportActionBar!!.title = ""
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Physical screen width in pixels, handed to every Catalogue row.
        screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val builder = AlertDialog.Builder(this)
        builder.setView(this.layoutInflater.inflate(R.layout.custom_whatsapp_share_dialog, null))
        builder.setCancelable(true)
        downloadingWaitDialog = builder.create()

        recyclerViewSupplier.adapter = adapter
        //Fetch the supplier ID and load its catalogues
        supplierID = intent.getStringExtra(MENU_ITEM) ?: ""
        // A missing or empty supplier extra loads nothing, so the loading view is never hidden.
        if(supplierID.isNotEmpty()){
            fetchSupplierCatalogs()
        }

        //Add scroll listener to request more catalogue on scrolled
        recyclerViewSupplier.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                //Call visible recyclerview children to update their delivery fee costs
                updateDeliveryFeeOfVisibleRows()

                val verticalScroll = recyclerViewSupplier.computeVerticalScrollOffset()
                val extent = recyclerViewSupplier.computeVerticalScrollExtent()
                // Percent scrolled is offset × 100 / (range − extent); with range 3000, extent
                // 1000 and offset 1600 this gives 80, which triggers a fetch. When all content
                // fits, range equals extent, so the scale is infinite and an offset of 0 gives
                // NaN, which fails the test.
                val scale = 100f / (recyclerViewSupplier.computeVerticalScrollRange() - extent)
                val verticalProgress = verticalScroll * scale
                //fetch more catalogues if essential
                if(verticalProgress >= 80){
                    // Skips the fetch while a request is pending, or after an empty page has ended
                    // paging.
                    if(!isFetchSupplierCalled){
                        fetchSupplierCatalogs()
                    }
                }
            }
        })
    }

    // Copies the current HomeFragment.DELIVERY_FEE into each attached row's data and redraws it.
    // The cast requires every attached row view to carry an Int tag holding its adapter position.
    fun updateDeliveryFeeOfVisibleRows(){
        //Update delivery fee on rows
        val childCount = recyclerViewSupplier.layoutManager?.childCount ?: 0
        for(n in 0 until childCount){
            val tag = recyclerViewSupplier.layoutManager?.getChildAt(n)?.tag as Int
            val catalogue = adapter.getGroupAtAdapterPosition(tag) as Catalogue
            catalogue.catalogData.delivery_fee = HomeFragment.DELIVERY_FEE
            catalogue.updateDeliveryFee()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2020 matches the request started by handleGetShippingEstimate; only RESULT_OK refreshes
        // the rows.
        if(requestCode == 2020){
            when(resultCode){
                Activity.RESULT_OK -> updateDeliveryFeeOfVisibleRows()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        // Only acts while a share dialog is on screen.
        if(downloadingWaitDialog.isShowing){
            if(whatsappShareStep >= 2){
                whatsappShareStep = 0
                whatsappShareDescription = ""
                // The dialog is hidden, not dismissed, so its tick, colour and text are reset here
                // for reuse by the next share.
                downloadingWaitDialog.hide()
                val dialogText = downloadingWaitDialog.findViewById<TextView?>(R.id.whatsapp_message)
                val whatsappShareDescStep = downloadingWaitDialog.findViewById<ImageView?>(R.id.whatsapp_share_desc_step_tick)
                val whatsappShareDescStepText = downloadingWaitDialog.findViewById<TextView?>(R.id.whatsapp_share_desc_step)
                if(dialogText != null && whatsappShareDescStep != null && whatsappShareDescStepText != null){
                    whatsappShareDescStep.visibility = View.INVISIBLE
                    whatsappShareDescStepText.setTextColor(ContextCompat.getColor(this, R.color.lightGrey))
                    dialogText.text = "Downloading images..."
                }
            }else if(whatsappShareStep == 1){
                val whatsappShareDescStep = downloadingWaitDialog.findViewById<ImageView?>(R.id.whatsapp_share_desc_step_tick)
                val whatsappShareDescStepText = downloadingWaitDialog.findViewById<TextView?>(R.id.whatsapp_share_desc_step)
                if(whatsappShareDescStep != null && whatsappShareDescStepText != null){
                    whatsappShareDescStep.visibility = View.VISIBLE
                    whatsappShareDescStepText.setTextColor(ContextCompat.getColor(this, R.color.black_666))
                }
                // Moves to step 2 before posting, so the following resume closes the dialog
                // instead of sending again.
                whatsappShareStep++
                Handler().postDelayed({
                    // Sends no images, only the description stored when the share began.
                    handleSharingToWhatsApp(this, ArrayList(), downloadingWaitDialog, whatsappShareDescription)
                }, 250)
            }
        }
        super.onResume()
    }

    override fun onDestroy() {
        downloadingWaitDialog.dismiss()
        super.onDestroy()
    }

    fun fetchSupplierCatalogs(){
        // The first page takes 4 documents; every later page takes 5.
        if(lastSnapshot == null){
            ref.collection("catalog")
                .whereEqualTo("supplier_id", supplierID)
                .whereEqualTo("is_active", true)
                .limit(4)
                .get()
                .addOnSuccessListener { docs ->
                    isFetchSupplierCalled = true
                    // An empty first page leaves lastSnapshot null and the flag true, so scrolling
                    // never fetches again.
                    if(!docs.isEmpty){
                        lastSnapshot = docs.documents[docs.size() - 1]
                        next = ref.collection("catalog")
                            .whereEqualTo("supplier_id", supplierID)
                            .whereEqualTo("is_active", true)
                            .startAfter(lastSnapshot!!)
                            .limit(5)
                        for(doc in docs.documents){
                            fetchCatalog(doc)
                        }
                    }
                }
        }else{
            // Set before the request, so scroll events during it cannot start a second one.
            isFetchSupplierCalled = true
            next?.get()?.addOnSuccessListener { docs ->
                if(!docs.isEmpty){
                    lastSnapshot = docs.documents[docs.size() - 1]
                    next = ref.collection("catalog")
                        .whereEqualTo("supplier_id", supplierID)
                        .whereEqualTo("is_active", true)
                        .startAfter(lastSnapshot!!)
                        .limit(5)
                    for(doc in docs.documents){
                        fetchCatalog(doc)
                    }
                }
            }
        }
    }

    fun fetchCatalog(doc: DocumentSnapshot){
        // The first row to arrive hides the loading view, and clearing the flag allows the next
        // scroll-driven page.
        supplier_loading.visibility = View.GONE
        isFetchSupplierCalled = false
        val catalogData = doc.toObject(CatalogData::class.java)
        catalogData?.let { data ->
            supportActionBar!!.title = "${data.supplier}"
            data.catalog_id = doc.id
            data.delivery_fee = DELIVERY_FEE
            // Bookmark state comes from membership of the document id in the shared BOOKMARKS
            // collection.
            if(BOOKMARKS.contains(doc.id)){
                data.isBookmarked = true
            }
            val catalogue = Catalogue(data, screenWidth)
            //Respond to click actions
            catalogue.catalogClickListener(object : Catalogue.catalogInterface{
                override fun handleShareToWhatsapp(catalogData: CatalogData) {
                    // Nothing happens unless getPermissions returns true.
                    if(getPermissions(this@MoreFromSupplierActivity)){
                        //Show progress bar for images and desc download and share when done
                        whatsappShareStep = 1
                        downloadingWaitDialog.show()
                        var count = 0
                        val mapImages = HashMap<String, Any?>()
                        // Keys are the catalog id plus "_0" and a count from 1, so catalog "abc"
                        // with three images gives abc_01, abc_02 and abc_03.
                        for(item in catalogData.images.entries){
                            count++
                            mapImages[catalogData.catalog_id + "_0${count}"] = item.value
                        }
                        //Perform download of images from the web and share to whatsapp
                        Handler().postDelayed({
                            // Runs 125 ms later on the main thread, by which time the description
                            // below has already been set.
                            downloadImage(this@MoreFromSupplierActivity, catalogData.catalog_id, mapImages, downloadingWaitDialog, WHATSAPP_PACKAGE)
                        }, 125)
                        //parse newlines from Desc and set to share text
                        whatsappShareDescription = "*${catalogData.title}*\n\n*${parseNewLineForWhatsApp(catalogData.desc, true)}"
                    }
                }

                override fun handleGetShippingEstimate(catalogData: CatalogData) {
                    val intent = Intent(this@MoreFromSupplierActivity, CalculateShipping::class.java)
                    // Packs the supplier city, average weight, maximum price and current fee. It
                    // is passed under MENU_ITEM, the same key this activity reads its supplier id
                    // from.
                    val calculateShippingData = CalculateShippingData()
                    calculateShippingData.delivery_fee = DELIVERY_FEE
                    calculateShippingData.supplier_city = catalogData.supplier_city
                    calculateShippingData.avg_weight = catalogData.avg_weight
                    calculateShippingData.price_max = catalogData.price_max
                    intent.putExtra(MENU_ITEM, calculateShippingData)
                    startActivityForResult(intent, 2020)
                }
            })
            // Rows are appended in the order their documents are returned.
            adapter.add(catalogue)
        }
    }
}
