/*
 * Shows one product passed in through the intent as a list of rows, and runs the share,
 * shipping-estimate and add-to-cart flows started from it. onCreate builds the rows and attaches
 * the listeners. Each share callback either starts a staged WhatsApp flow or calls handleShare,
 * which copies text and hands the images to downloadImage. The WhatsApp flow keeps its progress in
 * whatsappShareStep and whatsappShareDescription, and onResume advances it, so both must be set
 * before the activity is next resumed. Results from the add-to-cart and shipping screens come back
 * through onActivityResult, which swaps the cart buttons or refreshes the first row's delivery
 * fee.
 */
package com.brivalin

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.models.CalculateShippingData
import com.brivalin.models.ProductData
import com.brivalin.orders.CalculateShipping
import com.brivalin.orders.CartActivity
import com.brivalin.ui.home.HomeFragment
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

class ProductActivity : AppCompatActivity() {
    val ref = Firebase.firestore
    var adapter = GroupAdapter<GroupieViewHolder>()
    var productData = ProductData()
    /**
     * Request code that onActivityResult matches to recognise results from AddToCartActivity.
     */
    val addToCartRequestCode = 1738
    /**
     * Handed to ProductSizeRow; the activity itself never reads or changes it after that.
     */
    var sizeRowGroupAdapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Created once in onCreate and reused for every WhatsApp share. onResume reads whether it is
     * showing and onDestroy dismisses it, so it must be assigned before either of them runs.
     */
    lateinit var downloadingWaitDialog: AlertDialog
    /**
     * Progress of the WhatsApp share: 0 when idle and 1 once the image download starts. onResume
     * raises it to 2 after posting the description share, and the next resume at 2 or more resets
     * it to 0.
     */
    var whatsappShareStep = 0
    /**
     * Text built when a WhatsApp share starts and passed to handleSharingToWhatsApp from onResume;
     * it is cleared together with the step.
     */
    var whatsappShareDescription = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        val myToolbar = findViewById<Toolbar>(R.id.toolbar_product)
        setSupportActionBar(myToolbar)

