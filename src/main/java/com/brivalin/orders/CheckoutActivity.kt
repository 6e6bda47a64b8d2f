/*
 * Runs the checkout screen for one cart: it takes a CheckoutItem from the launching intent, shows
 * its rows in a Groupie adapter, keeps the receipt figures in step with a live Firestore discount
 * and the selected sender, asks a courier tariff service for delivery charges, and passes the
 * finished order to SummaryActivity. Control starts in onCreate, which sets up the discount
 * listener, the 250 ms delayed CheckoutRunnable and the confirm button. It continues in
 * onActivityResult, which applies the address and margin chosen on other screens and then reruns
 * calculateDeliveryFee. Many methods find rows by fixed offsets, counted from the cart item count
 * or back from the end of the adapter, and cast them to their row types, so changing the row order
 * means changing those offsets as well. shippingCalculated, discount and checkoutItem are shared
 * state read by the confirm button, updateTotal and the fee request, and the snapshot listeners
 * are removed in onDestroy.
 */
package com.brivalin.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brivalin.CustomLoadingDialog
import com.brivalin.R
import com.brivalin.models.CartItemData
import com.brivalin.models.CheckoutItem
import com.brivalin.models.ReceiptSummary
import com.brivalin.models.SenderInfo
import com.brivalin.models.UserAddress
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.margin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.DecimalFormat
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Row positions the code relies on: the address row at index items.size and the margin row at
 * items.size + 2. Counted from the end are the Discount Summary at groupCount - 6, the Summary
 * holding subtotal less discount plus delivery at groupCount - 4, the margin Summary at groupCount
 * - 3, the SummaryTotal at groupCount - 2 and the SenderInfoRow last. Each lookup casts with as,
 * which throws ClassCastException if another row type sits there.
 */
class CheckoutActivity : AppCompatActivity() {
    companion object {
        // The courier's tariff endpoint, read when used so a test can point it elsewhere.
        val TARIFF_URL: String get() = System.getProperty("brivalin.tariff.url", "https://bigazure.com/api/json_v3/tariff/get_tariff.php")
    }

    /**
     * Created in onCreate before the empty-cart check, and shown by calculateDeliveryFee just
     * before the tariff request is queued.
     */
    lateinit var loadingDialog: CustomLoadingDialog

    //data
    internal var subTotal = 0
    /**
     * Whole-rupee copies of the CheckoutItem amounts. deliveryFee caps the discount in
     * handleDiscount and feeds the Summary at groupCount - 4, while updateTotal reads
     * checkoutItem.delivery_fee instead.
     */
    internal var deliveryFee = 0
    /**
     * Added to both the order total and the COD amount sent for the fee. It starts at 0 and no
     * method of this class assigns it.
     */
    private var tax = 0
    /**
     * Starts from the intent and is overwritten by each discount snapshot, clamped to 0 or more.
     * Each sum that uses it goes through handleDiscount, which caps it.
     */
    internal var discount = 0

    /**
     * Firestore instance behind both snapshot listeners: discounts/{uid} and users/{uid}/sender.
     */
    val ref = Firebase.firestore
    /**
     * The confirm button requires this to be true. calculateDeliveryFee sets it false on each
     * call, before any request.
     */
    var shippingCalculated = false
    /**
     * Set by the first discount snapshot. A snapshot only stores the value until the rows are
     * built (they take it then), and updates the rows once they are.
     */
    var discountFetchedOnce = false
    /**
     * Holds the discount and sender registrations. A listener that is not added here is never
     * removed.
     */
    val listenersArray = mutableListOf<ListenerRegistration>()

    //item object
    var checkoutItem = CheckoutItem()

    //recyclerview
    internal val adapter = GroupAdapter<GroupieViewHolder>()

    //Activity Request Codes
    val addressRequestCode = 12345
    /**
     * Matched in onActivityResult to tell which screen returned, so the three must differ. Of the
     * three, only successRequestCode is launched in this class, from the confirm button.
     */
    val marginRequestCode = 678
    val successRequestCode = 101

