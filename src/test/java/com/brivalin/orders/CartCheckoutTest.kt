/*
 * Tests the reseller's cart, checkout, margin and customer address screens under Robolectric. The
 * data comes from Firestore documents seeded for each test, a search index file and a local
 * courier tariff server. shop seeds a cart from one supplier with two products, a discount, a
 * sender and one customer, and openCart and openCheckout follow the started intents from the home
 * toolbar. Each child screen is built from the intent its caller started, driven, and answered
 * back through returnTo, as pickAddress and giveMargin do. Assertions check both what the rows
 * show and what doc and all read back from Firestore.
 */
package com.brivalin.orders

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.CitySelectorActivity
import com.brivalin.HomeActivity
import com.brivalin.R
import com.brivalin.TestData
import com.brivalin.account.PromoCodeActivity
import com.brivalin.account.SenderActivity
import com.brivalin.models.CartData
import com.brivalin.models.CheckoutItem
import com.brivalin.models.SenderInfo
import com.brivalin.models.UserAddress
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import com.xwray.groupie.GroupAdapter
import java.io.File
import java.time.Duration

/**
 * No activity is launched by the framework here: each one is built from the intent the previous
 * screen started, and results reach a caller only through returnTo.
 */
@RunWith(RobolectricTestRunner::class)
class CartCheckoutTest {

    /**
     * Runs before each test and stores the courier server's URL under the tariff property, which a
     * test may overwrite afterwards, as the error-page test does with a changed path.
     */
    @Before
    fun courier() {
        System.setProperty("brivalin.tariff.url", courier.Courier.start())
    }

    /** A cart of one supplier (Lahore) as AddToCartActivity writes it, its products, a customer in Karachi. */
    private val png by lazy {
        // A 2x2 PNG written to a temp file, whose file URI becomes the thumbnail of the seeded
        // products so image loading reads a real file. Being lazy, the file is made once per test
        // instance, on the first use of png.
        File.createTempFile("thumb", ".png").apply {
            outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.toURI().toString()
    }

    /**
     * more appends further documents in the same form. sender sets the seeded sender's isSelected,
     * so false leaves the reseller with no selected sender. The returned folder is where the
     * customer list test adds its search index.
     */
    private fun shop(vararg more: String, sender: Boolean = true): File {
        // Each entry is one "path": {fields} pair. The cart sums to 1200×2 + 800×1 = 3,200, and
        // less the discount of 100 gives 3,100. The weights give 0.5×2 + 0.8 = 1.8. Its item_count
        // of 3 matches the quantities 2 + 1.
        val docs = listOf(
            """"users/u1": {"first_name": "Sam", "last_name": "Lee"}""",
            """"cart/u1": {"supplier": "Zed Textiles", "supplier_id": "s1", "supplier_city": "LHE", "item_count": 3.0}""",
            """"cart/u1/items/i1": {"product_id": "p1", "size": "M", "quantity": 2.0}""",
            """"cart/u1/items/i2": {"product_id": "p2", "size": "L", "quantity": 1.0}""",
            """"product/p1": {"title": "Lawn Shirt", "price": 1200.0, "weight": "0.5", "sku": "LS-1", "thumb": "$png",
                "size": {"0": "M", "1": "L"}, "stock": {"M": 5.0, "L": 1.0}, "dispatch": 2.0}""",
            """"product/p2": {"title": "Silk Scarf", "price": 800.0, "weight": "0.8", "sku": "SS-2", "thumb": "$png",
                "size": {"0": "L"}, "stock": {"L": 4.0}, "dispatch": 1.0}""",
            """"discounts/u1": {"amount": 100.0}""",
            """"users/u1/sender/x1": {"isSelected": $sender, "name": "Sam Lee", "phone": "+923001112223"}""",
            """"address_book/u1/customers/a1": {"address_id": "a1", "name": "Hina Khan", "phone": "+923331234567",
                "primary": "House 5, Street 2", "secondary": "Gulberg", "city": "Karachi", "city_code": "KHI",
                "province": "Sindh", "t": {"_timestamp": 1700000000000}, "time_stamp_epoch": 1700000000000.0}"""
        ) + more
        // The entries are joined inside braces into one JSON object keyed by document path, for
        // example {"users/u1": {...},\n"cart/u1": {...}}.
        return TestData.folder(TestData.signedIn(), "firestore.json" to docs.joinToString(",\n", "{", "}"))
    }

    /**
     * Advances the main looper's clock by ms and runs the posted work that falls due within that
     * time.
     */
    private fun later(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The list laid out tall enough for every row; the view of each position. */
    private fun rows(rv: RecyclerView): List<View> {
        // The fixed 1080 px width and 20000 px height let every row fit, so layout binds a view
        // holder for each adapter position and the !! below holds for these short lists.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Reads every row as one string, so assertions can match text split over several child views.
     */
    private fun texts(rv: RecyclerView) = rows(rv).map { row -> allText(row) }
    /**
     * A hidden TextView counts as empty text, and views that are neither text nor groups are
     * skipped. A group joins its children with spaces and trims the result.
     */
    private fun allText(v: View): String = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) v.text.toString() else ""
        is android.view.ViewGroup -> (0 until v.childCount).joinToString(" ") { allText(v.getChildAt(it)) }.trim()
        else -> ""
    }

    /**
     * Splits a slash path into alternating collection and document ids and chains them, so
     * "cart/u1/items" gives collection cart, document u1, collection items. The path needs an odd
     * number of segments; an even count fails on p[i + 1].
     */
    private fun coll(path: String) = path.split("/").let { p ->
        (1 until p.size step 2).fold(Firebase.firestore.collection(p[0])) { ref, i -> ref.document(p[i]).collection(p[i + 1]) }
    }
    /**
     * Starts the read, lets TestData.idle run the pending work, then takes result with !!, so the
     * task has to finish during that idle.
     */
    private fun doc(path: String, id: String): DocumentSnapshot = coll(path).document(id).get().also { TestData.idle() }.result!!
    private fun all(path: String): List<DocumentSnapshot> = coll(path).get().also { TestData.idle() }.result!!.documents

    /**
     * Pops the next intent started by from, checks that it targets T, and builds T through setup
     * with that same intent, so the screen gets the extras the app sent.
     */
    private inline fun <reified T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get().also { TestData.idle() }
    }

