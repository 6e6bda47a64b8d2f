package com.brivalin

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.algolia.search.client.ClientSearch
import com.algolia.search.client.Index
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.search.Query
import com.algolia.search.transport.RequestOptions
import com.brivalin.models.CalculateShippingData
import com.brivalin.models.CatalogData
import com.brivalin.orders.CalculateShipping
import com.brivalin.orders.CartActivity
import com.brivalin.ui.home.Catalogue
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.downloadImage
import com.brivalin.ui.home.handleSharingToWhatsApp
import com.brivalin.ui.home.parseNewLineForWhatsApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import io.ktor.client.features.logging.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SearchResultsActivity : AppCompatActivity() {

    val client = ClientSearch(ApplicationID("YOUR_ALGOLIA_APP_ID"), APIKey("YOUR_ALGOLIA_API_KEY"), LogLevel.NONE)
    val index: Index = client.initIndex(IndexName("catalogs"))
    var screenWidth = 0
    var queryString: String = ""
    var adapter = GroupAdapter<GroupieViewHolder>()
    lateinit var downloadingWaitDialog: AlertDialog
    var whatsappShareStep = 0
    var whatsappShareDescription = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_results)
        val toolbar: Toolbar = findViewById(R.id.toolbar_search_results)
        setSupportActionBar(toolbar)
        // Get the search query passed in by the caller
        queryString = intent.getStringExtra(HomeFragment.MENU_ITEM)!!
        // This is the full device screen width in pixels, not this window's width. Each card is
        // sized from it.
        screenWidth = Resources.getSystem().displayMetrics.widthPixels
        // Custom loading dialog to show steps to user when downloading & sharing product offer via WhatsApp
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        dialogBuilder.setView(inflater.inflate(R.layout.custom_whatsapp_share_dialog, null))
        dialogBuilder.setCancelable(true)
        downloadingWaitDialog = dialogBuilder.create()
        // Show the search query as the toolbar title
        val queryTitle: TextView = findViewById(R.id.searchTitleToolbar)
        queryTitle.text = queryString
        // Call dedicated function to search Algolia and dispatch query
        if (queryString.isNotEmpty()) {
            // Run main search job
            handleSearch(queryString)
            // Log search as an event in Firestore's 'search_history'
            val currUser = FirebaseAuth.getInstance().currentUser
            if (currUser != null) {
                // The query text itself is the document id, so repeating a search updates one
                // document's time_stamp. The merge keeps any other fields on it.
                Firebase.firestore.collection("users").document(currUser.uid)
                    .collection("search_history").document(queryString)
                    .set(hashMapOf("time_stamp" to FieldValue.serverTimestamp()),
                        SetOptions.merge())
            }
        }
        // Back button closes this screen
        findViewById<ImageView>(R.id.back_btn).setOnClickListener { finish() }
        // Implement OnScrollListener to update the delivery fee of visible rows after user enters/exits delivery location
        findViewById<RecyclerView>(R.id.recyclerViewSearchResults).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateDeliveryFeeOfVisibleRows()
            }
        })
        // Wire up back button in toolbar search title
        findViewById<TextView>(R.id.searchTitleToolbar).setOnClickListener { finish() }
    }

    fun handleSearch(query: String) {
        // Algolia search with `Query` as parameter!
        val querySearch = Query(query)
        // Runs on the main thread, so handleResults can touch views once the suspending search
        // returns. A failed search stops the spinner and says so, and handleResults is not
        // called.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response: ResponseSearch = search(querySearch)
                // Display results on screen
                handleResults(response.hits)
            } catch (e: Throwable) {
                findViewById<ProgressBar>(R.id.search_results_loading).visibility = View.GONE
                Toast.makeText(applicationContext, "Oops. Something went wrong.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    suspend fun search(query: Query = Query(), requestOptions: RequestOptions? = null): ResponseSearch {
        return index.search(query)
    }

    fun handleResults(results: List<ResponseSearch.Hit>) {
        // Check to see if no results came back - done with isEmpty()
        if(results.isEmpty()){
            findViewById<ProgressBar>(R.id.search_results_loading).visibility = View.GONE
            findViewById<TextView>(R.id.empty_results_label).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.empty_results_image).visibility = View.VISIBLE
        }
        // Wired into screen and loop to display results
        for (catalog in results) {
            // Only retrieve data if json from Algolia isn't null
            if (!catalog.json.isNull) {
                // Map to GSON object
                val catalogDataParse: String = catalog.json.toString()
                val gson = GsonBuilder().create()
                // Gson returns null for empty JSON, so a default CatalogData is used instead.
                val catalogDataObj = gson.fromJson(catalogDataParse, CatalogData::class.java)?: CatalogData()
                // Set 'catalog_id' to Algolia object ID of catalog/offer/*item*
                catalogDataObj.catalog_id = catalog.json.getPrimitive("objectID").content
                // Replace "new-line" with "\n" encoded string for `desc`
                if (catalogDataObj.desc.isNotEmpty()) {
                    // Real newline characters become the two characters backslash and n, so "a\nb"
                    // is stored as "a\\nb".
                    catalogDataObj.desc = catalogDataObj.desc.replace("\n","\\n")
                }
                // Update `delivery_fee` from HomeFragment.DELIVERY_FEE
                catalogDataObj.delivery_fee = HomeFragment.DELIVERY_FEE
                // Update `bookmarked` based on `catalog_id` from HomeFragment.BOOKMARKS
                if(HomeFragment.BOOKMARKS.contains(catalogDataObj.catalog_id)){
                    catalogDataObj.isBookmarked = true
                }
                // Add instance to Catalogue class to recyclerView
                val catalogCard = Catalogue(catalogDataObj, screenWidth)
                // Set on click listener for Catalogue
                catalogCard.catalogClickListener(object : Catalogue.catalogInterface {
                    override fun handleShareToWhatsapp(catalogData: CatalogData) {
                        // Only proceed if the required permissions are granted
                        if (getPermissions(this@SearchResultsActivity)) {
                            // Start at step 1 - each step in 'onResume' dictates image share or text share
                            whatsappShareStep = 1
                            // Display spinning loading dialog to show user image(s) are downloading before opening WhatsApp share/dialog
                            downloadingWaitDialog.show()
                            // Loop over ImageUrl map stored in CatalogDataObj to generate filenames to populate HashMap object named 'imageUrisHashmap'
                            val imageUrisHashmap = HashMap<String, String>()
                            // index ends equal to the image count. With catalog_id "abc" and three
                            // images the keys are "abc_01", "abc_02", "abc_03". A tenth image gets
                            // "abc_010", because "_0" is always prepended. With no images the
                            // label reads "Downloading 0 images...".
                            var index = 0
                            for (img_url in catalogData.images) {
                                // Increment index for filename for image url & update imageUrisHashmap
                                index += 1
                                imageUrisHashmap[catalogData.catalog_id+"_0"+index] = img_url.value
                            }
                            // Update loading text at the bottom of the dialog
                            val imagesTextLabel = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
                            if (imagesTextLabel != null) {
                                if (index == 1) {
                                    imagesTextLabel.text = "Downloading " + index + " image..."
                                } else {
                                    imagesTextLabel.text = "Downloading " + index + " images..."
                                }
                            }
                            // Handler thread to inject gap between custom model dialogue and instant fetching of data
                            // The 125 ms delay lets the dialog appear before the download starts.
                            Handler().postDelayed({
                                downloadImage(this@SearchResultsActivity, catalogData.catalog_id, imageUrisHashmap, downloadingWaitDialog, HomeFragment.WHATSAPP_PACKAGE)
                            }, 125)
                            // Format & add data to 'whatsappShareDescription' to share to WhatsApp
                            whatsappShareDescription = "*" + catalogData.title + "*\n\n*" + parseNewLineForWhatsApp(catalogData.desc, true)
                        }
                    }

                    override fun handleGetShippingEstimate(catalogData: CatalogData) {
                        // Open calculate shipping activity to return a shipping estimate
                        val calculateShippingIntent = Intent(this@SearchResultsActivity, CalculateShipping::class.java)
                        // Add put-extras to Intent
                        val shippingParams = CalculateShippingData()
                        shippingParams.delivery_fee = HomeFragment.DELIVERY_FEE
                        shippingParams.supplier_city = catalogData.supplier_city
                        shippingParams.avg_weight = catalogData.avg_weight
                        shippingParams.price_max = catalogData.price_max
                        calculateShippingIntent.putExtra(HomeFragment.MENU_ITEM, shippingParams)
                        // Fire up activity for calculating shipping estimate and return result
                        startActivityForResult(calculateShippingIntent, 2020)
                    }
                })
                // Add catalogCard objects to adapter
                adapter.add(catalogCard)
            }
        }
        // Stop loading spinner and display search results
        findViewById<ProgressBar>(R.id.search_results_loading).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewSearchResults).visibility = View.VISIBLE
        // Set adapter onto recycler view
        findViewById<RecyclerView>(R.id.recyclerViewSearchResults).adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.toolbar_search_fav_cart, menu)
        // Show cart app bar item to user
        if (menu != null) {
            // Wire up OnClickListener by calling onOptionsItemSelected on click of cart icon in toolbar
            menu.findItem(R.id.toolbar_cart).actionView.setOnClickListener {
                // The cart item uses a custom action view, which does not dispatch the normal menu
                // click, so the click is forwarded by hand.
                onOptionsItemSelected(menu.findItem(R.id.toolbar_cart))
            }
            // Update Badge count and activate if items in cart
            handleUpdateCartBadge()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.toolbar_search -> {
            // Clicked on search item in toolbar
            finish()
            true
        }

        R.id.toolbar_cart -> {
            // Clicked on 'cart icon' in toolbar
            startActivity(Intent(this, CartActivity::class.java))
            true
        }

        R.id.toolbar_fav -> {
            // Load 'saved'/'bookmarked' items/offers
            startActivity(Intent(this, BookmarkedActivity::class.java))
            true
        } else -> {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        handleUpdateCartBadge()
        // Handle digression and return from WhatsApp via Intent
        if (downloadingWaitDialog.isShowing) {
            when {
                // Both the image and text shares have returned, so state is cleared and the dialog
                // labels are restored for the next share. hide() keeps the dialog reusable; it is
                // only dismissed in onDestroy.
                whatsappShareStep >= 2 -> {
                    whatsappShareStep = 0
                    whatsappShareDescription = ""
                    downloadingWaitDialog.hide()
                    // Reset dialogue back to 'downloading images' text
                    val imagesTextLabel = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
                    val whatsappShareDescStepTick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                    val whatsappShareDescStepLabel = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
                    if (imagesTextLabel != null && whatsappShareDescStepTick !=null && whatsappShareDescStepLabel !=null) {
                        whatsappShareDescStepTick.visibility = View.INVISIBLE
                        whatsappShareDescStepLabel.setTextColor(ContextCompat.getColor(this,R.color.lightGrey))
                        imagesTextLabel.text = "Downloading images..."
                    }
                }
                whatsappShareStep == 1 -> {
                    // Update dialog box to show text share step...
                    val whatsappShareDescStepTick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                    val whatsappShareDescStepLabel = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
                    if (whatsappShareDescStepTick !=null && whatsappShareDescStepLabel !=null) {
                        whatsappShareDescStepTick.visibility = View.VISIBLE
                        whatsappShareDescStepLabel.setTextColor(ContextCompat.getColor(this, R.color.black_666))
                    }
                    // Move to next step - text share...
                    whatsappShareStep += 1
                    // Handler thread to inject gap between custom model dialogue and instant fetching of data
                    Handler().postDelayed({
                        // Share the text description without images
                        handleSharingToWhatsApp(this, ArrayList<Uri>(), downloadingWaitDialog, whatsappShareDescription)
                    }, 250)
                }
            }
        }
        // Update Delivery Price if user set new location....
        updateDeliveryFeeOfVisibleRows()
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Refresh delivery fees after returning from the shipping estimate screen
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK) {
            updateDeliveryFeeOfVisibleRows()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Dismissing here keeps the reused dialog from outliving the activity's window.
        downloadingWaitDialog.dismiss()
        super.onDestroy()
    }

    /**
     * Only rows currently attached to the layout manager are refreshed. Others get the new fee
     * from later calls by the scroll listener once they come on screen.
     */
    fun updateDeliveryFeeOfVisibleRows() {
        // Update any new delivery price in each visible row back to the user
        val visibleChildCount = findViewById<RecyclerView>(R.id.recyclerViewSearchResults).layoutManager?.childCount ?: 0
        // Iterate over visible child count
        for (index in 0 until visibleChildCount) {
            // The row's adapter position is read from the view tag. Rows whose tag is not an Int
            // map to -1 and are skipped.
            val adapterPosition = findViewById<RecyclerView>(R.id.recyclerViewSearchResults).layoutManager?.getChildAt(index)?.tag as? Int?: -1
            if (adapterPosition>=0) {
                // Groups that are not Catalogue cards are ignored.
                val feedItem = adapter.getGroupAtAdapterPosition(adapterPosition) as? Catalogue
                feedItem?.let {
                    it.catalogData.delivery_fee = HomeFragment.DELIVERY_FEE
                    it.updateDeliveryFee()
                }
            }
        }
    }

    fun handleUpdateCartBadge() {
        // Update cart badge in toolbar
        val cartItem = findViewById<Toolbar>(R.id.toolbar_search_results).menu.findItem(R.id.toolbar_cart)
        val cartBadgeTv = cartItem.actionView.findViewById<TextView>(R.id.cart_badge)
        // The cart counts as non-empty, and the badge is shown, whenever CART_DATA has a
        // supplier_id.
        if(HomeFragment.CART_DATA.supplier_id != "") {
            cartBadgeTv.visibility = View.VISIBLE
        } else {
            cartBadgeTv.visibility = View.GONE
        }
        cartBadgeTv.text = HomeFragment.CART_DATA.item_count.toInt().toString()
        // Counts above 9 are capped in the badge, so 12 items show "9+".
        if(HomeFragment.CART_DATA.item_count > 9){
            cartBadgeTv.text = "9+"
        }
    }
}