    /**
     * The order of setup matters: the intent's CheckoutItem and its amounts come first, then the
     * discount listener, then the delayed row setup, then the confirm button. An empty cart
     * returns before any of these, leaving only the layout and title, no rows, no listener and no
     * click handler on the confirm button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.title = "Checkout"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        loadingDialog = CustomLoadingDialog(this@CheckoutActivity, "APPLYING DELIVERY CHARGES")

        //item passed in with the intent
        val checkoutItemIntent = intent.getParcelableExtra<CheckoutItem>(HomeFragment.MENU_ITEM)
        // Without the parcelable extra, the default CheckoutItem() stays in place and the
        // empty-cart check below decides whether setup goes on.
        if (checkoutItemIntent != null) {
            checkoutItem = checkoutItemIntent
        }

        //stop setting up if cart is empty
        if (checkoutItem.cartData.items.isEmpty()) {
            return
        }

        // toInt truncates, so a sub_total of 2499.9 becomes 2499. The total, the COD amount and
        // the discount cap all use these truncated values.
        subTotal = checkoutItem.sub_total.toInt()
        deliveryFee = checkoutItem.delivery_fee.toInt()
        discount = checkoutItem.discount.toInt()

        //Init discount
        val user = FirebaseAuth.getInstance().currentUser
        // A signed-out user gets no discount listener, so discount keeps the value from the
        // intent.
        if (user != null) {
            val discountListener =
                ref.collection("discounts").document(user.uid)
                    .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                        override fun onEvent(
                            snapshot: DocumentSnapshot?,
                            error: FirebaseFirestoreException?,
                        ) {
                            // On a listener error the snapshot is ignored and the earlier discount
                            // stays in force.
                            error?.let { return }

                            if (snapshot != null) {
                                // A missing document, or a missing or non-numeric "amount" field,
                                // becomes 0. Fractions are truncated, so 99.9 becomes 99.
                                discount = snapshot.getDouble("amount")?.toInt() ?: 0
                                // A negative stored amount would add to the total, so it is
                                // clamped to 0.
                                if (discount < 0) {
                                    discount = 0
                                }
                                //update discount on total summary
                                checkoutItem.discount = discount.toDouble()
                                // With no rows yet, only the fields change. Once rows exist, the
                                // Discount row is replaced with the capped amount and the row at
                                // groupCount - 4 gets subTotal - capped discount + deliveryFee,
                                // e.g. 1000 - 300 + 200 = 900. After that, updateTotal refreshes
                                // the total.
                                if (adapter.groupCount > 0) {
                                    (adapter.getGroupAtAdapterPosition(adapter.groupCount - 6) as Summary).receiptItem =
                                        ReceiptSummary("Discount", handleDiscount(discount,subTotal))
                                    adapter.notifyItemChanged(adapter.groupCount - 6)

                                    (adapter.getGroupAtAdapterPosition(adapter.groupCount - 4) as Summary).receiptItem.value =
                                        subTotal-handleDiscount(discount,subTotal) + deliveryFee
                                    adapter.notifyItemChanged(adapter.groupCount - 4)
                                    updateTotal()
                                }
                                discountFetchedOnce = true
                            }
                        }
                    })
            listenersArray.add(discountListener)
        }
        //set up the rows after 250ms
        Handler().postDelayed(CheckoutRunnable(this), 250)

        //confirm order
        findViewById<ConstraintLayout>(R.id.confirmBtn).setOnClickListener(object :
            View.OnClickListener {
            // The checks run in a fixed order and stop at the first failure, so only one message
            // shows at a time: order data, address, delivery fee, margin, then sender. Passing all
            // of them hides the message and opens SummaryActivity with the whole checkoutItem,
            // whose RESULT_OK comes back under successRequestCode.
            override fun onClick(v: View?) {

                //something is wrong with the order itself
                if ((checkoutItem.sub_total <= 0) || (checkoutItem.cartData.items.size < 1) || (checkoutItem.cartData.supplier_id.isEmpty())) {
                    handleShowErrorMsg(true, "Oops. Something went wrong.")

                    return
                }

                //we didn't add correct address
                if ((checkoutItem.userAddress.address_id.isEmpty()) || (checkoutItem.userAddress.phone.isEmpty()) || (checkoutItem.userAddress.primary.isEmpty())) {
                    handleShowErrorMsg(true, "Oops. You forgot to provide customer's address.")

                    return
                }

                //we didn't add delivery fee
                if (!shippingCalculated) {
                    // Shown while shippingCalculated is still false. calculateDeliveryFee leaves
                    // it false whenever it sends no request, for instance when city_code is empty,
                    // which the address check above does not look at.
                    handleShowErrorMsg(
                        true,
                        "Please wait while we apply delivery charges to this order."
                    )

                    return
                }

                //we didn't add margin
                if ((checkoutItem.margin < 0)) {
                    // A negative margin marks a margin not yet entered, while 0 is accepted as no
                    // margin.
                    handleShowErrorMsg(
                        true,
                        "You forgot to enter your margin. Enter zero if you don't want to add any margin."
                    )
                    return
                }

                //we didn't add sender information
                if (checkoutItem.senderInfo.name.isEmpty() || checkoutItem.senderInfo.phone.isEmpty()) {
                    handleShowErrorMsg(
                        true,
                        "You forgot to enter your information as a seller."
                    )

                    return
                }

                // Every check passed, so any earlier message is cleared before leaving.
                handleShowErrorMsg(false)

                //pass data to Summary Activity
                val intent = Intent(this@CheckoutActivity, SummaryActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM, checkoutItem)
                startActivityForResult(intent, successRequestCode)
            }
        })
    }

    /**
     * Each of the three results is handled separately by request code. Only RESULT_OK counts, and
     * the address and margin cases also need a data intent. Both of those cases look rows up by
     * position, so the adapter rows must already exist.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //user returned with address
        if (requestCode == addressRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            // A result without the extra still replaces the address with an empty UserAddress,
            // which puts the row back in its add-address state and leaves shippingCalculated
            // false.
            val address =
                data.getParcelableExtra<UserAddress>(DeliveryAddressActivity.ADDRESS)
                    ?: UserAddress()
            //change address row
            val addressRow = adapter.getGroupAtAdapterPosition(checkoutItem.cartData.items.size) as Addr
            addressRow.userAddressData = address
            checkoutItem.userAddress = address
            // Any fee from the earlier address stops counting here. A complete address sends a new
            // tariff request using the current margin and discount.
            calculateDeliveryFee(address)
            adapter.notifyItemChanged(checkoutItem.cartData.items.size)
            handleShowErrorMsg(false)

            //update add margin row with new checkoutItem
            (adapter.getGroupAtAdapterPosition(checkoutItem.cartData.items.size + 2) as AddMarginRow).checkoutItem =
                checkoutItem
            // The margin row holds the activity's checkoutItem again, so its next click passes
            // handleAddMargin the object with the new address.
            adapter.notifyItemChanged(checkoutItem.cartData.items.size + 2)
        }
        //user returned after entering margin
        if (requestCode == marginRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            // When the extra is present, only its margin is copied into the activity's
            // checkoutItem, while the margin row keeps the returned object itself. When it is
            // absent the margin is unchanged, but the rows, the total and the fee are still
            // refreshed.
            val returnedItem = data.getParcelableExtra<CheckoutItem>(HomeFragment.MENU_ITEM)
            //change margin row
            val marginRow =
                (adapter.getGroupAtAdapterPosition(checkoutItem.cartData.items.size + 2) as AddMarginRow)
            //update checkoutItem and also check for null returnedItem
            if (returnedItem != null) {
                marginRow.checkoutItem = returnedItem
                checkoutItem.margin = returnedItem.margin
            }
            adapter.notifyItemChanged(checkoutItem.cartData.items.size + 2)

            //update margin in summary after entering it
            (adapter.getGroupAtAdapterPosition(adapter.groupCount - 3) as Summary).receiptItem =
                ReceiptSummary("Your Margin", checkoutItem.margin.toInt())
            // A negative margin still shows as Rs 0 here, because Summary.bind shows any value
            // below 1 as 0.
            adapter.notifyItemChanged(adapter.groupCount - 3)

            //update new total
            updateTotal()

            // The fee is requested again below because the COD amount includes the margin.
            handleShowErrorMsg(false)

            //calculate delivery fee
            calculateDeliveryFee(checkoutItem.userAddress)
        }

        //successfully placed the order
        if (requestCode == successRequestCode && resultCode == Activity.RESULT_OK) {
            // RESULT_OK is handed back to whoever opened this screen before it closes.
            setResult(Activity.RESULT_OK)

            finish()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The up arrow enabled in onCreate closes this screen with finish() rather than opening a
     * parent activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks for the fee only when city_code, address_id, phone and primary are all set. Either way
     * the fee of an earlier address no longer counts.
     */
    fun calculateDeliveryFee(userAddress: UserAddress) {
        shippingCalculated = false
        if ((userAddress.city_code.isNotEmpty()) && (userAddress.address_id.isNotEmpty()) && (userAddress.phone.isNotEmpty()) && (userAddress.primary.isNotEmpty())) {
            val destinationCity = userAddress.city_code
            // A negative margin, meaning none entered yet, counts as 0 toward the COD amount.
            val margin = if (checkoutItem.margin > 0) checkoutItem.margin.toInt() else 0
            // Example: subTotal 1000, discount 100 (under the cap), tax 0 and margin 150 give 1000
            // - 100 + 0 + 150 = 1050.
            val codAmount = ((subTotal-handleDiscount(discount,subTotal)) + tax + margin)
            val supplierCity = checkoutItem.cartData.supplier_city
            var totalWeight = 0.0
            // Each cart entry's weight string is parsed, and entries whose weight does not parse
            // or whose quantity is 0 or less add nothing. Example: "0.5" x 2 and "1.2" x 1 give
            // 2.2.
            checkoutItem.cartData.items.forEach { (_, cartItemData) ->
                val productWeight = cartItemData.productData.weight.toDoubleOrNull()
                if (productWeight != null && cartItemData.quantity > 0) {
                    totalWeight += productWeight * cartItemData.quantity
                }
            }

            // A missing supplier city or a zero total weight ends here, after shippingCalculated
            // was already cleared, so the confirm button stays blocked.
            if (supplierCity.isNotEmpty() && totalWeight > 0 && destinationCity.isNotEmpty()) {
                loadingDialog.showLoadingDialog()
                handleGetEstimate(supplierCity,destinationCity,codAmount.toString(),totalWeight.toString())
            } else {
                Toast.makeText(applicationContext, "Couldn't calculate shipping charges", Toast.LENGTH_SHORT).show()
                handleShowErrorMsg(
                    true,
                    "Error applying delivery charges. Please try again."
                )
            }
        }
    }