    /** The cart reached from the home toolbar's cart action. */
    private fun openCart(): CartActivity {
        // The home screen is idled first so its toolbar menu is in place before the cart action is
        // looked up.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestData.idle()
        // The cart entry is an action view, so the click goes to that view rather than through the
        // menu item.
        home.findViewById<Toolbar>(R.id.toolbar_home).menu.findItem(R.id.home_toolbar_cart).actionView!!.performClick()
        return next<CartActivity>(home).also { later() }
    }

    /** The checkout reached from the cart's "Place order". */
    private fun openCheckout(): Pair<CartActivity, CheckoutActivity> {
        val cart = openCart()
        cart.findViewById<View>(R.id.place_order).performClick()
        // The cart is returned as well, because the checkout's result is later delivered back to
        // it and its finishing is checked.
        return cart to next<CheckoutActivity>(cart).also { later() }
    }

    private fun list(checkout: CheckoutActivity) = checkout.findViewById<RecyclerView>(R.id.recyclerViewCheckout)

    /** Checkout's address row (its "change" link once an address is set) opens the customer list. */
    private fun openBook(checkout: CheckoutActivity): Pair<ShadowActivity.IntentForResult, DeliveryAddressActivity> {
        // An empty address_id means no customer has been chosen yet. In that case position 2's
        // address text is the click target; otherwise it is its change link.
        val set = checkout.checkoutItem.userAddress.address_id.isNotEmpty()
        rows(list(checkout))[2].findViewById<View>(if (set) R.id.change_address else R.id.addressTxt).performClick()
        // The book is started for a result, and the request is kept so that returnTo can answer it
        // with the book's result.
        val pick = shadowOf(checkout).nextStartedActivityForResult
        assertEquals(DeliveryAddressActivity::class.java.name, pick.intent.component!!.className)
        return pick to Robolectric.buildActivity(DeliveryAddressActivity::class.java, pick.intent).setup().get().also { TestData.idle() }
    }

    /**
     * Passes the result code and intent that from has set to caller, as the answer to req, the way
     * the framework would on return.
     */
    private fun returnTo(caller: Activity, req: ShadowActivity.IntentForResult, from: Activity) =
        shadowOf(caller).receiveResult(req.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)

