/*
 * Shows one catalogue, passed in the launching intent, as a list: a description row on top, an
 * optional video row, one row per product read from the Firestore "product" collection, then an
 * optional ratings row and a sold-by row. Product reads run in parallel, and a shared counter
 * decides when the last one has answered; at that point the closing rows are added and the spinner
 * gives way to the list. Most share actions go through handleShare, which shows a loading dialog,
 * can copy text to the clipboard and then hands the images to downloadImage. The WhatsApp path
 * instead drives one reusable wait dialog whose steps onResume advances through whatsappShareStep.
 * Delivery fees on visible product rows are refreshed on scroll, on resume and when the shipping
 * screen returns OK.
 */
package com.brivalin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.brivalin.account.VideoHelpRow
import com.brivalin.models.CalculateShippingData
import com.brivalin.models.CatalogData
import com.brivalin.models.ProductData
import com.brivalin.orders.CalculateShipping
import com.brivalin.orders.CartActivity
import com.brivalin.ui.home.HomeFragment.Companion.CART_DATA
import com.brivalin.ui.home.HomeFragment.Companion.DELIVERY_FEE
import com.brivalin.ui.home.HomeFragment.Companion.MENU_ITEM
import com.brivalin.ui.home.HomeFragment.Companion.WHATSAPP_PACKAGE
import com.brivalin.ui.home.downloadImage
import com.brivalin.ui.home.handleSharingToWhatsApp
import com.brivalin.ui.home.isAppInstalled
import com.brivalin.ui.home.parseNewLine
import com.brivalin.ui.home.parseNewLineForWhatsApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class CatalogueActivity : AppCompatActivity() {

    /**
     * Firestore handle; only fetchCatalogProducts reads from it, one document per product.
     */
    val ref = Firebase.firestore

    /**
     * Adapter of the catalogue list. Product rows are appended as their reads complete, so their
     * order follows answer order, not map order.
     */
    var adapter = GroupAdapter<GroupieViewHolder>()

    /**
     * Replaced in onCreate by the MENU_ITEM extra. The default stays only when the extra is
     * missing, and its empty desc then skips the whole list setup.
     */
    var catalogData = CatalogData()

    /**
     * Running sums of the five-to-one star rating values over all fetched products. Each product
     * adds to them in fetchCatalogProducts, and RatingsRow receives them once every read has
     * answered. They are never reset, which holds because fetchCatalogProducts is called only
     * once, from onCreate.
     */
    var excellent = 0.0
    var very_good = 0.0
    var good = 0.0
    var average = 0.0
    var poor = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalogue)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_catalogue)
        setSupportActionBar(toolbar)
        catalogData = intent.getParcelableExtra(MENU_ITEM) ?: CatalogData()
        // One wait dialog is built here and reused by every WhatsApp share. onResume and onDestroy
        // read it, so it must exist before either runs.
        val builder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = layoutInflater
        builder.setView(inflater.inflate(R.layout.custom_whatsapp_share_dialog, null))
        builder.setCancelable(true)
        downloadingWaitDialog = builder.create()

        findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            finish()
        }

        // The adapter is attached and rows are added only when the catalogue has a description.
        // Without one, fetchCatalogProducts is not called, so its switch from spinner to list
        // never runs.
        if (catalogData.desc.isNotEmpty()) {
            findViewById<TextView>(R.id.catTitleToolbar).text = catalogData.title
            findViewById<RecyclerView>(R.id.recyclerViewCatalogue).adapter = adapter
            val descRow = CatalogueDescRow(catalogData)
            descRow.setCatalogueDescClickListener(object : CatalogueDescRow.CatalogueDescInterface{
                override fun handleScrollToRating() {
                    // Targets the last group. Once loading has finished, this is the sold-by row
                    // that follows the ratings row.
                    findViewById<RecyclerView>(R.id.recyclerViewCatalogue).smoothScrollToPosition(adapter.groupCount-1)
                }

                override fun handleShareToWhatsApp(catalogData: CatalogData) {
                    if (getPermissions(this@CatalogueActivity)) {
                        // download images
                        whatsappShareStep = 1
                        downloadingWaitDialog.show()
                        val imagesMap = HashMap<String, String>()
                        var cnt = 0
                        for (image in catalogData.images) {
                            ++cnt
                            // Keys are the catalogue id, a fixed "_0" and a 1-based counter. For
                            // example, id abc with two images gives abc_01 and abc_02, and a tenth
                            // image gives abc_010.
                            imagesMap[catalogData.catalog_id + "_0" + cnt] = image.value
                        }

                        val textStep = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
                        if (textStep != null) {
                            // The dialog message uses the singular only for exactly one image.
                            // With no images the text reads "Downloading 0 images...".
                            if (cnt == 1) {
                                textStep.text = "Downloading $cnt image..."
                            } else {
                                textStep.text = "Downloading $cnt images..."
                            }
                        }

                        // Posted on the main looper with a 125 ms delay, so the listener returns
                        // and the dialog is shown before downloadImage is called.
                        Handler().postDelayed({
                            downloadImage(applicationContext, catalogData.catalog_id, imagesMap, downloadingWaitDialog, WHATSAPP_PACKAGE)
                        }, 125)

                        // Stored, not sent yet. onResume passes it to handleSharingToWhatsApp
                        // after step 1. The text opens with the title between asterisks, then one
                        // more asterisk before the description parsed with the WhatsApp flag set.
                        whatsappShareDescription = "*"+catalogData.title+"*\n\n*" + parseNewLineForWhatsApp(catalogData.desc, true)
                    }
                }

                override fun handleShareToFacebook(catalogData: CatalogData, images: HashMap<String, String>) {
                    if (getPermissions(this@CatalogueActivity)) {
                        // Proceeds only when the Facebook app package is found; otherwise an
                        // informational dialog is shown.
                        if (isAppInstalled(this@CatalogueActivity, "com.facebook.katana")) {
                            val currentUser = FirebaseAuth.getInstance().currentUser
                            // Without a signed-in user who has a phone number, nothing happens: no
                            // dialog and no share.
                            if (currentUser != null && currentUser.phoneNumber != null) {
                                val noHttpText = catalogData.title + "\n\n" + parseNewLine(catalogData.desc)
                                val text = "Confirm order via DM or WhatsApp: https://wa.me/"+currentUser.phoneNumber +"\n\n" + noHttpText
                                // The clipboard gets the text with the order line and the user's
                                // phone number, while the description passed on is the plain title
                                // and body.
                                handleShare("com.facebook", catalogData.catalog_id, images, noHttpText, text, true)
                            }
                        } else {
                            AlertDialog.Builder(this@CatalogueActivity)
                                .setTitle("Install Facebook")
                                .setMessage("Couldn't find the Facebook App on your phone.")
                                .setIcon(ContextCompat.getDrawable(this@CatalogueActivity, R.drawable.ic_facebook) )
                                .setCancelable(true)
                                .setPositiveButton("Okay", null)
                                .show()
                        }
                    }
                }

                override fun handleShareToOther(catalogData: CatalogData, images: HashMap<String, String>) {
                    if (getPermissions(this@CatalogueActivity)) {
                        val text = catalogData.title + "\n\n" + parseNewLine(catalogData.desc)
                        handleShare("other", catalogData.catalog_id, images, text, text, true)
                    }
                }

                override fun handleDownload(catalogData: CatalogData, images: HashMap<String, String>) {
                    if (getPermissions(this@CatalogueActivity)) {
                        val text = catalogData.title + "\n\n" + parseNewLine(catalogData.desc)
                        // copy is false here, so a plain download leaves the clipboard untouched.
                        // The download-plus-copy variants pass true.
                        handleShare("download", catalogData.catalog_id, images, text, text, false)
                    }
                }

                override fun handleDownloadPlusCopy(catalogData: CatalogData, images: HashMap<String, String>) {
                    if (getPermissions(this@CatalogueActivity)) {
                        val text = catalogData.title + "\n\n" + parseNewLine(catalogData.desc)
                        handleShare("download_plus_copy", catalogData.catalog_id, images, text, text, true)
                    }
                }
            })
            // Inserted at index 0 so it stays ahead of the video row and of every product row
            // added later, whatever order the reads finish in.
            adapter.add(0, descRow)
            // The video row, when there is one, goes straight after the description, before any
            // product row arrives.
            if (catalogData.video.isNotEmpty()) {
                adapter.add(VideoHelpRow(catalogData.video, catalogData.thumb_01, "", true))
            }

            fetchCatalogProducts(catalogData.products)
        }

        findViewById<RecyclerView>(R.id.recyclerViewCatalogue).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Fees are refreshed on each scroll, so rows coming into view pick up the current
                // DELIVERY_FEE.
                updateDeliveryFeeOfVisibleRows()

                val offset = findViewById<RecyclerView>(R.id.recyclerViewCatalogue).computeVerticalScrollOffset()
                val extent = findViewById<RecyclerView>(R.id.recyclerViewCatalogue).computeVerticalScrollExtent()
                val range = findViewById<RecyclerView>(R.id.recyclerViewCatalogue).computeVerticalScrollRange() - extent

                // Scroll position as a percentage of the scrollable range; for example, offset 50
                // in a range of 1000 gives 5. When the content fits, the range is 0, and a zero
                // offset gives 0/0, which is NaN. NaN fails both comparisons below, so both else
                // branches run.
                val scrollY =  offset * 100f / range

                // From 1 percent onward the list's elevation drops to 0; nearer the top it is
                // raised to 10.
                if (scrollY >= 1) findViewById<RecyclerView>(R.id.recyclerViewCatalogue).translationZ = 0f
                else findViewById<RecyclerView>(R.id.recyclerViewCatalogue).translationZ = 10f

                // Past 5 percent the toolbar title shows and the bottom share bar slides to 0;
                // otherwise it slides down by 150. The flag starts each animation only when the
                // side changes, not on every scroll event.
                if (scrollY > 5) {
                    findViewById<TextView>(R.id.catTitleToolbar).visibility = View.VISIBLE
                    if (!bottom_share_actions_visible) {
                        findViewById<ConstraintLayout>(R.id.bottom_share_actions).animate().translationY(0f).setDuration(600)
                        bottom_share_actions_visible = true
                    }
                } else {
                    findViewById<TextView>(R.id.catTitleToolbar).visibility = View.GONE
                    if (bottom_share_actions_visible) {
                        findViewById<ConstraintLayout>(R.id.bottom_share_actions).animate().translationY(150f).setDuration(250)
                        bottom_share_actions_visible = false
                    }
                }
            }
        })

        // Bottom-bar WhatsApp share. It follows the same steps as the description row's callback
        // but leaves the dialog message text unchanged.
        findViewById<TextView>(R.id.share_cat_to_whatsapp).setOnClickListener {
            if (getPermissions(this@CatalogueActivity)) {
                // download images
                whatsappShareStep = 1
                downloadingWaitDialog.show()

                val imagesMap = HashMap<String, String>()
                var cnt = 0
                for (image in catalogData.images) {
                    ++cnt
                    imagesMap[catalogData.catalog_id + "_0" + cnt] = image.value
                }

                Handler().postDelayed({
                    downloadImage(applicationContext, catalogData.catalog_id, imagesMap, downloadingWaitDialog, WHATSAPP_PACKAGE)
                }, 125)

                whatsappShareDescription = "*"+catalogData.title+"*\n\n*" + parseNewLineForWhatsApp(catalogData.desc, true)
            }
        }

        // Built once at creation from catalogData and shared by the bottom-bar listeners below.
        // The row callbacks, by contrast, receive their image map from the row.
        val imagesMap = HashMap<String, String>()
        var cnt = 0
        for (image in catalogData.images) {
            ++cnt
            imagesMap[catalogData.catalog_id + "_0" + cnt] = image.value
        }

        findViewById<TextView>(R.id.share_cat_to_facebook).setOnClickListener {
            if (getPermissions(this@CatalogueActivity)) {
                if (isAppInstalled(this@CatalogueActivity, "com.facebook.katana")) {
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    if (currentUser != null && currentUser.phoneNumber != null) {
                        val noHttpText = catalogData.title + "\n\n" + parseNewLine(catalogData.desc)
                        val text = "Confirm order via DM or WhatsApp: https://wa.me/"+currentUser.phoneNumber +"\n\n" + noHttpText
                        handleShare("com.facebook", catalogData.catalog_id, imagesMap, noHttpText, text, true)
                    }
                } else {
                    AlertDialog.Builder(this@CatalogueActivity)
                        .setTitle("Facebook App")
                        .setMessage("Couldn't find the Facebook App")
                        .setIcon(ContextCompat.getDrawable(this@CatalogueActivity, R.drawable.ic_facebook) )
                        .setCancelable(true)
                        .setPositiveButton("Okay", null)
                        .show()
                }
            }
        }
        findViewById<TextView>(R.id.share_cat_to_other).setOnClickListener {
            if (getPermissions(this@CatalogueActivity)) {
                val text = catalogData.title+"\n\n"+ parseNewLine(catalogData.desc)
                handleShare("other", catalogData.catalog_id, imagesMap, text, text, true)
            }
        }
        findViewById<TextView>(R.id.download_cat).setOnClickListener {
            if (getPermissions(this@CatalogueActivity)) {
                val text = catalogData.title+"\n\n"+ parseNewLine(catalogData.desc)
                handleShare("download", catalogData.catalog_id, imagesMap, text, text, false)
            }
        }
        // The long press copies the text as well as downloading. Returning true consumes the
        // press, so the click listener above does not also fire.
        findViewById<TextView>(R.id.download_cat).setOnLongClickListener {
            if (getPermissions(this@CatalogueActivity)) {
                val text = catalogData.title+"\n\n"+ parseNewLine(catalogData.desc)
                handleShare("download_plus_copy", catalogData.catalog_id, imagesMap, text, text, true)
            }
            true
        }
    }
    /**
     * Created in onCreate. onResume and onDestroy read it, so both rely on onCreate having run
     * first.
     */
    lateinit var downloadingWaitDialog: AlertDialog

    /**
     * WhatsApp text prepared by a share trigger, consumed and cleared by onResume.
     */
    var whatsappShareDescription = ""
    /**
     * WhatsApp flow step: 0 idle, 1 after a share trigger, 2 or more once handleSharingToWhatsApp
     * has been posted. The triggers set it to 1, and onResume advances or resets it.
     */
    var whatsappShareStep = 0
    /**
     * Side the bottom share bar was last animated to; it starts on the hidden side.
     */
    var bottom_share_actions_visible: Boolean = false

    /**
     * On each resume while the wait dialog is showing, the WhatsApp flow moves on by one step.
     * From 1, it ticks the description step, raises the step to 2 and posts
     * handleSharingToWhatsApp after 250 ms. From 2 or more, it resets the state and hides the
     * dialog.
     */
    override fun onResume() {
        handleUpdateCartBadge()

        if (downloadingWaitDialog.isShowing) {
            if (whatsappShareStep >= 2) {
                whatsappShareStep = 0
                whatsappShareDescription = ""
                // hide rather than dismiss keeps the dialog for the next share; the views below
                // are restored to their step-1 look, and onDestroy does the final dismiss.
                downloadingWaitDialog.hide()
                val textStep = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
                val tickStep = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                val descStep = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
                if (textStep != null && tickStep != null && descStep != null) {
                    tickStep.visibility = View.INVISIBLE
                    descStep.setTextColor(ContextCompat.getColor(this, R.color.lightGrey))
                    textStep.text = "Downloading images..."
                }
            }
            else if (whatsappShareStep == 1) {
                val tickStep = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                val descStep = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
                if (tickStep != null && descStep != null) {
                    tickStep.visibility = View.VISIBLE
                    descStep.setTextColor(ContextCompat.getColor(this, R.color.black_666))
                }
                whatsappShareStep++
                Handler().postDelayed({
                    handleSharingToWhatsApp(this, ArrayList(), downloadingWaitDialog, whatsappShareDescription)
                }, 250)
            }
        }

        // Fees are refreshed on every resume, whether or not a share is in progress.
        updateDeliveryFeeOfVisibleRows()
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2020 is the request code used by handleGetShippingEstimate. Only an OK result refreshes
        // the visible rows from DELIVERY_FEE.
        if (requestCode == 2020 && resultCode == RESULT_OK) {
            updateDeliveryFeeOfVisibleRows()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Dismissed here because onResume only hides it.
        downloadingWaitDialog.dismiss()
        super.onDestroy()
    }

    /**
     * Copies the shared DELIVERY_FEE into each on-screen CatalogueProductRow and has the row
     * update its fee. Only attached child views are visited, so rows off screen keep their fee
     * until a later refresh finds them visible.
     */
    fun updateDeliveryFeeOfVisibleRows() {
        val rowCount = findViewById<RecyclerView>(R.id.recyclerViewCatalogue).layoutManager?.childCount ?: 0
        for (i in 0 until rowCount) {
            // row views carry their adapter position as tag
            val position = findViewById<RecyclerView>(R.id.recyclerViewCatalogue).layoutManager?.getChildAt(i)?.tag as? Int ?: 1
            if (position >= 0) {
                // Groups that are not CatalogueProductRow are skipped.
                val itemRow = adapter.getGroupAtAdapterPosition(position) as? CatalogueProductRow
                if (itemRow != null) {
                    itemRow.productData.delivery_fee = DELIVERY_FEE
                    itemRow.updateDeliveryFee()
                }
            }
        }
    }

    /**
     * Each call creates and shows its own loading dialog. When copy is true, copyText goes to the
     * clipboard. After 100 ms, id, images, dialog, destination and description are passed to
     * downloadImage. The destinations used here are "other", "download", "download_plus_copy" and
     * "com.facebook".
     */
    fun handleShare(destination: String, id: String, imageMap: HashMap<String, String>, description: String, copyText: String, copy: Boolean) {
        val builder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = layoutInflater
        builder.setView(inflater.inflate(R.layout.loading_dialog, null))
        builder.setCancelable(true)
        val loadingDialog = builder.create()
        loadingDialog.show()

        if (copy) {
            // Copying happens before the delayed download, so the text is already on the clipboard
            // when downloadImage starts.
            val clipboard = ContextCompat.getSystemService(this@CatalogueActivity, ClipboardManager::class.java) as ClipboardManager
            val clip = ClipData.newPlainText("label", copyText)
            clipboard.setPrimaryClip(clip)
        }

        Handler().postDelayed({
            downloadImage(applicationContext, id, imageMap, loadingDialog, destination, description)
        }, 100)
    }


    /**
     * The badge shows only when the cart has a supplier, and its count is capped, so 12.0 items
     * shows 9+ and 3.0 shows 3. It reads the toolbar menu, so the cart item must already be
     * inflated by onCreateOptionsMenu.
     */
    fun handleUpdateCartBadge(){
        val menu: Menu = findViewById<Toolbar>(R.id.toolbar_catalogue).menu
        val menuItem = menu.findItem(R.id.toolbar_cart)
        val badge = menuItem.actionView.findViewById<TextView>(R.id.cart_badge)
        if(CART_DATA.supplier_id.isNotEmpty()) badge.visibility = View.VISIBLE
        else badge.visibility = View.GONE
        badge.text = "${CART_DATA.item_count.toInt()}"

        if(CART_DATA.item_count > 9){
            badge.text = "9+"
        }
    }

    /**
     * Each map value is a product document id; the keys are not read.
     */
    fun fetchCatalogProducts(
        products: HashMap<String, String>
    ) {
        // Shared by every completion callback. Firestore delivers these on the main thread by
        // default, so the increments run one at a time.
        var cnt = 0
        // With no products no fetch answers, so the closing row and the list come at once
        if (products.isEmpty()) {
            adapter.add(ProductSoldByRow(catalogData.supplier, catalogData.supplier_id, true))
            findViewById<ProgressBar>(R.id.cat_loading).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerViewCatalogue).visibility = View.VISIBLE
        }
        for (entry in products) {
            ref.collection("product").document(entry.value)
                .get().addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result!!.exists()) {
                        val product = task.result!!.toObject(ProductData::class.java)
                        if (product != null) {
                            // Fields that the document does not supply are filled from the
                            // catalogue and the current DELIVERY_FEE.
                            product.product_id = entry.value
                            product.catalog_id = catalogData.catalog_id
                            product.supplier = catalogData.supplier
                            product.supplier_id = catalogData.supplier_id
                            product.delivery_fee = DELIVERY_FEE
                            product.supplier_city = catalogData.supplier_city
                            // Ratings keys 5 down to 1 are added to the matching sum; a missing
                            // key adds 0.
                            excellent += product.ratings["5"] ?: 0.0
                            very_good += product.ratings["4"] ?: 0.0
                            good += product.ratings["3"] ?: 0.0
                            average += product.ratings["2"] ?: 0.0
                            poor += product.ratings["1"] ?: 0.0
                            val productRow = CatalogueProductRow(product)
                            productRow.setCatalogueProductClickListener(object: CatalogueProductRow.CatalogueInterface {
                                override fun handleShareToWhatsApp(productData: ProductData) {
                                    if (getPermissions(this@CatalogueActivity)) {
                                        // download images
                                        whatsappShareStep = 1
                                        downloadingWaitDialog.show()

                                        val imagesMap = HashMap<String, String>()
                                        var cnt = 0
                                        for (image in productData.images) {
                                            ++cnt
                                            // This inner cnt shadows the fetch counter and only
                                            // numbers images, giving keys such as productid_01.
                                            imagesMap[productData.product_id + "_0" + cnt] = image.value
                                        }

                                        Handler().postDelayed({
                                            downloadImage(applicationContext, productData.product_id, imagesMap, downloadingWaitDialog, WHATSAPP_PACKAGE)
                                        }, 250)

                                        whatsappShareDescription = "*"+productData.title+"*\n\n*" + parseNewLineForWhatsApp(productData.desc, true)
                                    }
                                }

                                override fun handleShareToOther(productData: ProductData) {
                                    if (getPermissions(this@CatalogueActivity)) {
                                        val imagesMap = HashMap<String, String>()
                                        var cnt = 0
                                        for (image in productData.images) {
                                            ++cnt
                                            imagesMap[productData.product_id + "_0" + cnt] = image.value
                                        }
                                        val text = productData.title+"\n\n"+ parseNewLine(productData.desc)
                                        handleShare("other", productData.product_id, imagesMap, text, text, true)
                                    }
                                }

                                // Opens the shipping screen with the product's weight, price and
                                // city plus the current fee. Its OK result returns to
                                // onActivityResult under code 2020.
                                override fun handleGetShippingEstimate(productData: ProductData) {
                                    val intent = Intent(this@CatalogueActivity, CalculateShipping::class.java)
                                    val calcData = CalculateShippingData()
                                    calcData.delivery_fee = DELIVERY_FEE
                                    calcData.supplier_city = productData.supplier_city
                                    calcData.avg_weight = productData.weight
                                    calcData.price_max = productData.price
                                    intent.putExtra(MENU_ITEM, calcData)
                                    startActivityForResult(intent, 2020)
                                }
                            })
                            adapter.add(productRow)
                        }
                    }
                    ++cnt
                    // cnt advances once per product fetch, failed ones included. The closing rows
                    // and the list reveal therefore run once, when the last product fetch has
                    // answered, whatever order the answers arrive in.
                    if (cnt == products.size) {
                        // Weighted mean of the summed ratings; for example, 2 five-star and 1
                        // three-star gives (10+3)/3, about 4.33, so the row is added. With all
                        // sums at 0, the division is 0/0, NaN, the test fails and no ratings row
                        // appears.
                        if ((5*excellent + 4*very_good + 3*good + 2*average + 1*poor) / (excellent + very_good + good + average + poor) > 0) {
                            adapter.add(RatingsRow(excellent, very_good, good, average, poor))
                        }
                        // The sold-by row is always added last, which the scroll-to-rating
                        // callback relies on to find the end of the list.
                        adapter.add(ProductSoldByRow(catalogData.supplier, catalogData.supplier_id, true))
                        findViewById<ProgressBar>(R.id.cat_loading).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerViewCatalogue).visibility = View.VISIBLE
                    }
                }
        }
    }


    /**
     * The cart item uses an action view, so its click is forwarded to onOptionsItemSelected by
     * hand. The badge is set here because the menu exists only from this point.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_search_fav_cart, menu)
        if (menu != null) {
            val cartItem: MenuItem = menu.findItem(R.id.toolbar_cart)
            cartItem.actionView.setOnClickListener{
                onOptionsItemSelected(menu.findItem(R.id.toolbar_cart))
            }
            handleUpdateCartBadge()
        }
        return true
    }


    /**
     * Each toolbar item opens its screen and reports the event as handled; other items go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.toolbar_cart ->{
                startActivity(Intent(this, CartActivity::class.java))
                true
            }
            R.id.toolbar_fav ->{
                startActivity(Intent(this, BookmarkedActivity::class.java))
                true
            }
            R.id.toolbar_search ->{
                startActivity(Intent(this, SearchActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