    /**
     * Queues the tariff POST asynchronously. OkHttp delivers the response or failure to
     * EstimateCallback on a background thread, not the main thread.
     */
    private fun handleGetEstimate(supplierCity: String, destinationCity: String, codAmount: String, totalWeight: String) {
        // Credentials.basic builds the "Basic " value with user:password encoded in Base64, which
        // is sent as the Authorization header.
        val credentials: String = Credentials.basic("YOUR_API_USER", "YOUR_API_PASSWORD")
        // The body is JSON text sent under a text/plain media type. Weight and COD amount go out
        // as quoted strings, so 2.2 becomes "2.2" and 1050 becomes "1050.00", and JSONObject.quote
        // escapes any quote or backslash in the city values.
        val mediaType = "text/plain".toMediaTypeOrNull()
        //city values are quoted and escaped as JSON strings
        val body = (
            "{\"origin\": " + JSONObject.quote(supplierCity) + ",\r\n\"destination\": " + JSONObject.quote(destinationCity) + ",\r\n\"service\": \"BE\",\r\n\"weight\":\"" + totalWeight +"\",\r\n\"cod_amount\":\""+codAmount+".00\"}"
        ).toRequestBody(mediaType)
        val request: Request = Request.Builder()
            .url(TARIFF_URL)
            .addHeader("Authorization", credentials)
            .method("POST", body)
            .build()
        val estimateCallback = EstimateCallback(this)
        val client = OkHttpClient()
        client.newCall(request).enqueue(estimateCallback)
    }