    /** A customer of the address book (the newest first) picked for this checkout. */
    private fun pickAddress(checkout: CheckoutActivity, row: Int = 0) {
        val (pick, book) = openBook(checkout)
        // Row 0 is the newest customer, because the list is ordered newest first.
        rows(book.findViewById(R.id.recyclerViewCustomers))[row].performClick()
        returnTo(checkout, pick, book)
    }

    /** The margin row opens the margin screen; the margin given and confirmed. */
    private fun giveMargin(checkout: CheckoutActivity, value: String): String {
        // Position 4 of the checkout list holds the margin input, and its screen receives the
        // checkout item through the request intent.
        rows(list(checkout))[4].findViewById<View>(R.id.margin_input).performClick()
        val req = shadowOf(checkout).nextStartedActivityForResult
        val margin = Robolectric.buildActivity(AddMarginActivity::class.java, req.intent).setup().get()
        margin.findViewById<EditText>(R.id.add_margin_input).setText(value)
        margin.findViewById<View>(R.id.confirm_margin).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The customer total is read from the dialog before it is confirmed. A margin of 300 on
        // the seeded cart reads Rs3,740, which is 3,100 + 340 + 300.
        val customerPays = dialog.findViewById<TextView>(R.id.customer_total).text.toString()
        dialog.findViewById<Button>(R.id.confirm_margin_btn).performClick()
        returnTo(checkout, req, margin)
        return customerPays
    }

    @Test
    fun resellerPlacesTheOrderOfAFilledCart() {
        shop()
        val (cart, checkout) = openCheckout()
        val list = list(checkout)
        val cartText = texts(cart.findViewById(R.id.recyclerViewCart))
        // Two shirts at 1,200 show as 2,400 on one row, while the scarf at quantity 1 shows its
        // unit price.
        assertTrue(cartText.toString(), cartText.any { "Lawn Shirt" in it && "Rs 2,400" in it })
        assertTrue(cartText.toString(), cartText.any { "Silk Scarf" in it && "Rs 800" in it })
        // 3,200 − 100 = 3,100.
        assertTrue(cartText.toString(), cartText.contains("Discount: -Rs 100") && cartText.contains("Total: Rs 3,100"))

        pickAddress(checkout)
        // 1.8 kg from Lahore to Karachi, cash 3,100: the courier's rate (337), rounded up to a multiple of 5
        TestData.idleUntil { texts(list).contains("Delivery: Rs 340") }
        // At this point the fee is still the first quote: 3,100 + 340 + 300 = 3,740.
        assertEquals("Your customer will pay Rs3,740", giveMargin(checkout, "300"))
        // the cash to collect grew by the margin: the courier asked again
        TestData.idleUntil { texts(list).contains("Delivery: Rs 345") }
        val shown = texts(list)
        assertTrue(shown.toString(), shown.contains("Your Margin: Rs 300") && shown.any { "Sam Lee" in it } && shown.any { "Hina Khan" in it })
        // 3,100 + 345 + 300 = 3,745, so the new fee replaces the old one rather than adding to it.
        assertEquals("Rs 3,745", checkout.findViewById<TextView>(R.id.subTotalPrice).text.toString())

        checkout.findViewById<View>(R.id.confirmBtn).performClick()
        val summaryReq = shadowOf(checkout).nextStartedActivityForResult
        val summary = Robolectric.buildActivity(SummaryActivity::class.java, summaryReq.intent).setup().get()
        // The summary gets 1.5 s of posted work before its confirm button is clicked.
        later(1500)
        summary.findViewById<View>(R.id.confirmBtn).performClick()
        TestData.idle()
        val success = ShadowDialog.getLatestDialog()
        assertEquals("Your Customer Will Pay\n Rs 3,745", success.findViewById<TextView>(R.id.order_total).text.toString())
        val receiptId = success.findViewById<TextView>(R.id.confirmed_order_id).text.toString()
        success.findViewById<Button>(R.id.done_summary).performClick()
        // The summary's result finishes the checkout, and the checkout's result in turn finishes
        // the cart: each returnTo passes the result one level up.
        returnTo(checkout, summaryReq, summary)
        assertTrue(checkout.isFinishing)
        returnTo(cart, shadowOf(cart).nextStartedActivityForResult, checkout)
        assertTrue(cart.isFinishing)

        val receipt = doc("receipts", receiptId)
        assertEquals(listOf("u1", "s1", "Sam Lee", "pending", "Hina Khan", "KHI"),
            listOf("reseller_id", "supplier_id", "reseller_name", "status", "address.name", "address.city_code").map { receipt.getString(it) })
        // sub_total is stored before the discount. total is 3,200 − 100 + 345 + 300 = 3,745.
        // Dotted names read nested fields, so each item sits under its cart item id with its
        // quantity and unit price.
        assertEquals(listOf(3200.0, 100.0, 345.0, 300.0, 3745.0, 2.0, 1200.0),
            listOf("sub_total", "discount", "delivery_fee", "margin", "total", "items.i1.quantity", "items.i1.price").map { receipt.getDouble(it) })
        assertEquals("pending", doc("reseller_history/u1/receipts", receiptId).getString("status"))
        assertEquals("pending", doc("supplier_history/s1/receipts", receiptId).getString("status"))
        assertEquals(1L, (doc("users", "u1").get("new_order") as Number).toLong())
        assertEquals(0.0, doc("discounts", "u1").getDouble("amount")!!, 0.0)
        // Placing the order also deletes the cart document and both of its item documents.
        assertFalse(doc("cart", "u1").exists() || doc("cart/u1/items", "i1").exists() || doc("cart/u1/items", "i2").exists())
    }