        // Falls back to an empty ProductData when the extra is missing. That leaves product_id
        // empty, so the whole row setup below is skipped.
        productData = intent.getParcelableExtra<ProductData>(HomeFragment.MENU_ITEM) ?: ProductData()

        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.custom_whatsapp_share_dialog, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)
        // Built here but shown only by the WhatsApp share callback.
        downloadingWaitDialog = dialogBuilder.create()

        // The rows, the title and the add-to-cart button are set up only when the product has both
        // ids. Otherwise only the listeners below are attached, and the loading bar stays visible.
        if (productData.product_id != "" && productData.supplier_id.length > 0) {
            val productFirstRow = ProductFirstRow(productData)
            productFirstRow.setProductDescClickListener(object : ProductFirstRow.ProductDescInterface {
                override fun handleShareToWhatsApp(productData: ProductData) {
                    // Each share callback does nothing when getPermissions returns false.
                    if(getPermissions(this@ProductActivity)) {
                        //download images in the product menu and show image
                        whatsappShareStep = 1
                        downloadingWaitDialog.show()
                        // Each key is the product id, then "_0", then a 1-based position. For id
                        // p7 with three images the keys are p7_01, p7_02 and p7_03, and a tenth
                        // image would get p7_010.
                        val imagePositionAndURLMap = HashMap<String,String>()
                        var index = 0
                        for (i in productData.images) {
                            index += 1
                            imagePositionAndURLMap["${productData.product_id}_0" + index] = i.value
                        }

                        val dialogMessage = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
                        if(dialogMessage != null) {
                            // After the loop, index equals the number of images, so the message is
                            // singular only when there is exactly one.
                            if (index == 1) {
                                dialogMessage.text = "Downloading ${index} image..."
                            } else {
                                dialogMessage.text = "Downloading ${index} images..."
                            }
                        }

                        // The download runs 125 ms later on this thread's looper, after the dialog
                        // has been shown and its message set.
                        Handler().postDelayed({
                            downloadImage(this@ProductActivity.applicationContext,productData.product_id, imagePositionAndURLMap, downloadingWaitDialog, HomeFragment.WHATSAPP_PACKAGE)
                        },125)

                        // Kept instead of being sent now; onResume passes it to
                        // handleSharingToWhatsApp once it sees step 1.
                        whatsappShareDescription = "*${productData.title}*\n\n*${parseNewLineForWhatsApp(productData.desc,true)}"
                    }
                }
                override fun handleShareToFacebook(productData: ProductData, imageMap: HashMap<String, String>) {
                    if(getPermissions(this@ProductActivity)) {
                        // Sharing needs the Facebook app plus a signed-in user with a phone
                        // number. Without a user or a number the callback ends silently; only a
                        // missing app shows a dialog.
                        if (isAppInstalled(this@ProductActivity, "com.facebook.katana")) {
                            val auth = FirebaseAuth.getInstance()
                            val user = auth.currentUser
                            if (user != null) {
                                var sellerPhoneNo = user.phoneNumber
                                if (sellerPhoneNo != null) {
                                    var details = ""
                                    details += productData.title + "\n\n"
                                    details += parseNewLine(productData.desc)
                                    val whatsAppUrl = "https://wa.me/${sellerPhoneNo}"
                                    // The clipboard text starts with a wa.me link built from the
                                    // signed-in user's phone number. The plain details go to
                                    // downloadImage as the description.
                                    val facebookDetails =
                                        "Confirm order via DM or WhatsApp: ${whatsAppUrl}" + "\n\n${details}"

                                    handleShare(
                                        "com.facebook",
                                        productData.product_id,
                                        imageMap,
                                        details,
                                        facebookDetails,
                                        true
                                    )
                                }
                            }
                        } else {
                            AlertDialog.Builder(this@ProductActivity)
                                .setTitle("Install Facebook")
                                .setMessage("Couldn't find the Facebook App on your phone.")
                                .setIcon(ContextCompat.getDrawable(this@ProductActivity,R.drawable.ic_facebook))
                                .setCancelable(true)
                                .setPositiveButton("Okay", null).show()
                        }
                    }
                }

                override fun handleShareToOther(productData: ProductData, imageMap: HashMap<String, String>) {
                    if(getPermissions(this@ProductActivity)) {
                        var details = ""
                        details += productData.title + "\n\n"
                        details += parseNewLine(productData.desc)
                        // The same details serve as both the description and the clipboard text,
                        // and they are copied.
                        handleShare("other", productData.product_id, imageMap, details, details, true)
                    }
                }

                override fun handleDownload(productData: ProductData, imageMap: HashMap<String, String>) {
                    if(getPermissions(this@ProductActivity)) {
                        var details = ""
                        details += productData.title + "\n\n"
                        details += parseNewLine(productData.desc)
                        // The last argument is false, so the details are not put on the clipboard;
                        // they are only passed along with the images.
                        handleShare("download", productData.product_id, imageMap, details, details, false)
                    }
                }

                override fun handleDownloadPlusCopy(productData: ProductData, imageMap: HashMap<String, String>) {
                    if(getPermissions(this@ProductActivity)) {
                        var details = ""
                        details += productData.title + "\n\n"
                        details += parseNewLine(productData.desc)
                        // Works like handleDownload, except the details are also put on the
                        // clipboard.
                        handleShare("download_plus_copy", productData.product_id, imageMap, details, details, true)
                    }
                }

                override fun handleGetShippingEstimate(productData: ProductData) {
                    // Packs the product's shipping inputs together with the shared delivery fee. A
                    // RESULT_OK for request 2020 later refreshes the first row's fee.
                    val intent = Intent(this@ProductActivity, CalculateShipping::class.java)
                    val calculateShippingData = CalculateShippingData()
                    calculateShippingData.delivery_fee = HomeFragment.DELIVERY_FEE
                    calculateShippingData.supplier_city = productData.supplier_city
                    calculateShippingData.avg_weight = productData.weight
                    calculateShippingData.price_max = productData.price
                    intent.putExtra(HomeFragment.MENU_ITEM, calculateShippingData)
                    startActivityForResult(intent, 2020)
                }
            })
            adapter.add(productFirstRow)

            // These two lists run in parallel. A size is kept only when the stock map has an entry
            // for it, so sizeList[i] and sizeStockList[i] describe the same size. For example,
            // sizes S, M and L with stock only for S and L give [S, L] and those two stock values.
            val sizeList = ArrayList<String>()
            val sizeStockList = ArrayList<Double>()
            for(entry in productData.size) {
                if(productData.stock.containsKey(entry.value)) {
                    sizeList.add(entry.value)
                    // The non-null assertion follows the containsKey check on the line above.
                    sizeStockList.add(productData.stock[entry.value]!!)
                }
            }

            adapter.add(ProductSizeRow(productData,sizeList,sizeStockList,sizeRowGroupAdapter))

            adapter.add(ProductDescRow(productData))

            // weighted average of the star ratings decides whether the ratings row is shown
            var sum = 5*(productData.ratings["5"] ?: 0.0) +
                    4*(productData.ratings["4"] ?: 0.0) +
                    3*(productData.ratings["3"] ?: 0.0) +
                    2*(productData.ratings["2"] ?: 0.0) +
                    1*(productData.ratings["1"] ?: 0.0)
            // Number of ratings. With ratings 5→2 and 4→1, sum is 14, count is 3 and the average
            // is about 4.67, so the row is shown.
            val count = (productData.ratings["5"] ?: 0.0) +
                    (productData.ratings["4"] ?: 0.0) +
                    (productData.ratings["3"] ?: 0.0) +
                    (productData.ratings["2"] ?: 0.0) +
                    (productData.ratings["1"] ?: 0.0)

            // When every count is zero, 0.0/0.0 is NaN and the comparison is false, so the row is
            // hidden. An empty map is also excluded by the second test.
            if(sum / count > 0 && productData.ratings.isNotEmpty()){
                adapter.add(
                    RatingsRow(
                        productData.ratings["5"] ?: 0.0,
                        productData.ratings["4"] ?: 0.0,
                        productData.ratings["3"] ?: 0.0,
                        productData.ratings["2"] ?: 0.0,
                        productData.ratings["1"] ?: 0.0
                    )
                )
            }

            adapter.add(ProductSoldByRow(productData.supplier, productData.supplier_id, true))

            val addItemToCart = AnimationUtils.loadAnimation(this,R.anim.slide_in_bottom)
            findViewById<TextView>(R.id.prodTitleToolbar).text = productData.title
            findViewById<RecyclerView>(R.id.recyclerViewProduct).adapter = adapter

            val prodLoadingBar = findViewById<ProgressBar>(R.id.prod_loading)
            // The loading bar is hidden only once the rows are attached to the list.
            prodLoadingBar.visibility = View.GONE

            findViewById<TextView>(R.id.addToCart).visibility = View.VISIBLE
            findViewById<TextView>(R.id.addToCart).startAnimation(addItemToCart)
        }

        findViewById<ImageView>(R.id.back_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Opens AddToCartActivity through handleBeginAddToCart, which also hides this button half
        // a second later.
        findViewById<TextView>(R.id.addToCart).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                handleBeginAddToCart()
            }
        })

        findViewById<TextView>(R.id.add_another).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Brings back the add-to-cart button in place of the checkout choices, reversing
                // what onActivityResult shows after a successful add.
                findViewById<LinearLayout>(R.id.checkout_actions).visibility = View.GONE
                findViewById<TextView>(R.id.addToCart).visibility = View.VISIBLE
                val addItemToCart = AnimationUtils.loadAnimation(this@ProductActivity,R.anim.slide_in_bottom)
                findViewById<TextView>(R.id.addToCart).startAnimation(addItemToCart)
            }
        })

        findViewById<TextView>(R.id.view_cart).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val cartIntent = Intent(this@ProductActivity, CartActivity::class.java)
                startActivity(cartIntent)
            }
        })

        findViewById<RecyclerView>(R.id.recyclerViewProduct).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // this code fires whenever the RecyclerView is scrolled
                val verticalScrollOffset =
                    findViewById<RecyclerView>(R.id.recyclerViewProduct).computeVerticalScrollOffset()
                val verticalScrollExtent =
                    findViewById<RecyclerView>(R.id.recyclerViewProduct).computeVerticalScrollExtent()
                val verticalScrollRange =
                    findViewById<RecyclerView>(R.id.recyclerViewProduct).computeVerticalScrollRange()
                // Percentage of the scrollable distance already covered. Offset 30 with range 3200
                // and extent 200 gives 30*100/3000 = 1, which reaches the threshold. When range
                // equals extent the float division is by zero, and offset 0 then gives NaN, so the
                // else branch applies.
                val percentage =
                    (verticalScrollOffset.toFloat() * 100) / (verticalScrollRange - verticalScrollExtent)
                // The elevation is 10 only near the top (under 1 percent) and drops to 0 once the
                // list has scrolled further.
                if (percentage >= 1) {
                    findViewById<RecyclerView>(R.id.recyclerViewProduct).translationZ = 0f
                } else {
                    findViewById<RecyclerView>(R.id.recyclerViewProduct).translationZ = 10f
                }
            }
        })
    }

    /**
     * Shows a loading dialog, optionally copies copyText to the clipboard, then after 100 ms
     * passes the images, destination and description to downloadImage together with that dialog.
     * The callers here pass "com.facebook", "other", "download" or "download_plus_copy" as
     * destination, and downloadImage decides what each one means.
     */
    fun handleShare(destination: String, id: String, imageMap: HashMap<String,String>, description: String, copyText: String,copy: Boolean) {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.loading_dialog, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)
        val loadingDialog = dialogBuilder.create()
        loadingDialog.show()

        if(copy) {
            // The clip label is fixed; only copyText is what gets pasted.
            val clipboard = ContextCompat.getSystemService(this, ClipboardManager::class.java) as ClipboardManager
            val clip = ClipData.newPlainText("label", copyText)
            clipboard.setPrimaryClip(clip)
        }

        Handler().postDelayed({
            downloadImage(this.applicationContext,id, imageMap, loadingDialog, destination, description)
        },100)
    }

    fun handleBeginAddToCart() {
        val intent = Intent(this, AddToCartActivity::class.java)
        intent.putExtra(HomeFragment.MENU_ITEM,productData)
        // The result comes back in onActivityResult under addToCartRequestCode.
        startActivityForResult(intent, addToCartRequestCode)
        // Hidden after a delay, not at once. onActivityResult shows the button again unless the
        // checkout actions are visible.
        Handler().postDelayed({
            findViewById<TextView>(R.id.addToCart).visibility = View.INVISIBLE
        },500)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.toolbar_search_fav_cart, menu)
        if (menu != null) {
            // Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so
            // the cart item's click is forwarded here by hand.
            menu.findItem(R.id.toolbar_cart).actionView.setOnClickListener(object : View.OnClickListener  {
                override fun onClick(v: View?) {
                    onOptionsItemSelected(menu.findItem(R.id.toolbar_cart))
                }

            })
            // Refreshes the badge as soon as the menu exists.
            handleUpdateCartBadge()
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.toolbar_search -> {
                val searchIntent = Intent(this, SearchActivity::class.java)
                startActivity(searchIntent)
                true
            }
            R.id.toolbar_cart -> {
                val cartIntent = Intent(this, CartActivity::class.java)
                startActivity(cartIntent)
                true
            }

            R.id.toolbar_fav -> {
                val favoritesIntent = Intent(this, BookmarkedActivity::class.java)
                startActivity(favoritesIntent)
                true
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful add is recognised by a true boolean under the MENU_ITEM key. Only then is
        // the add button replaced by the checkout actions.
        if(requestCode == addToCartRequestCode && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if(data.getBooleanExtra(HomeFragment.MENU_ITEM,false)){
                    findViewById<TextView>(R.id.addToCart).visibility = View.INVISIBLE
                    findViewById<LinearLayout>(R.id.checkout_actions).visibility = View.VISIBLE
                }
            }
        } else {
            // Every other result, including cancelled adds and request 2020, brings back the add
            // button unless the checkout actions are already showing.
            if(findViewById<LinearLayout>(R.id.checkout_actions).visibility != View.VISIBLE) {
                findViewById<TextView>(R.id.addToCart).visibility = View.VISIBLE
            }
        }

        // This check is separate from the branch above, so a shipping result both refreshes the
        // fee and may bring back the add button.
        if(requestCode == 2020 && resultCode == Activity.RESULT_OK) {
            updateDeliveryFeeOfVisibleRows()
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves the WhatsApp share forward each time the activity resumes while its dialog is showing.
     * At step 1 it marks the description step done, sets step 2 and posts handleSharingToWhatsApp
     * 250 ms later. At step 2 or more it resets the step and the description, hides the dialog,
     * and restores its tick, colour and message for the next share. The cart badge is refreshed on
     * every resume.
     */
    override fun onResume() {
        handleUpdateCartBadge()
        if(downloadingWaitDialog.isShowing){
            if(whatsappShareStep >= 2) {
                whatsappShareStep = 0
                whatsappShareDescription = ""
                // hide keeps the dialog for reuse; it is dismissed only in onDestroy.
                downloadingWaitDialog.hide()
                val dialogMessage = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
                val dialogTick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                val dialogStepText = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)

                if(dialogMessage != null && dialogTick != null && dialogStepText != null) {
                    dialogTick.visibility = View.INVISIBLE
                    dialogStepText.setTextColor(ContextCompat.getColor(this, R.color.lightGrey))
                    dialogMessage.text = "Downloading images..."
                }
            }
            else if(whatsappShareStep == 1){
                val dialogTick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                val dialogStepText = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)

                if(dialogTick != null && dialogStepText != null) {
                    dialogTick.visibility = View.VISIBLE
                    dialogStepText.setTextColor(ContextCompat.getColor(this, R.color.black_666))
                }
                whatsappShareStep += 1

                Handler().postDelayed({
                    // Sends an empty list together with the description that was stored when the
                    // share started.
                    handleSharingToWhatsApp(this,ArrayList() ,downloadingWaitDialog, whatsappShareDescription)
                },250)
            }
        }
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nothing else dismisses the reused dialog, so it is closed here together with the
        // activity.
        downloadingWaitDialog.dismiss()
    }

    fun updateDeliveryFeeOfVisibleRows() {
        // Relies on adapter position 0 holding the ProductFirstRow that onCreate added first. It
        // copies the current HomeFragment.DELIVERY_FEE into that row's data before calling
        // updateDeliveryFee.
        val productFirstRow = adapter.getGroupAtAdapterPosition(0) as ProductFirstRow

        productFirstRow.productData.delivery_fee = HomeFragment.DELIVERY_FEE
        productFirstRow.updateDeliveryFee()
    }

    /**
     * Reads the cart item from the toolbar's menu, so the menu must already be inflated.
     */
    fun handleUpdateCartBadge() {
        val cartItem = findViewById<Toolbar>(R.id.toolbar_product).menu.findItem(R.id.toolbar_cart)
        val badge = cartItem.actionView.findViewById<TextView>(R.id.cart_badge)
        // The badge is shown only when the shared cart has a supplier id.
        if (HomeFragment.CART_DATA.supplier_id.length > 0) {
            badge.visibility = View.VISIBLE
        } else {
            badge.visibility = View.GONE
        }
        // The item count is truncated to a whole number and capped: 3.0 shows 3, and 12.0 first
        // shows 12, then 9+.
        badge.text = HomeFragment.CART_DATA.item_count.toInt().toString()

        if(HomeFragment.CART_DATA.item_count > 9) {
            badge.text = "9+"
        }
    }
}