    //add sender area at end of group
    fun addSenderRowToAdapter() {
        //add default sender row first
        adapter.add(SenderInfoRow(checkoutItem.senderInfo))
        // updateTotal looks for the SummaryTotal at groupCount - 2. This method must therefore run
        // after the summary rows are added, so that the sender row just added is the new last row.
        updateTotal()

        val user = FirebaseAuth.getInstance().currentUser
        // A signed-out user keeps the sender from the intent and gets no listener.
        if (user != null) {

            //fetch selected sender
            val senderListener =  ref.collection("users").document(user.uid).collection("sender")
                .whereEqualTo("isSelected", true).limit(1).addSnapshotListener(object :
                    EventListener<QuerySnapshot> {
                    override fun onEvent(
                        snapshot: QuerySnapshot?,
                        error: FirebaseFirestoreException?
                    ) {
                        // An error snapshot leaves the current sender row as it is.
                        error?.let { return }

                        // The query is limited to one selected sender, so this loop runs at most
                        // once per snapshot and always updates the last row.
                        if (snapshot != null && !snapshot.isEmpty) {
                            for (document in snapshot.documents) {
                                val senderInfo = document.toObject(SenderInfo::class.java)
                                if (senderInfo != null) {
                                    //change sender info
                                    val index = adapter.groupCount - 1
                                    val myRow =
                                        (adapter.getGroupAtAdapterPosition(index) as SenderInfoRow)
                                    // The document id becomes senderID, which SenderInfoRow uses
                                    // to choose between its Add and Edit states and which the
                                    // empty-snapshot branch below checks.
                                    senderInfo.senderID = document.id
                                    myRow.senderInfo = senderInfo
                                    checkoutItem.senderInfo = senderInfo

                                    adapter.notifyItemChanged(index)
                                    //hide error message
                                    handleShowErrorMsg(false)
                                }
                            }
                        } else {
                            //row was already set and user deleted all of the rows and then we need to reset it
                            if (checkoutItem.senderInfo.senderID.isNotEmpty()) {
                                // Resets only when the current sender has a senderID, so a sender
                                // from the intent without an id is left alone when no selected
                                // sender exists.
                                val senderInfo = SenderInfo()

                                //change sender info
                                val index = adapter.groupCount - 1
                                val myRow =
                                    (adapter.getGroupAtAdapterPosition(index) as SenderInfoRow)
                                myRow.senderInfo = senderInfo
                                checkoutItem.senderInfo = senderInfo

                                adapter.notifyItemChanged(index)
                            }
                        }
                    }
                })
            listenersArray.add(senderListener)
        }
    }

