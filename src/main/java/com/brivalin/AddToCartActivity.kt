/*
 * Shows one product in a sliding bottom sheet where the user picks a size and a quantity, then
 * adds it to the user's cart in Firestore. On create it reads the product from the launching
 * intent, reloads the shared cart summary into HomeFragment.CART_DATA, totals the quantities of
 * this product already in the cart per size, and fills the size spinner with in-stock sizes. The
 * add button checks stock as product stock minus what is already in the cart minus the chosen
 * quantity. If the cart holds another supplier, it offers to clear the cart before writing;
 * otherwise it writes at once. A successful write returns RESULT_OK and finishes, while the drag,
 * show and hide code share the height field and the isDraggingEnabled flag.
 */
package com.brivalin

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brivalin.models.CartData
import com.brivalin.models.ProductData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject
import java.text.DecimalFormat

/**
 * Listens to its own size spinner, so selection changes arrive in onItemSelected.
 */
class AddToCartActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    lateinit var dropdownAdapter: ArrayAdapter<String>
    val commaFormatter = DecimalFormat("#,###,###")
    lateinit var mixpanel: MixpanelAPI
    lateinit var loadingDialog: CustomLoadingDialog
    /**
     * Turned off for a short, fixed delay after each snap or release, so finger moves do not fight
     * the animation that is running.
     */
    var isDraggingEnabled = true
    /**
     * Kept between 1 and 24 by the plus and minus handlers.
     */
    var quantity = 1
    var productData = ProductData()
    var sizeList = ArrayList<String>()
    /**
     * Offset between the sheet's top and the finger's raw Y, so that during a move the sheet keeps
     * its distance from the finger instead of jumping to it.
     */
    var posY = 0f
    /**
     * Per size, the total quantity of this product already in the user's cart. It is filled
     * asynchronously by fetchCartItemsStock and stays empty until that query returns, so a check
     * made earlier counts nothing as used.
     */
    var sizeStockMap: HashMap<String, Double> = hashMapOf()
    /**
     * Screen height in pixels, set in onCreate. The sheet rests with its top at height minus its
     * own height, and is hidden with its top at height.
     */
    var height: Int = 0
    val ref: FirebaseFirestore = Firebase.firestore
    /**
     * Read once when the activity is built. When it is null, handleAddToCart and
     * deleteCurrentItemsFromCart do nothing.
     */
    val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_to_cart)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN")
        // Runs asynchronously and replaces CART_DATA only when the cart document exists and maps
        // to CartData; otherwise the earlier value stays.
        FirebaseAuth.getInstance().currentUser?.let { firebaseUser ->
            ref.collection("cart").document(firebaseUser.uid).get().addOnSuccessListener {
                if (it.exists()) {
                    var cartItems = it.toObject(CartData::class.java)
                    cartItems?.let { cartData ->
                        HomeFragment.CART_DATA = cartData
                    }
                }
            }
        }
        loadingDialog = CustomLoadingDialog(this, "UPDATING CART")
        // finish() only asks for the activity to close, so the rest of onCreate still runs with
        // whatever product data was read.
        productData = intent.getParcelableExtra(HomeFragment.MENU_ITEM) ?: ProductData()
        if (productData.supplier_id.isNullOrEmpty()) finish()
        // get the quantities of this product already in the user's cart, per size
        fetchCartItemsStock()

        dropdownAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, sizeList.toTypedArray())
        // Starts at the price of one unit; for example, a price of 12500 shows as "Rs 12,500".
        var formattedPrice = commaFormatter.format(productData.price)
        findViewById<TextView>(R.id.subTotalPrice).text = "Rs $formattedPrice"
        handleCreateSizeAdapter()


        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        height = displayMetrics.heightPixels
        // Show Sliding Modal Animation
        findViewById<ConstraintLayout>(R.id.overlay_screen_actions).animate().translationY(0f).setDuration(350)
        // A click listener makes the sheet clickable, so taps on it are handled here and do not
        // reach the parent, whose click closes the screen.
        findViewById<ConstraintLayout>(R.id.overlay_screen_actions).setOnClickListener {}
        findViewById<ConstraintLayout>(R.id.add_to_cart_parentView).setOnClickListener {
            // Hide Sliding Modal with Animation
            handleHideAndFinishAnimation()
        }


        // Drag handling for the sheet, with rest = screen height minus sheet height. For example,
        // with a screen of 2000 and a sheet of 800, rest is 1200. Releasing at y 1350 (at least
        // 1300) hides and finishes; releasing at 1250 slides the sheet back to 1200.
        findViewById<ConstraintLayout>(R.id.overlay_screen_actions).setOnTouchListener { view, event ->
            var metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            var dHeight = metrics.heightPixels
            findViewById<ConstraintLayout>(R.id.overlay_screen_actions).apply {
                when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    Log.d("action_down", "down down baby down")
                    if (view != null) {
                        // Records the finger offset even when dragging is off, so a later move
                        // starts from the right place.
                        posY = view.y - event.rawY
                        if (!isDraggingEnabled) return@setOnTouchListener false
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    //update the position of the view to move up and down
                    val currentParams: ViewGroup.LayoutParams = layoutParams
                    // The sheet was pulled above its rest position, so it snaps back to rest and
                    // dragging pauses for 475 ms.
                    if (view.y < dHeight - findViewById<ConstraintLayout>(R.id.overlay_screen_actions).height) {
                        view.y = (dHeight - findViewById<ConstraintLayout>(R.id.overlay_screen_actions).height).toFloat()
                        isDraggingEnabled = false
                        Handler().postDelayed({
                            isDraggingEnabled = true
                        }, 475)
                    } else {
                        // Follows the finger only while dragging is on and the new top would not
                        // rise above rest.
                        if (isDraggingEnabled && event.rawY + posY >= dHeight - findViewById<ConstraintLayout>(R.id.overlay_screen_actions).height) {
                            view.animate()
                                .y(event.rawY + posY)
                                .setDuration(0)
                                .start()
                            layoutParams = currentParams
                        }
                    }

                }
                MotionEvent.ACTION_UP -> {
                    //would normally be the end of animation. You can pull the view to its final x,y at this point.
                    posY = view.y - event.rawY
                    if (view.y >= dHeight - findViewById<ConstraintLayout>(R.id.overlay_screen_actions).height + 100) {
                        handleHideAndFinishAnimation()
                        isDraggingEnabled = false
                        Handler().postDelayed({
                            isDraggingEnabled = true
                        }, 900)
                    } else if (view.y <= dHeight - findViewById<ConstraintLayout>(R.id.overlay_screen_actions).height + 100) {
                        handleShowAnimation()
                        isDraggingEnabled = false
                        Handler().postDelayed({
                            isDraggingEnabled = true
                        }, 500)
                    }
                }
                else -> return@setOnTouchListener false
            }}

            // Consumes each down, move and up event that reaches this point; any other action is
            // reported as not handled.
            true
        }


        findViewById<ImageView>(R.id.plus_quantity).setOnClickListener {
            // Capped at 24. The subtotal is the unit price times the quantity, for example 12500 ×
            // 3 gives "Rs 37,500".
            if (quantity < 24) {
                quantity++
                findViewById<TextView>(R.id.chosen_quantity).text = quantity.toString()
                // Calculate total price
                var subTotalPrice = commaFormatter.format(productData.price * quantity)
                findViewById<TextView>(R.id.subTotalPrice).text = "Rs $subTotalPrice"
            }
        }

        findViewById<ImageView>(R.id.minus_quantity).setOnClickListener {
            // Never goes below 1, so the subtotal is never zero.
            if (quantity > 1) {
                quantity--
                findViewById<TextView>(R.id.chosen_quantity).text = quantity.toString()
                // Calculate total price
                var subTotalPrice = commaFormatter.format(productData.price * quantity)
                findViewById<TextView>(R.id.subTotalPrice).text = "Rs $subTotalPrice"
            }

        }

        // Handle "Add To Cart" click
        findViewById<ConstraintLayout>(R.id.confirm_add_to_cart).setOnClickListener {
            // Check if a size was selected
            if (findViewById<Spinner>(R.id.size_dropdown).selectedItemPosition != 0 && !productData.selectedSize.isNullOrEmpty()) {
                // if different suppliers, ask to confirm clear cart before
                // A quantity above stock is refused below before any switch is offered
                if (!HomeFragment.CART_DATA.supplier_id.isNullOrEmpty() && HomeFragment.CART_DATA.supplier_id != productData.supplier_id && checkStockAvailability(quantity)) {
                    // "Yes" clears the cart and then adds this item; "Cancel" leaves both the cart
                    // and this screen unchanged.
                    AlertDialog.Builder(this)
                        .setTitle(HomeFragment.CART_DATA.supplier.toString())
                        .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_selected_cart_white))
                        .setMessage(
                            "Your cart contains items from the supplier \"${HomeFragment.CART_DATA.supplier}\"\n\nDo you want to discard these items and add items from \"${productData.supplier}\" instead?"
                        )
                        .setCancelable(true)
                        .setNeutralButton("Cancel", null)
                        .setPositiveButton("Yes") { _: DialogInterface, _: Int ->
                            deleteCurrentItemsFromCart()
                        }
                        .show()
                        .apply {
                            getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
                                ContextCompat.getColor(
                                    this@AddToCartActivity, R.color.grey
                                )
                            )
                        }
                } else {
                    // Reached when the cart is empty or belongs to the same supplier, or when
                    // stock is too low.
                    if (checkStockAvailability(quantity)) {
                        handleAddToCart()
                    } else {
                        // Show alert
                        AlertDialog.Builder(this)
                            .setTitle("Only ${(if (productData.stock.containsKey(productData.selectedSize)) productData.stock[productData.selectedSize] else 0.0)?.toInt() ?: 0} in Stock")
                            .setMessage("Sorry, this item isn't available in the quantity you requested.\n\nIf you have an order, please communicate this to your customer and try placing an order with fewer quantities or search for any other supplier who might have this similar item in stock.")
                            .setCancelable(true)
                            .setPositiveButton("Got it", null)
                            .show()
                    }
                }

            }
        }
    }

    override fun onDestroy() {
        // Sends any queued analytics events before the activity goes away.
        if (::mixpanel.isInitialized) mixpanel.flush()
        super.onDestroy()
    }

    /**
     * Position 0 greys out the placeholder text. Other positions store the chosen size and darken
     * the add button. Going back to 0 keeps the old selectedSize, but the add check also rejects
     * position 0.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        (parent?.getChildAt(0) as? TextView)?.apply { textSize = 16f }
        if (position == 0) {
            (parent!!.getChildAt(0) as? TextView)?.setTextColor(Color.GRAY)
        } else {
            // Change background color of "ADD TO CART CTA"
            findViewById<ConstraintLayout>(R.id.confirm_add_to_cart)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.black_222))
            productData.selectedSize = findViewById<Spinner>(R.id.size_dropdown).selectedItem.toString()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
    override fun onBackPressed() {
        // While the sheet is visible, back slides it away and finishes after the delay instead of
        // closing at once.
        if (findViewById<ConstraintLayout>(R.id.overlay_screen_actions).visibility == View.VISIBLE) {
            handleHideAndFinishAnimation()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Deletes every item document and the cart document in one batch, then adds the current
     * product. If the commit fails, only the loading dialog is hidden. If the item query fails, a
     * toast is shown and nothing is deleted.
     */
    fun deleteCurrentItemsFromCart() {
        val batch = ref.batch()
        user?.let {
            loadingDialog.showLoadingDialog()
            // Fetch all items in the current users cart
            ref.collection("cart")
                .document(user.uid)
                .collection("items")
                .get()
                .addOnSuccessListener {
                    // When the items query returns nothing, the batch removes the supplier data
                    // alone, and the item is still added.
                    if (!it.isEmpty) {
                        it.forEach { doc ->
                            // Remove each item
                            batch.delete(
                                ref.collection("cart")
                                    .document(user.uid)
                                    .collection("items")
                                    .document(doc.id))
                        }
                    }
                    // Remove the supplier data from the cart
                    batch.delete(ref.collection("cart").document(user.uid))
                    // The deletes are applied together, so the cart is never left half cleared;
                    // the new item is written only after this commit succeeds.
                    batch.commit()
                        .addOnSuccessListener {
                            loadingDialog.hideLoadingDialog()
                            // Add to cart
                            handleAddToCart()
                        }
                        .addOnFailureListener {
                            loadingDialog.hideLoadingDialog()
                        }
                }
                .addOnFailureListener {
                    loadingDialog.hideLoadingDialog()
                    Toast.makeText(applicationContext, "Oops. Something went wrong.", Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * Adds the chosen size and quantity as a new item document with a generated ID, and merges the
     * supplier fields into the cart document in the same batch. item_count is raised by the
     * quantity, not by one. Adding the same size twice creates two item documents, which
     * fetchCartItemsStock later sums.
     */
    fun handleAddToCart() {
        user?.let {
            loadingDialog.showLoadingDialog()
            // Slides the sheet away without finishing, so the activity stays alive until the write
            // result arrives.
            handleHideAndFinishAnimation(false)
            val batch = ref.batch()
            val itemDoc = ref.collection("cart").document(user.uid).collection("items").document()
            val item = hashMapOf(
                "product_id" to productData.product_id,
                "size" to productData.selectedSize,
                "quantity" to quantity.toDouble()
            )
            val data = hashMapOf(
                "supplier" to productData.supplier,
                "supplier_id" to  productData.supplier_id,
                "supplier_city" to productData.supplier_city,
                "item_count" to FieldValue.increment(quantity.toDouble())
            )
            val docToBeUpdated = ref.collection("cart").document(user.uid)
            batch.set(itemDoc, item, SetOptions.merge())
            batch.set(docToBeUpdated, data, SetOptions.merge())

            batch.commit().addOnSuccessListener {
                val purchaseEventMetadata = JSONObject()
                purchaseEventMetadata.put("Product ID", productData.product_id)
                purchaseEventMetadata.put("Quantity", quantity)
                purchaseEventMetadata.put("Value", productData.price * quantity)
                // Send event to Mixpanel
                mixpanel.people.identify(user.uid)
                mixpanel.track("Add to Cart", purchaseEventMetadata)
                loadingDialog.hideLoadingDialog()
                // Tells the caller that an item was added; finish follows right after.
                setResult(Activity.RESULT_OK, Intent().putExtra(HomeFragment.MENU_ITEM, true))
                finish()
            }.addOnFailureListener {
                loadingDialog.hideLoadingDialog()
                // On failure, brings the hidden sheet back so the user can retry.
                handleShowAnimation()
                Toast.makeText(applicationContext, "Oops. Something went wrong.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Queries only when CART_DATA shows a supplier and a positive item_count.
     */
    fun fetchCartItemsStock() {
        // check if the cart has items
        if (!HomeFragment.CART_DATA.supplier_id.isNullOrEmpty() && HomeFragment.CART_DATA.item_count > 0) {
            user?.let { usr ->
                ref.collection("cart").document(usr.uid).collection("items").whereEqualTo("product_id", productData.product_id).get()
                    .addOnSuccessListener {
                        if (!it.isEmpty) {
                            it.forEach { item ->
                                val size = item.getString("size") ?: ""
                                // The loop variable hides the activity's quantity field, so this
                                // is the amount stored in the cart document.
                                val quantity = item.getDouble("quantity") ?: 0.0

                                if (sizeStockMap.containsKey(size)) {
                                    // Sums duplicate documents for a size; for example, two "M"
                                    // items with 2 and 3 give sizeStockMap["M"] = 5. A document
                                    // with no size is counted under an empty key.
                                    sizeStockMap[size] = (sizeStockMap[size] ?: 0.0) + quantity
                                } else sizeStockMap[size] = quantity
                            }
                        }
                    }
            }
        }
    }

    /**
     * Returns whether stock covers the request: stock for the size − amount already in the cart −
     * qty ≥ 0. For example, stock 10 with 5 used allows qty 5 (result 0) but refuses qty 6 (result
     * −1). A size with no stock entry counts as 0 stock, so every qty fails.
     */
    fun checkStockAvailability(qty: Int): Boolean {
        var stockUsed = sizeStockMap.containsKey(productData.selectedSize)
                    .let { if (it) sizeStockMap[productData.selectedSize] else 0.0 } ?: 0.0
        var quantityAvailable = (productData.stock.containsKey(productData.selectedSize)).let {
            if (it)  productData.stock[productData.selectedSize] else 0.0
        } ?: 0.0

        if (quantityAvailable - stockUsed - qty >= 0) return true
        else return false
    }

    fun handleShowAnimation() {
        findViewById<ConstraintLayout>(R.id.overlay_screen_actions).apply {
            // Show Sliding Modal with Animation
            var currentParams: ViewGroup.LayoutParams = layoutParams
            layoutParams = currentParams
            // Moves the sheet's top to the rest position that the touch handler also uses.
            animate()
                .y(this@AddToCartActivity.height.toFloat() - findViewById<ConstraintLayout>(R.id.overlay_screen_actions).height)
                .setDuration(400)
                .start()
        }
    }

    /**
     * Slides the sheet below the screen in 400 ms. When finishOnComplete is true, it finishes
     * after 500 ms, once the slide has ended.
     */
    fun handleHideAndFinishAnimation(finishOnComplete: Boolean = true) {
        findViewById<ConstraintLayout>(R.id.overlay_screen_actions).apply {
            // Hide Sliding Modal with Animation
            animate()
                .y(this@AddToCartActivity.height.toFloat())
                .setDuration(400)
                .start()
        }
        if (finishOnComplete) Handler().postDelayed({
            this.finish()
        }, 500)
    }

    fun handleCreateSizeAdapter() {
        // The placeholder takes position 0, which onItemSelected and the add check treat as no
        // size chosen.
        sizeList.add("Select Size")
        var counter = 0
        productData.size.forEach {
            // check for only in-stock items
            if (productData.stock.containsKey(it.value) && productData.stock[it.value]!! > 0) {
                sizeList.add(it.value)
                // Preselects a size only when the product has exactly one size and that size is in
                // stock.
                if (counter == 0 && productData.size.size == 1) {
                    productData.selectedSize = it.value
                }
                counter++
            }
        }
        dropdownAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, sizeList.toTypedArray())
        findViewById<Spinner>(R.id.size_dropdown).apply {
            adapter = dropdownAdapter
            onItemSelectedListener = this@AddToCartActivity
        }
        if (!productData.selectedSize.isNullOrEmpty()) {
            findViewById<Spinner>(R.id.size_dropdown).apply {
                // Setting the selection lets the spinner report it to onItemSelected, which stores
                // the same size again.
                setSelection(dropdownAdapter.getPosition(productData.selectedSize))
            }
            findViewById<ConstraintLayout>(R.id.confirm_add_to_cart)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.black_222))
        }
    }

}