    @Test
    fun cartQuantitySizeAndDeleteKeepItsItemCount() {
        // The extra product p3 is only needed later, when the open cart switches supplier.
        shop(khussa)
        val cart = openCart()
        val list = cart.findViewById<RecyclerView>(R.id.recyclerViewCart)
        // Rows are found by title rather than position, because deleting an item moves the rows
        // below it.
        fun row(title: String) = rows(list).first { it.findViewById<TextView>(R.id.itemTitle)?.text == title }
        fun count() = doc("cart", "u1").getDouble("item_count")
        fun quantity(item: String) = doc("cart/u1/items", item).getDouble("quantity")

        row("Lawn Shirt").findViewById<View>(R.id.plus_quantity).performClick()
        later()
        // One tap takes the shirt from 2 to 3 and the count from 3 to 4, and the total becomes
        // 3×1,200 + 800 − 100 = 4,300.
        assertEquals(listOf(3.0, 4.0), listOf(quantity("i1"), count()))
        assertTrue(texts(list).contains("Total: Rs 4,300"))
        // a row bound again (scrolled back into view) before the cart's refresh keeps the quantity tapped
        row("Lawn Shirt").findViewById<View>(R.id.plus_quantity).performClick()
        list.adapter!!.notifyDataSetChanged()
        row("Lawn Shirt").findViewById<View>(R.id.plus_quantity).performClick()
        later()
        // Both taps count: the shirt goes 3 → 5 and the count 4 → 6.
        assertEquals(listOf(5.0, 6.0), listOf(quantity("i1"), count()))
        // one is the least: the minus stops there
        row("Silk Scarf").findViewById<View>(R.id.minus_quantity).performClick()
        later()
        // The scarf stays at 1 and the count at 6.
        assertEquals(listOf(1.0, 6.0), listOf(quantity("i2"), count()))

        // size L of the shirt: 5 wanted, 1 in stock
        val sizes = row("Lawn Shirt").findViewById<Spinner>(R.id.size_dropdown)
        // The spinner receives a down touch before its selection changes, in the order a user's
        // pick would follow.
        sizes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        @Suppress("UNCHECKED_CAST")
        sizes.setSelection((sizes.adapter as ArrayAdapter<String>).getPosition("L"))
        later()
        assertEquals("L", doc("cart/u1/items", "i1").getString("size"))
        // Size L of the shirt has 1 in stock against a quantity of 5, so its price reads Out of
        // Stock.
        assertEquals("Out of Stock", row("Lawn Shirt").findViewById<TextView>(R.id.itemPrice).text.toString())
        // With an out-of-stock row, Place order shows an alert and starts no checkout.
        cart.findViewById<View>(R.id.place_order).performClick()
        assertEquals("Out of Stock", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        assertEquals(null, shadowOf(cart).nextStartedActivity)

        row("Lawn Shirt").findViewById<View>(R.id.removeItem).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later()
        assertEquals(1.0, count())
        assertFalse(doc("cart/u1/items", "i1").exists())
        row("Silk Scarf").findViewById<View>(R.id.removeItem).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later()
        // the emptied cart is gone
        assertFalse(doc("cart", "u1").exists())
        assertEquals(View.VISIBLE, cart.findViewById<View>(R.id.empty_cart_label).visibility)

        // the open cart then takes another supplier's product
        switchSupplier("j1" to "7")
        assertEquals(View.GONE, cart.findViewById<View>(R.id.empty_cart_label).visibility)
        // One Khussa at 1,500 less the discount of 100 still on the reseller gives 1,400.
        assertTrue(texts(list).toString(), texts(list).contains("Total: Rs 1,400"))
    }

    /**
     * Product p3 has no weight, sku or dispatch fields, and both of its sizes have 3 in stock.
     */
    private val khussa get() = """"product/p3": {"title": "Khussa", "price": 1500.0, "thumb": "$png", "size": {"0": "7", "1": "8"}, "stock": {"7": 3.0, "8": 3.0}}"""

    /** The cart emptied, then filled with Shoe Co's Khussa, one of each size given by item id, as AddToCartActivity writes them. */
    private fun switchSupplier(vararg items: Pair<String, String>) {
        val db = Firebase.firestore
        // The item ids come from a read of the items collection taken before the batch is built,
        // so only the items present at that moment are deleted, along with the cart.
        db.batch().apply { all("cart/u1/items").forEach { delete(coll("cart/u1/items").document(it.id)) } }
            .delete(coll("cart").document("u1")).commit()
        // Each commit is followed by later, so the open cart's listeners run on the emptied cart
        // before the new one is written.
        later()
        // item_count is the number of pairs given, each with quantity 1, so two pairs give 2.
        db.batch().set(coll("cart").document("u1"), mapOf("supplier" to "Shoe Co", "supplier_id" to "s2", "supplier_city" to "KHI",
            "item_count" to items.size.toDouble()), SetOptions.merge())
            .apply { for ((id, size) in items) set(coll("cart/u1/items").document(id), mapOf("product_id" to "p3", "size" to size, "quantity" to 1.0), SetOptions.merge()) }
            .commit()
        later()
    }

    @Test
    fun cartOfTwoProductsSwitchedToAnotherSuppliersTwo() {
        // a product with no thumbnail too
        shop(khussa.replace("\"thumb\": \"$png\", ", ""))
        val list = openCart().findViewById<RecyclerView>(R.id.recyclerViewCart)
        switchSupplier("j1" to "7", "j2" to "8")
        val shown = texts(list)
        // shown[0] is the supplier header. Two Khussa rows at 1,500, less 100, give 2,900.
        assertTrue(shown.toString(), shown[0] == "Shoe Co" && shown.count { "Khussa" in it } == 2 && shown.contains("Total: Rs 2,900"))
    }

    @Test
    fun confirmRefusesAnOrderWithoutAddressFeeMarginOrSenderAndPromoAddsDiscount() {
        // The second customer is older than the seeded one and has no city_code, so it sits at row
        // 1 of the book.
        shop(""""promos/eid50": {"amount": 50.0}""", """"address_book/u1/customers/n1": {"address_id": "n1", "name": "Nida Ali",
            "phone": "+923330000001", "primary": "House 9", "city": "Quetta", "t": {"_timestamp": 1600000000000}}""", sender = false)
        val (_, checkout) = openCheckout()
        fun confirm(): String {
            checkout.findViewById<View>(R.id.confirmBtn).performClick()
            // Each press returns the text of the checkout's error line.
            return checkout.findViewById<TextView>(R.id.errorMsg).text.toString()
        }
        assertEquals("Oops. You forgot to provide customer's address.", confirm())
        pickAddress(checkout)
        assertEquals("Please wait while we apply delivery charges to this order.", confirm())
        TestData.idleUntil { texts(list(checkout)).contains("Delivery: Rs 340") }
        assertEquals("You forgot to enter your margin. Enter zero if you don't want to add any margin.", confirm())
        giveMargin(checkout, "0")
        // Waits until the checkout itself reports the fee as applied before the sender check is
        // reached.
        TestData.idleUntil { checkout.shippingCalculated }
        assertEquals("You forgot to enter your information as a seller.", confirm())
        assertEquals(CheckoutActivity::class.java.name, shadowOf(checkout).peekNextStartedActivityForResult().intent.component!!.className)
        // another customer, in a city with no courier code: the last address's fee no longer counts
        pickAddress(checkout, 1)
        assertEquals("Please wait while we apply delivery charges to this order.", confirm())

        // the sender row and the promo link open their screens
        val rows = rows(list(checkout))
        // The last row holds the sender and the one before it the promo link.
        rows.last().findViewById<View>(R.id.sender_row_error).performClick()
        assertEquals(SenderActivity::class.java.name, shadowOf(checkout).nextStartedActivity.component!!.className)
        // a promo code adds to the discount, which the open checkout shows at once
        rows[rows.size - 2].findViewById<View>(R.id.promo).performClick()
        val promo = next<PromoCodeActivity>(checkout)
        // The code is typed as EID50 while the seeded document is eid50, and the discount still
        // applies.
        promo.findViewById<EditText>(R.id.editText).setText("EID50")
        promo.findViewById<View>(R.id.apply).performClick()
        TestData.idle()
        assertTrue(promo.isFinishing)
        later()
        // The discount becomes 100 + 50 = 150, and 3,200 − 150 + 340 = 3,390 with a margin of 0.
        assertTrue(texts(list(checkout)).containsAll(listOf("Discount: -Rs 150", "Order Total: Rs 3,390")))
        assertEquals("Rs 3,390", checkout.findViewById<TextView>(R.id.subTotalPrice).text.toString())
    }

    @Test
    fun anErrorPageForTheFeeEndsTheWaitWithAMessage() {
        shop()
        System.setProperty("brivalin.tariff.url", courier.Courier.start().replace(courier.Courier.TARIFF_PATH, "/moved"))
        val (_, checkout) = openCheckout()
        pickAddress(checkout)
        val error = checkout.findViewById<TextView>(R.id.errorMsg)
        TestData.idleUntil { error.visibility == View.VISIBLE }
        assertEquals("Couldn't apply delivery charges. Please try again.", error.text.toString())
        // After the failure no dialog is left showing and no fee counts as applied.
        assertFalse(ShadowDialog.getLatestDialog().isShowing || checkout.shippingCalculated)
    }

    @Test
    fun marginIsAWholeNumberFrom0To9999() {
        TestData.folder(TestData.signedIn())
        // The total before margin is 3,200 − 100 + 340 = 3,440.
        val item = CheckoutItem(3200.0, 100.0, 340.0, -1.0, UserAddress(), CartData(), SenderInfo())
        val margin = Robolectric.buildActivity(AddMarginActivity::class.java, Intent().putExtra(HomeFragment.MENU_ITEM, item)).setup().get()
        assertEquals("Rs 3,440", margin.findViewById<TextView>(R.id.order_total).text.toString())
        fun confirm(value: String): String {
            margin.findViewById<EditText>(R.id.add_margin_input).setText(value)
            margin.findViewById<View>(R.id.confirm_margin).performClick()
            return margin.findViewById<TextView>(R.id.margin_error).text.toString()
        }
        assertEquals("Missing Your margin", confirm(""))
        // Empty input and 10,000 are both refused with a message, and no dialog opens.
        assertEquals("Your margin can't exceed Rs10,000", confirm("10000"))
        assertEquals(null, ShadowDialog.getLatestDialog())
        confirm("9999")
        val dialog = ShadowDialog.getLatestDialog()
        // 9,999 is the largest margin accepted: 3,440 + 9,999 = 13,439.
        assertEquals("Your customer will pay Rs13,439", dialog.findViewById<TextView>(R.id.customer_total).text.toString())
        dialog.findViewById<Button>(R.id.cancel_margin).performClick()
        // Cancelling the dialog keeps the margin screen open for another value.
        assertFalse(margin.isFinishing)
        confirm("0")
        dialog.findViewById<Button>(R.id.confirm_margin_btn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(margin).resultCode)
        // Confirming returns RESULT_OK with the item carrying the chosen margin in the same extra.
        assertEquals(0.0, shadowOf(margin).resultIntent.getParcelableExtra<CheckoutItem>(HomeFragment.MENU_ITEM)!!.margin, 0.0)
    }

    /**
     * The phone ends in the id's last four characters, so c0007 gives +923330000007.
     * time_stamp_epoch repeats the time as a double.
     */
    private fun customer(id: String, name: String, time: Long) = """"address_book/u1/customers/$id": {"address_id": "$id", "name": "$name",
        "phone": "+92333000${id.takeLast(4)}", "primary": "House $id", "secondary": "Block A", "city": "Lahore", "city_code": "LHE",
        "province": "Punjab", "t": {"_timestamp": $time}, "time_stamp_epoch": $time.0}"""

    @Test
    fun customerListIsNewestFirstPagedSearchedDeletedAndPicked() {
        // Eleven customers one second apart, so a higher number is newer, and all of them are
        // older than the seeded a1.
        val dir = shop(*(1..11).map { customer("c%04d".format(it), "Customer $it", 1690000000000 + it * 1000L) }.toTypedArray())
        // The index holds only a1's record, keyed by objectID.
        File(dir, "search/customers.json").apply { parentFile!!.mkdirs() }.writeText("""[{"objectID": "a1", "name": "Hina Khan",
            "phone": "+923331234567", "primary": "House 5, Street 2", "secondary": "Gulberg", "city": "Karachi", "city_code": "KHI",
            "province": "Sindh", "time_stamp_epoch": 1700000000000}]""")
        val (_, checkout) = openCheckout()
        val (pick, book) = openBook(checkout)
        val customers = book.findViewById<RecyclerView>(R.id.recyclerViewCustomers)
        // Names are read from the adapter's items rather than from views, so rows that are off
        // screen count too.
        fun names() = customers.adapter!!.let { a -> (0 until a.itemCount).map { ((a as GroupAdapter<*>).getItem(it) as CustomerAddressRow).userAddressData.name } }
        // The first load has ten entries: a1, then Customer 11 down to 3.
        assertEquals(listOf("Hina Khan") + (11 downTo 3).map { "Customer $it" }, names())
        fun scrollToEnd() {
            later()
            // A 300 px list is short enough to scroll. Scrolling to the top and then far down
            // reaches the last row.
            customers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            customers.layout(0, 0, 1080, 300)
            customers.scrollBy(0, -100000)
            customers.scrollBy(0, 100000)
            TestData.idle()
        }
        // scrolled to the end while the book can't be read: the bottom spinner goes, a later scroll asks again
        val more = book.findViewById<View>(R.id.loading_more)
        // Reads of this collection are refused while the property is set. The finally clears it so
        // that the next scroll can read.
        System.setProperty("brivalin.firestore.denied", "address_book/u1/customers")
        try { scrollToEnd() } finally { System.clearProperty("brivalin.firestore.denied") }
        assertEquals(View.GONE, more.visibility)
        // scrolled to the end: the next page, then the end of the book
        scrollToEnd()
        // The next page adds Customers 2 and 1, and a further scroll finds nothing more and hides
        // the spinner.
        assertEquals(listOf("Hina Khan") + (11 downTo 1).map { "Customer $it" }, names())
        scrollToEnd()
        assertEquals(View.GONE, more.visibility)

        // "Customer 11" deleted
        rows(customers)[1].findViewById<View>(R.id.cus_address_edit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()
        assertFalse(doc("address_book/u1/customers", "c0011").exists())
        // The deleted customer leaves the list as well as Firestore.
        assertEquals(listOf("Hina Khan", "Customer 10"), names().take(2))

        // a search the index can't answer ends with a message; then searched in the index and picked
        val index = File(dir, "search/customers.json")
        val records = index.readText()
        // An empty object in place of the array of records gives the search nothing it can read.
        index.writeText("{}")
        // The query is submitted, not just typed.
        book.findViewById<SearchView>(R.id.search_bar).setQuery("Hina", true)
        TestData.idle()
        assertEquals(View.GONE, book.findViewById<View>(R.id.address_loading).visibility)
        assertEquals("Couldn't search your customers at the moment", book.findViewById<TextView>(R.id.empty_address_label).text.toString())
        index.writeText(records)
        book.findViewById<SearchView>(R.id.search_bar).setQuery("Hina", true)
        TestData.idleUntil { book.findViewById<View>(R.id.recyclerViewCustomersSearchResults).visibility == View.VISIBLE }
        // The single result is a1, which is picked and answered back to the checkout.
        rows(book.findViewById(R.id.recyclerViewCustomersSearchResults)).single().performClick()
        returnTo(checkout, pick, book)
        assertEquals("Hina Khan", checkout.checkoutItem.userAddress.name)
        // The picked customer is in KHI, so the courier fee is quoted again.
        TestData.idleUntil { texts(list(checkout)).contains("Delivery: Rs 340") }
    }

    @Test
    fun customerAddressIsAddedWithItsCityAndEdited() {
        shop()
        val (_, checkout) = openCheckout()
        val (_, book) = openBook(checkout)
        shadowOf(book).clickMenuItem(R.id.toolbar_save)
        val add = next<AddCustomerAddressActivity>(book)
        add.findViewById<EditText>(R.id.customer_name).setText("Ali Raza")
        add.findViewById<EditText>(R.id.customer_phone).setText("+923215556667")
        add.findViewById<EditText>(R.id.customer_plot).setText("Flat 9, Clifton")
        shadowOf(add).clickMenuItem(R.id.toolbar_save)
        later()
        // Saving without a city is refused with a message, and the screen stays open.
        assertEquals("Please select a city", add.findViewById<TextView>(R.id.add_address_error).text.toString())

        add.findViewById<View>(R.id.customer_city).performClick()
        val cityReq = shadowOf(add).nextStartedActivityForResult
        val cities = Robolectric.buildActivity(CitySelectorActivity::class.java, cityReq.intent).setup().get()
        TestData.idle()
        cities.findViewById<SearchView>(R.id.searchView).setQuery("Kar", false)
        // Typing Kar narrows the city list, and the row reading exactly Karachi is picked.
        rows(cities.findViewById(R.id.citySearchResults)).first { allText(it) == "Karachi" }.performClick()
        returnTo(add, cityReq, cities)
        add.findViewById<Spinner>(R.id.customer_state_dropdown).setSelection(6)
        shadowOf(add).clickMenuItem(R.id.toolbar_save)
        TestData.idle()
        assertTrue(add.isFinishing)
        val saved = all("address_book/u1/customers").first { it.getString("name") == "Ali Raza" }
        // The saved document's address_id equals its own document id, and the picked city brings
        // its city code along.
        assertEquals(listOf(saved.id, "+923215556667", "Flat 9, Clifton", "Karachi", "KHI", "Sindh"),
            listOf("address_id", "phone", "primary", "city", "city_code", "province").map { saved.getString(it) })
        val customers = book.findViewById<RecyclerView>(R.id.recyclerViewCustomers)
        val newest = rows(customers)[0]
        // The new customer comes first in the book.
        assertEquals("Ali Raza", newest.findViewById<TextView>(R.id.customer_name).text.toString())

        // edited in place
        newest.findViewById<View>(R.id.cus_address_edit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val edit = next<AddCustomerAddressActivity>(book)
        assertEquals("Edit Address", edit.supportActionBar!!.title)
        edit.findViewById<EditText>(R.id.customer_name).setText("Ali Raza Khan")
        shadowOf(edit).clickMenuItem(R.id.toolbar_save)
        TestData.idle()
        assertEquals("Ali Raza Khan", doc("address_book/u1/customers", saved.id).getString("name"))
        // Editing rewrites the same document, so the book still holds two customers.
        assertEquals(2, all("address_book/u1/customers").size)
        // a single address line is kept as it was; two lines are joined once into the first
        assertEquals("Flat 9, Clifton", doc("address_book/u1/customers", saved.id).getString("primary"))
        // Row 1 is the seeded customer, which has both address lines.
        rows(customers)[1].findViewById<View>(R.id.cus_address_edit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val hina = next<AddCustomerAddressActivity>(book)
        assertEquals("House 5, Street 2, Gulberg", hina.findViewById<EditText>(R.id.customer_plot).text.toString())
        shadowOf(hina).clickMenuItem(R.id.toolbar_save)
        TestData.idle()
        // Saving keeps the joined text in primary and empties secondary.
        assertEquals(listOf("House 5, Street 2, Gulberg", ""), listOf("primary", "secondary").map { doc("address_book/u1/customers", "a1").getString(it) })
    }
}