    /**
     * One label and amount line of the receipt. Each bind first resets padding and colours to
     * their defaults and then applies the style for its label, so a recycled view does not keep
     * the style of the row it showed before. Labels are matched by exact text, so "Subtotal",
     * "Order Total", "Tax", "Discount" and "Your Margin" must be spelled as here.
     */
    class Summary(var receiptItem: ReceiptSummary) : Item<GroupieViewHolder>() {
        /**
         * Assigned on each bind, so reading it before the first bind throws
         * UninitializedPropertyAccessException.
         */
        lateinit var price: TextView
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            viewHolder.itemView.findViewById<TextView>(R.id.label).text =
                "${receiptItem.label}:"
            price = viewHolder.itemView.findViewById<TextView>(R.id.value)

            // Values below 1 show as 0, and the pattern adds thousands separators with no
            // decimals, so 1234567 prints as 1,234,567.
            val formattedNumber =
                DecimalFormat("#,###,###").format(if (receiptItem.value > 0) receiptItem.value else 0)
            price.text = "Rs $formattedNumber"

            //update padding
            val container = viewHolder.itemView.findViewById<ConstraintLayout>(R.id.container)
            // setPadding takes pixels, so these top paddings of 6, 40 and 20 are raw pixels, not
            // dp.
            container.setPadding(
                container.paddingLeft,
                6,
                container.paddingRight,
                container.paddingBottom
            )

            //update color
            viewHolder.itemView.findViewById<TextView>(R.id.label).setTextColor(
                ContextCompat.getColor(
                    viewHolder.itemView.context,
                    android.R.color.tab_indicator_text
                )
            )
            viewHolder.itemView.findViewById<TextView>(R.id.value).setTextColor(
                ContextCompat.getColor(
                    viewHolder.itemView.context,
                    android.R.color.tab_indicator_text
                )
            )


            if (receiptItem.label == "Subtotal") {
                container.setPadding(
                    container.paddingLeft,
                    40,
                    container.paddingRight,
                    container.paddingBottom
                )
            } else if (receiptItem.label == "Order Total") {
                container.setPadding(
                    container.paddingLeft,
                    20,
                    container.paddingRight,
                    container.paddingBottom
                )
                viewHolder.itemView.findViewById<TextView>(R.id.value).setTextColor(
                    ContextCompat.getColor(
                        viewHolder.itemView.context,
                        R.color.black_444
                    )
                )
                viewHolder.itemView.findViewById<TextView>(R.id.label).setTextColor(
                    ContextCompat.getColor(
                        viewHolder.itemView.context,
                        R.color.black_444
                    )
                )
            } else if (receiptItem.label == "Tax") {
                // The Tax row shows the word Inclusive in place of its amount, whatever that
                // amount is.
                viewHolder.itemView.findViewById<TextView>(R.id.value).text = "Inclusive"
            } else if (receiptItem.label == "Discount") {
                // The Discount row is shown as a deduction, so a value of 300 reads -Rs 300.
                price.text = "-${price.text}"
            } else if (receiptItem.label == "Your Margin") {
                viewHolder.itemView.findViewById<TextView>(R.id.value).setTextColor(
                    ContextCompat.getColor(
                        viewHolder.itemView.context,
                        R.color.whatsapp
                    )
                )
                viewHolder.itemView.findViewById<TextView>(R.id.label).setTextColor(
                    ContextCompat.getColor(
                        viewHolder.itemView.context,
                        R.color.whatsapp
                    )
                )
            }
        }

        override fun getLayout(): Int {
            return R.layout.receipt_summary_row
        }
    }

    /**
     * Binds one cart line: thumbnail, title, line price, quantity and size.
     */
    class AddedItem(val item: CartItemData) : Item<GroupieViewHolder>() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {

            //Update Added Item
            //  Thumb
            if (item.productData.thumb.isNotEmpty()) {
                Picasso.get().load(item.productData.thumb)
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.checkoutItemImage))
            }
            //  Title
            viewHolder.itemView.findViewById<TextView>(R.id.checkoutItemTitle).text =
                item.productData.title
            //  Price
            val quantityPrice = item.productData.price * item.quantity
            // The line price is unit price times quantity, e.g. 1250 x 3 = 3750, shown as Rs
            // 3,750/-.
            val formattedNumber = DecimalFormat("#,###,###").format(quantityPrice)
            viewHolder.itemView.findViewById<TextView>(R.id.checkoutItemPrice).text =
                "Rs $formattedNumber/-"
            //Quantity
            viewHolder.itemView.findViewById<TextView>(R.id.checkoutItemQuantity).text =
                item.quantity.toInt().toString()
            //  Size
            viewHolder.itemView.findViewById<TextView>(R.id.checkoutItemSize).text =
                item.size.toString()

            //updating boarders
            if (position == 0) {
                // Only adapter position 0 gets the rounded top corners. Every other line gets a
                // plain white background instead, which also clears a rounded drawable left on a
                // recycled view.
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.itemParent).background =
                    ContextCompat.getDrawable(viewHolder.itemView.context, R.drawable.round_top_corners)
            } else {
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.itemParent).setBackgroundColor(
                    ContextCompat.getColor(
                        viewHolder.itemView.context,
                        R.color.white
                    )
                )
            }
        }

        override fun getLayout(): Int {
            return R.layout.added_item_row
        }
    }

    /**
     * Decorative edge row. Both branches set the rotation and the margins, so a recycled view
     * never keeps the other state.
     */
    class ZigZag(var rotate: Boolean = false) : Item<GroupieViewHolder>() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            if (rotate) {
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.zig_zag_parent).rotation = 180f
                margin(viewHolder.itemView.findViewById<ConstraintLayout>(R.id.zig_zag_parent), 9f, 0f, 9f, 0f)
            } else {
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.zig_zag_parent).rotation = 0f
                margin(viewHolder.itemView.findViewById<ConstraintLayout>(R.id.zig_zag_parent), 9f, 10f, 9f, 0f)
            }
        }

        override fun getLayout(): Int {
            return R.layout.zig_zag_row
        }
    }

    /**
     * Complete means address_id, phone, primary and city are all non-empty, while
     * calculateDeliveryFee checks city_code rather than city. Clicks do nothing until
     * setAddressClickListener supplies a listener, and readOnly sets no click handlers at all.
     */
    class Addr(var userAddressData: UserAddress, val readOnly: Boolean = false) :
        Item<GroupieViewHolder>() {
        // listener for clicks on the address row
        private var listener: AddressInterface? = null

        interface AddressInterface {
            fun handleAddAddress(userAddressData: UserAddress)
        }

        // Add a method to set the listener
        fun setAddressClickListener(callback: AddressInterface) {
            this.listener = callback
        }

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            if ((userAddressData.address_id.isNotEmpty()) && (userAddressData.phone.isNotEmpty()) && (userAddressData.primary.isNotEmpty()) && (userAddressData.city.isNotEmpty())) {
                viewHolder.itemView.findViewById<EditText>(R.id.addressTxt).visibility =
                    View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.addressTxtError).visibility =
                    View.GONE

                viewHolder.itemView.findViewById<TextView>(R.id.availName).text =
                    userAddressData.name
                viewHolder.itemView.findViewById<TextView>(R.id.availPhone).text =
                    userAddressData.phone
                val addressInfo = "${userAddressData.primary}, ${userAddressData.secondary}, ${userAddressData.city}, ${userAddressData.province}"
                viewHolder.itemView.findViewById<TextView>(R.id.availAddress).text = addressInfo
                viewHolder.itemView.findViewById<TextView>(R.id.availName).visibility =
                    View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.availPhone).visibility =
                    View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.availAddress).visibility =
                    View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.change_address).visibility =
                    View.VISIBLE
                // change_address was made visible just above and is hidden again when the row is
                // read-only.
                if (!readOnly) {
                    viewHolder.itemView.findViewById<TextView>(R.id.change_address)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                listener?.handleAddAddress(userAddressData)
                            }
                        })
                } else {
                    viewHolder.itemView.findViewById<TextView>(R.id.change_address).visibility =
                        View.GONE
                }
            } else {
                viewHolder.itemView.findViewById<EditText>(R.id.addressTxt).visibility =
                    View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.addressTxtError).visibility =
                    View.VISIBLE


                viewHolder.itemView.findViewById<TextView>(R.id.availName).visibility =
                    View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.availPhone).visibility =
                    View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.availAddress).visibility =
                    View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.change_address).visibility =
                    View.GONE
                // Both the whole row and the text field get a handler, so a tap on either opens
                // the address flow.
                if (!readOnly) {
                    viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            listener?.handleAddAddress(userAddressData)
                        }
                    })
                    viewHolder.itemView.findViewById<EditText>(R.id.addressTxt)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                listener?.handleAddAddress(userAddressData)
                            }
                        })
                }
            }

            // The top margin of availName depends only on readOnly: 24f when editable, 8f when
            // read-only.
            if (!readOnly) {
                margin(viewHolder.itemView.findViewById<TextView>(R.id.availName), null, 24f, null, null)
            } else {
                margin(viewHolder.itemView.findViewById<TextView>(R.id.availName), null, 8f, null, null)
            }
        }

        override fun getLayout(): Int {
            return R.layout.address_row
        }
    }

    /**
     * Caps the discount at the cost of the order before margin and tax. Example: subTotal 1000,
     * deliveryFee 200 and discount 1500 give 1200, while a discount of 300 stays 300. The cap
     * reads the deliveryFee field, not checkoutItem.delivery_fee.
     */
    fun handleDiscount(discount: Int, subTotal: Int): Int {
        return if (discount > (subTotal + deliveryFee)) {
            subTotal + deliveryFee
        } else {
            discount
        }
    }

    /**
     * Hiding uses INVISIBLE, so the message keeps its space and the layout around it does not
     * shift. The default empty msg only matters when show is true.
     */
    fun handleShowErrorMsg(show: Boolean, msg: String = "") {
        if (show) {
            findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.errorMsg).text = msg
        } else {
            findViewById<TextView>(R.id.errorMsg).visibility = View.INVISIBLE
        }
    }

    /**
     * Total = subTotal + checkoutItem.delivery_fee - capped discount + tax + margin, with a
     * negative margin counted as 0. Example: 1000 + 200 - 300 + 0 + 150 = 1050, shown as Rs 1,050
     * both in subTotalPrice and in the SummaryTotal at groupCount - 2.
     */
    fun updateTotal() {
        //total
        val margin = if (checkoutItem.margin > 0) checkoutItem.margin.toInt() else 0
        (subTotal + checkoutItem.delivery_fee - handleDiscount(discount,subTotal).toDouble() + tax + margin)
            .let {
                // The sum is a Double. DecimalFormat rounds it half-even for the text while toInt
                // truncates it for the row, so 1051.5 shows Rs 1,052 and stores 1051.
                val formattedNumber = DecimalFormat("#,###,###").format(it)
                findViewById<TextView>(R.id.subTotalPrice).text = "Rs $formattedNumber"
                //Update Total Row
                val row = (adapter.getGroupAtAdapterPosition(adapter.groupCount - 2) as SummaryTotal)
                row.totalPrice = it.toInt()
                adapter.notifyItemChanged(adapter.groupCount - 2)
            }
    }

    /**
     * Static row: all its content comes from policy_row, so bind sets nothing.
     */
    class CheckoutPolicy() : Item<GroupieViewHolder>() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        }

        override fun getLayout(): Int {
            return R.layout.policy_row
        }
    }

    /**
     * Shows the margin but never edits it in place. Taps on the field or the error text go to the
     * listener set with setAddMarginClickListener, and with none set they do nothing.
     */
    class AddMarginRow(var checkoutItem: CheckoutItem) : Item<GroupieViewHolder>() {
        // listener for clicks on the margin row
        private var listener: marginInterface? = null

        interface marginInterface {
            fun handleAddMargin(checkoutItem: CheckoutItem)
        }

        // Add a method to set the listener
        fun setAddMarginClickListener(callback: marginInterface) {
            this.listener = callback
        }

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            //field reacts to clicks but can't be edited in place
            viewHolder.itemView.findViewById<EditText>(R.id.margin_input).isClickable = true
            viewHolder.itemView.findViewById<EditText>(R.id.margin_input).isFocusable = false
            //bind data
            if (checkoutItem.margin < 0) {
                //change color
                viewHolder.itemView.findViewById<TextView>(R.id.rupees_symbol).setTextColor(
                    ContextCompat.getColor(
                        viewHolder.itemView.context,
                        R.color.grey
                    )
                )
                // A margin below zero means none entered yet, so the error is shown and the field
                // is cleared. Zero or more shows whole rupees, so 150.75 appears as 150.
                viewHolder.itemView.findViewById<TextView>(R.id.margin_error).visibility =
                    View.VISIBLE
                viewHolder.itemView.findViewById<EditText>(R.id.margin_input).setText("")
            } else {
                //change color
                viewHolder.itemView.findViewById<TextView>(R.id.rupees_symbol).setTextColor(
                    ContextCompat.getColor(
                        viewHolder.itemView.context,
                        R.color.whatsapp
                    )
                )
                viewHolder.itemView.findViewById<TextView>(R.id.margin_error).visibility =
                    View.GONE
                viewHolder.itemView.findViewById<EditText>(R.id.margin_input)
                    .setText(checkoutItem.margin.toInt().toString())
            }

            //click listeners
            viewHolder.itemView.findViewById<EditText>(R.id.margin_input)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener?.handleAddMargin(checkoutItem)
                    }
                })
            viewHolder.itemView.findViewById<TextView>(R.id.margin_error)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener?.handleAddMargin(checkoutItem)
                    }
                })
        }

        override fun getLayout(): Int {
            return R.layout.add_margin_row
        }
    }



    /**
     * updateTotal overwrites totalPrice and then rebinds the row. With showPromo true, the promo
     * link is shown and wired to PromoClickListener, and the row gets a white background.
     */
    class SummaryTotal(var totalLabel: String, var totalPrice: Int, var showPromo: Boolean = true) :
        Item<GroupieViewHolder>() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            viewHolder.itemView.findViewById<TextView>(R.id.totalLabel).text = totalLabel

            val formattedNumber = DecimalFormat("#,###,###").format(totalPrice)
            viewHolder.itemView.findViewById<TextView>(R.id.value).text = "Rs $formattedNumber"

            if (showPromo) {
                viewHolder.itemView.findViewById<TextView>(R.id.promo).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.promo)
                    .setOnClickListener(PromoClickListener(viewHolder))
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.totalParent).background =
                    ContextCompat.getDrawable(viewHolder.itemView.context, R.color.white)
            }
        }

        override fun getLayout(): Int {
            return R.layout.total_summary_row
        }
    }

    /**
     * Seller card. An empty senderID, not an empty name, chooses between the Add state with its
     * error prompt and the Edit state showing the name. The confirm button instead checks name and
     * phone.
     */
    class SenderInfoRow(var senderInfo: SenderInfo, val readOnly: Boolean = false) :
        Item<GroupieViewHolder>() {

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            //updating border
            if (position != 0) {
                // The bottom corners are rounded when the row is not first in the adapter, and the
                // top corners when it is.
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.sender_parent).background =
                    ContextCompat.getDrawable(
                        viewHolder.itemView.context,
                        R.drawable.round_bottom_corners
                    )
            } else {
                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.sender_parent).background =
                    ContextCompat.getDrawable(viewHolder.itemView.context, R.drawable.round_top_corners)
            }

            //updating row
            if (senderInfo.senderID.isEmpty()) {
                //no sender set
                viewHolder.itemView.findViewById<TextView>(R.id.sender_edit).text = "Add"
                //bind data
                viewHolder.itemView.findViewById<TextView>(R.id.sender_row_error).visibility =
                    View.VISIBLE
                // INVISIBLE keeps the space of the sender name while no sender is set.
                viewHolder.itemView.findViewById<TextView>(R.id.sender_info).visibility =
                    View.INVISIBLE
            } else {
                //available sender exist
                viewHolder.itemView.findViewById<TextView>(R.id.sender_edit).text = "Edit"
                //bind data
                viewHolder.itemView.findViewById<TextView>(R.id.sender_row_error).visibility =
                    View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.sender_info).visibility =
                    View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.sender_info).text =
                    senderInfo.name
            }

            //click listeners rows
            if (!readOnly) {
                // The edit link and the error text each get a handler built on the view holder.
                // readOnly instead hides the edit link and tip and labels the seller as the user.
                viewHolder.itemView.findViewById<TextView>(R.id.sender_edit)
                    .setOnClickListener(SenderEditClickListener(viewHolder))
                viewHolder.itemView.findViewById<TextView>(R.id.sender_row_error)
                    .setOnClickListener(SenderErrorClickListener(viewHolder))

                viewHolder.itemView.findViewById<TextView>(R.id.sender_edit).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.sender_tip).visibility = View.VISIBLE
                viewHolder.itemView.findViewById<TextView>(R.id.sender_head).text =
                    "Seller Information:"
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.sender_edit).visibility = View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.sender_tip).visibility = View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.sender_head).text =
                    "Seller Information: (you)"
            }
        }

        override fun getLayout(): Int {
            return R.layout.sender_info_row
        }

    }

    /**
     * Removes each registered snapshot listener, so later snapshots do not reach the adapter and
     * views of a destroyed activity.
     */
    override fun onDestroy() {
        for (listener in listenersArray) {
            listener.remove()
        }
        super.onDestroy()
    }
}
