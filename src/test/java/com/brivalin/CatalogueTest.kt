/*
 * Drives the catalogue flow through real screens under Robolectric. The home feed opens a
 * catalogue, whose rows lead to the video, product, supplier and delivery estimate screens, and
 * the product page leads to the add-to-cart sheet. Screens reads a RecyclerView as the texts a
 * user sees. It moves between activities by building the next one from the Intent the last one
 * started, or by handing back the result that screen finished with. Each test hands TestData a
 * firestore.json of documents first.
 */
package com.brivalin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brivalin.models.OrderData
import com.brivalin.orders.CalculateShipping
import com.brivalin.orders.CartActivity
import com.brivalin.orders.OrderDetailsActivity
import com.brivalin.ui.home.HomeFragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Screens as a user meets them: the rows of a list laid out, the texts shown, the next screen, the records kept. */
object Screens {
    /** The row views of a list, all laid out on one tall screen. */
    fun rows(rv: RecyclerView, height: Int = 20000): List<View> {
        // An exact 1080-wide, height-tall measure and layout makes the RecyclerView bind every row
        // that fits, without a window.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, height)
        // Positions outside the laid-out height have no view holder and are dropped, so a small
        // height returns only the top rows.
        return (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /** The texts that a view shows, in order. */
    fun texts(v: View): List<String> = when {
        // A hidden or gone view, with all its children, contributes nothing.
        v.visibility != View.VISIBLE -> emptyList()
        // A TextView gives at most one entry, and none when its text is blank.
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        // Children are read depth-first in child order, so the list follows the layout's order.
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(rv: RecyclerView) = rows(rv).map { texts(it) }

    /** The row showing [text]. */
    fun row(rv: RecyclerView, text: String) = rows(rv).first { text in texts(it) }

    /** The screen that [from] started last, built from that very Intent. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity consumes the recorded Intent, so each call checks the next start in
        // turn.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // Building from the same Intent delivers its extras. setup runs create, start and resume,
        // and then the looper is run so posted work finishes.
        return Robolectric.buildActivity(cls, intent).setup().get().also { TestData.idle() }
    }

    /** Hands [to] the result that [from] finished with, as the system does for startActivityForResult. */
    fun result(from: Activity, to: Activity) {
        // Only a finishing screen has a final result to pass on.
        assertTrue(from.isFinishing)
        // The original Intent lets Robolectric match the pending request code, which
        // onActivityResult then receives with the code and data.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        TestData.idle()
    }

    /**
     * Idles before and after the get, so work the screens queued runs first and the task has
     * completed when result is read.
     */
    fun doc(path: String): DocumentSnapshot = TestData.idle().let { Firebase.firestore }.collection(path.substringBeforeLast('/'))
        .document(path.substringAfterLast('/')).get().also { TestData.idle() }.result!!

    fun docs(path: String): QuerySnapshot = Firebase.firestore.collection(path).get().also { TestData.idle() }.result!!

    /** A small PNG on disk, as a file URL Picasso loads. */
    fun png(): String = File.createTempFile("img", ".png")
        .apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }.toURI().toString()
}

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    /**
     * Made once per test instance and used as the image URL of p1 and of the order proof.
     */
    private val img = Screens.png()
    /**
     * Twelve numbered segments, more than the collapsed description shows. The test checks that
     * segment 12 stays hidden until the text is expanded.
     */
    private val longDesc = (1..12).joinToString("\\\\n") { "Line $it of the fabric story" }
    /**
     * The entries carry no outer braces, so data can wrap them and append more entries that begin
     * with a comma.
     */
    private val store = """
      "home_feed/f1": {"pos": 1, "feed": {"a": "c1"}},
      "catalog/c1": {"title": "Lawn Suits", "desc": "$longDesc", "price_min": 1500, "price_max": 1990,
        "supplier": "Lawn House", "supplier_id": "s1", "supplier_city": "LHE", "avg_weight": "1.2",
        "products": {"a": "p1", "b": "p2"}, "video": "vid123", "is_active": true},
      "product/p1": {"title": "Silk Kurta", "price": 1500, "size": {"1": "M", "2": "L"}, "stock": {"M": 5, "L": 0},
        "desc": "Pure silk", "dispatch": 2, "weight": "1.2", "ratings": {"5": 2, "4": 1},
        "images": {"a": "$img", "b": "$img"}},
      "product/p2": {"title": "Cotton Shirt", "price": 2000, "size": {"1": "M"}, "stock": {"M": 1},
        "desc": "Cotton", "dispatch": 1, "weight": "1.2", "ratings": {"5": 1, "1": 1}}"""

    /**
     * Called again inside a test to start over with a different set of documents.
     */
    private fun data(more: String = "") = TestData.folder(TestData.signedIn(), "firestore.json" to "{$store$more}")

    @Before
    fun setUp() {
        // These fields live on HomeFragment and outlive any activity, so each test resets them.
        // The delivery test relies on the fee coming only from its own estimate.
        HomeFragment.DELIVERY_FEE = -1.0
        HomeFragment.DELIVERY_CITY = ""
        HomeFragment.BOOKMARKS = ArrayList()
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { TestData.idle() }

    private fun catalogue(home: HomeActivity = home()): CatalogueActivity {
        // Opens the first row of the home feed. That row is c1, unless a test adds f0 at position
        // 0 for c2.
        Screens.rows(home.findViewById(R.id.recyclerViewHome))[0].findViewById<View>(R.id.viewCatalogue).performClick()
        return Screens.next(home, CatalogueActivity::class.java)
    }

    private fun product(): ProductActivity {
        val page = catalogue()
        Screens.row(page.findViewById(R.id.recyclerViewCatalogue), "Silk Kurta")
            .findViewById<View>(R.id.cat_prod_title).performClick()
        return Screens.next(page, ProductActivity::class.java)
    }

    /**
     * The cart badge sits in the action view of the toolbar's cart item. The !! fails the test
     * when that item has no action view.
     */
    private fun badge(toolbar: Int, a: Activity) = a.findViewById<androidx.appcompat.widget.Toolbar>(toolbar).menu
        .findItem(R.id.toolbar_cart).actionView!!.findViewById<TextView>(R.id.cart_badge)

    @Test
    fun catalogueCardOpensProductsRatingsVideoAndSupplier() {
        // A cart from the same supplier holding two items, which the toolbar badge must show.
        data(""", "cart/u1": {"supplier": "Lawn House", "supplier_id": "s1", "item_count": 2}""")
        val page = catalogue()
        val list = page.findViewById<RecyclerView>(R.id.recyclerViewCatalogue)
        val texts = Screens.texts(list)
        assertEquals("Lawn Suits", texts[0][0])
        // The first four texts of p1's row, including the delivery prompt shown while no estimate
        // is set.
        assertTrue(listOf("Silk Kurta", "Rs 1,500", "Low in Stock", "Calculate Delivery Charges") in texts.map { it.take(4) })
        assertTrue(texts.any { it.take(2) == listOf("Cotton Shirt", "Rs 2,000") })
        // 5★ 2+1, 4★ 1, 1★ 1 over both products: (15 + 4 + 1) / 5
        assertTrue(texts.contains(listOf("4.0", "5 ratings", "3", "1", "0", "0", "1")))
        assertEquals("Lawn House", texts.last()[0])
        assertEquals("2", badge(R.id.toolbar_catalogue, page).text)

        // the description shows five lines and "See More", which shows it whole
        TestData.idle()
        // The cut is made in a global layout listener, so the row must be laid out and the looper
        // run before the text is read.
        val desc = Screens.rows(list)[0].findViewById<TextView>(R.id.catDesc)
        assertTrue(desc.text.endsWith("... See More") && !desc.text.contains("Line 12"))
        (desc.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(desc) }
        assertTrue(desc.text.contains("Line 12") && desc.text.endsWith("See Less"))

        // bookmark and share are kept for the reseller
        Screens.rows(list)[0].findViewById<View>(R.id.add_cat_to_wish_list).performClick()
        assertEquals(listOf("c1"), Screens.doc("saved/u1")["bookmarks"])
        // With the permission granted, getPermissions returns true, so sharing goes ahead instead
        // of asking.
        shadowOf(page.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Screens.rows(list)[0].findViewById<View>(R.id.share_cat_to_other).performClick()
        assertNotNull(Screens.doc("users/u1/shared/c1")["time_stamp"])
    }

    @Test
    fun catalogueWithNoProductsOrAFailedOneStillShowsItsList() {
        // Visibilities of the spinner and the list, in that order. A finished load hides the first
        // and shows the second.
        fun shown(page: CatalogueActivity) = listOf(R.id.cat_loading, R.id.recyclerViewCatalogue).map { page.findViewById<View>(it).visibility }
        // c2 has no products, video or prices, and its feed entry sits at position 0, before f1.
        data(""", "home_feed/f0": {"pos": 0, "feed": {"a": "c2"}},
            "catalog/c2": {"title": "New Lawn", "desc": "Soon", "supplier": "Lawn House", "supplier_id": "s1", "is_active": true}""")
        var page = catalogue()
        assertEquals(listOf(View.GONE, View.VISIBLE), shown(page))
        assertEquals(listOf("New Lawn", "Lawn House"), Screens.texts(page.findViewById<RecyclerView>(R.id.recyclerViewCatalogue)).map { it[0] })

        data()
        System.setProperty("brivalin.firestore.denied", "product/p2")
        // The property is set only around the call, and finally clears it even if opening the
        // catalogue throws.
        try { page = catalogue() } finally { System.clearProperty("brivalin.firestore.denied") }
        assertEquals(listOf(View.GONE, View.VISIBLE), shown(page))
        // With p2 left out, only Silk Kurta has a row and the rating is p1's alone: two 5★ and one
        // 4★ give (10 + 4) / 3, shown as 4.7.
        assertEquals(listOf("Lawn Suits", "Catalogue Video", "Silk Kurta", "4.7", "Lawn House"),
            Screens.texts(page.findViewById<RecyclerView>(R.id.recyclerViewCatalogue)).map { it[0] })
    }

    @Test
    fun catalogueVideoPlaysItsId() {
        data()
        val page = catalogue()
        Screens.rows(page.findViewById(R.id.recyclerViewCatalogue))[1].findViewById<View>(R.id.thumbnailHelp).performClick()
        val video = Screens.next(page, CatalogVideoActivity::class.java)
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // the system tells the player that the phone is online
        video.sendBroadcast(Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
        TestData.idle()
        // The player is the first WebView found under the window's decor view.
        val web = find(video.window.decorView)!!
        // the player page says it is ready: the player loads the video it was given
        (shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).sendReady()
        TestData.idle()
        // The player turns the id into a JavaScript call. A call starting with vid123 shows that
        // the extra reached loadVideo unchanged.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:loadVideo('vid123'"))
    }

    @Test
    fun productPageShowsImagesSizesDescriptionRatingsAndSupplier() {
        data()
        val page = product()
        val list = page.findViewById<RecyclerView>(R.id.recyclerViewProduct)
        val rows = Screens.rows(list)
        // Two image URLs give two pages, since ViewPagerAdapter counts one page per URL.
        assertEquals(2, rows[0].findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(2, rows[0].findViewById<TabLayout>(R.id.tabDots).tabCount)
        assertEquals(listOf("Silk Kurta", "Rs 1,500/-", "Calculate Delivery Charges", "Dispatched in 1 - 2 days"),
            Screens.texts(rows[0]).take(4))
        // Of sizes M and L, only M has stock (5 against 0), so one size is counted.
        assertEquals("Currently available in 1 size", Screens.texts(rows[1])[0])
        assertEquals("Pure silk", Screens.texts(rows[2])[0])
        // (5 × 2 + 4 × 1) / 3 is about 4.67, shown as 4.7 from 3 ratings.
        assertEquals(listOf("4.7", "3 ratings"), Screens.texts(rows[3]).take(2))
        rows[4].findViewById<View>(R.id.moreFromSupplier).performClick()
        assertEquals("s1", shadowOf(page).nextStartedActivity.getStringExtra(HomeFragment.MENU_ITEM))

        // scrolled to the end and back, the pictures are bound again, still two of them
        Screens.rows(list, 200)
        list.scrollBy(0, 100000)
        list.scrollBy(0, -100000)
        // A second bind must not add dots to the ones already there.
        assertEquals(2, Screens.rows(list)[0].findViewById<TabLayout>(R.id.tabDots).tabCount)
    }

    private fun addToCart(page: ProductActivity, quantity: Int): AddToCartActivity {
        // the reseller picks size M on the product page, then opens the cart sheet
        val sizes = Screens.rows(page.findViewById(R.id.recyclerViewProduct))[1].findViewById<RecyclerView>(R.id.recyclerViewSizes)
        Screens.row(sizes, "M").findViewById<View>(R.id.sizeCard).performClick()
        page.findViewById<View>(R.id.addToCart).performClick()
        val sheet = Screens.next(page, AddToCartActivity::class.java)
        // The sheet starts at one, so quantity - 1 taps reach quantity: 3 gives Rs 4,500 at Rs
        // 1,500 each.
        repeat(quantity - 1) { sheet.findViewById<View>(R.id.plus_quantity).performClick() }
        sheet.findViewById<View>(R.id.confirm_add_to_cart).performClick()
        TestData.idle()
        return sheet
    }

    @Test
    fun addToCartWritesOneBatchThenOffersViewCart() {
        data()
        val page = product()
        val sheet = addToCart(page, 3)
        assertEquals("Rs 4,500", sheet.findViewById<TextView>(R.id.subTotalPrice).text)
        val cart = Screens.doc("cart/u1")
        assertEquals(listOf("Lawn House", "s1", 3.0), listOf(cart["supplier"], cart["supplier_id"], cart["item_count"]))
        // One cart item holding the product, size and quantity chosen.
        assertEquals(listOf(listOf("p1", "M", 3.0)), Screens.docs("cart/u1/items").map { listOf(it["product_id"], it["size"], it["quantity"]) })
        // The sheet's result returns to the product page, which then shows the view-cart and
        // add-another actions.
        Screens.result(sheet, page)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.checkout_actions).visibility)
        page.findViewById<View>(R.id.view_cart).performClick()
        assertEquals(CartActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        page.findViewById<View>(R.id.add_another).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.addToCart).visibility)
    }

    @Test
    fun addToCartChecksStockAndEmptiesAnotherSuppliersCart() {
        // 4 of the 5 in stock are in the cart already: 2 more are refused
        data(""", "cart/u1": {"supplier": "Lawn House", "supplier_id": "s1", "item_count": 4.0},
            "cart/u1/items/i1": {"product_id": "p1", "size": "M", "quantity": 4.0}""")
        // 4 in the cart plus 2 more makes 6, against 5 in stock for M.
        var sheet = addToCart(product(), 2)
        assertEquals("Only 5 in Stock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(4.0, Screens.doc("cart/u1")["item_count"])
        assertFalse(sheet.isFinishing)

        // a cart of another supplier: more than the stock is refused before the switch is offered
        data(""", "cart/u1": {"supplier": "Shoe Co", "supplier_id": "s9", "item_count": 2.0},
            "cart/u1/items/i9": {"product_id": "p9", "size": "8", "quantity": 2.0}""")
        // 6 against 5 in stock is refused, even though the cart belongs to another supplier.
        addToCart(product(), 6)
        assertEquals("Only 5 in Stock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // it is emptied once the reseller agrees
        sheet = addToCart(product(), 1)
        // The positive button agrees to empty the other supplier's cart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()
        // After the switch, the cart holds only the new supplier and the one item added.
        assertEquals(listOf("s1", 1.0), Screens.doc("cart/u1").let { listOf(it["supplier_id"], it["item_count"]) })
        assertEquals(listOf("p1"), Screens.docs("cart/u1/items").map { it["product_id"] })
        assertTrue(sheet.isFinishing)

        // its items already gone, the switch still adds the item; a refused read hides the wait and says so
        for (denied in listOf("", "cart/u1/items")) {
            data(""", "cart/u1": {"supplier": "Shoe Co", "supplier_id": "s9", "item_count": 0.0}""")
            System.setProperty("brivalin.firestore.denied", denied)
            try {
                sheet = addToCart(product(), 1)
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                TestData.idle()
            } finally { System.clearProperty("brivalin.firestore.denied") }
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
            assertEquals(denied.isEmpty(), sheet.isFinishing)
            assertEquals(if (denied.isEmpty()) "s1" else "s9", Screens.doc("cart/u1")["supplier_id"])
        }
        assertEquals("Oops. Something went wrong.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun moreFromSupplierPagesActiveCataloguesToTheEnd() {
        // Seven more catalogues of s1, with m3 inactive, plus one of another supplier. Neither m3
        // nor x1 may appear.
        val more = (1..7).joinToString("") { """, "catalog/m$it": {"title": "Set $it", "supplier": "Lawn House", "supplier_id": "s1", "is_active": ${it != 3}}""" }
        data(more + """, "catalog/x1": {"title": "Other", "supplier_id": "s2", "is_active": true}""")
        val page = catalogue()
        Screens.rows(page.findViewById(R.id.recyclerViewCatalogue)).last().findViewById<View>(R.id.moreFromSupplier).performClick()
        val screen = Screens.next(page, MoreFromSupplierActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewSupplier)
        fun titles() = Screens.rows(list).map { it.findViewById<TextView>(R.id.catTitle).text.toString() }
        // The first load shows four catalogues, fewer than the seven expected at the end.
        assertEquals(4, titles().size)
        repeat(3) {
            // Each pass lays out a 600-px window and scrolls to its end, so the list can ask for
            // another page.
            Screens.rows(list, 600); list.scrollBy(0, 100000); TestData.idle()
        }
        // c1 and the six active sets of s1, sorted because the order of the pages is not checked.
        assertEquals(listOf("Lawn Suits", "Set 1", "Set 2", "Set 4", "Set 5", "Set 6", "Set 7"), titles().sorted())
    }

    @Test
    fun deliveryEstimateSetsTheFeeAndEtaOfTheCards() {
        data()
        // The tariff URL property is set to what Courier.start returns, before any screen is
        // built.
        System.setProperty("brivalin.tariff.url", courier.Courier.start())
        val home = home()
        val feed = home.findViewById<RecyclerView>(R.id.recyclerViewHome)
        fun estimateTo(query: String, city: String) {
            Screens.rows(feed)[0].findViewById<View>(R.id.cat_delivery_fee).performClick()
            val estimate = Screens.next(home, CalculateShipping::class.java)
            estimate.findViewById<View>(R.id.shipping_city).performClick()
            val picker = Screens.next(estimate, CitySelectorActivity::class.java)
            picker.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView).setQuery(query, false)
            // Tapping the city's row sends back its list position. CalculateShipping accepts only
            // positions above 0 and below the size of cityCodes.
            Screens.row(picker.findViewById(R.id.citySearchResults), city).performClick()
            Screens.result(picker, estimate)
            // The rate arrives on an OkHttp thread and the screen finishes from runOnUiThread, so
            // the looper runs until it does.
            TestData.idleUntil { estimate.isFinishing }
            // RESULT_OK reaches the home screen, whose feed then shows the new fee.
            Screens.result(estimate, home)
        }
        estimateTo("Kar", "Karachi")
        // LHE to KHI, 1.2 kg, Rs 1,990 to collect: 230 + 39.80, up to the next 5
        assertEquals(270.0, HomeFragment.DELIVERY_FEE, 0.0)
        assertEquals("KHI", HomeFragment.DELIVERY_CITY)
        assertEquals("Delivery:  Rs270  |  2 to 4 Days", Screens.rows(feed)[0].findViewById<TextView>(R.id.cat_delivery_fee).text)
        // the catalogue's and the product's rows read the same estimate
        val catPage = catalogue(home)
        val prodRow = Screens.row(catPage.findViewById(R.id.recyclerViewCatalogue), "Silk Kurta")
        assertTrue("Delivery Charges:  Rs 270" in Screens.texts(prodRow))
        prodRow.findViewById<View>(R.id.cat_prod_title).performClick()
        val prod = Screens.next(catPage, ProductActivity::class.java)
        assertEquals("Delivery:  Rs270  |  2 to 4 Days",
            Screens.rows(prod.findViewById(R.id.recyclerViewProduct))[0].findViewById<TextView>(R.id.prodDelivery).text)

        // the last city has no ETA: the fee alone
        estimateTo("Zer", "Zerina Khattan")
        assertEquals("ZRK", HomeFragment.DELIVERY_CITY)
        // The fee stays at 270, but without an ETA the card falls back to the fee-only text.
        assertEquals("Delivery Charges:  Rs 270", Screens.rows(feed)[0].findViewById<TextView>(R.id.cat_delivery_fee).text)
        prodRow.findViewById<View>(R.id.cat_prod_title).performClick()
        assertEquals("Delivery Charges:  Rs 270", Screens.rows(Screens.next(catPage, ProductActivity::class.java)
            .findViewById(R.id.recyclerViewProduct))[0].findViewById<TextView>(R.id.prodDelivery).text)
    }

    @Test
    fun deliveryRatesImageZoomsWithAPinch() {
        // Started with no extra, so it falls back to an empty CalculateShippingData. Only the
        // rates link is used.
        val estimate = Robolectric.buildActivity(CalculateShipping::class.java).setup().get()
        estimate.findViewById<View>(R.id.delivery_rates).performClick()
        val rates = Screens.next(estimate, DeliveryRatesActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, rates.findViewById<View>(R.id.rate_loading).visibility)
        val image = rates.findViewById<ZoomableImageView>(R.id.rateImage)
        // the rates picture is remote: a local one stands in for it
        image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        // Entry 0 of a Matrix's values is its x scale.
        fun scale() = FloatArray(9).also { image.imageMatrix.getValues(it) }[0]
        val fitted = scale()
        val t = SystemClock.uptimeMillis()
        // Builds a touch with one pointer per x, ids counting up from 0, all at y 500.
        fun touch(action: Int, vararg xs: Float) = MotionEvent.obtain(t, t, action, xs.size,
            IntArray(xs.size) { it }, Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 500f } }, 0, 1f, 1f, 0, 0, 0, 0)
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400f))
        // The second finger goes down as pointer index 1, 200 px from the first.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f, 600f))
        // Each step moves each finger 20 px. The threefold span stays under ZoomableImageView's
        // cap of 5, so the check above 2 has room.
        for (d in 1..10) image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400f - 20 * d, 600f + 20 * d))
        // the fingers spread from 200 to 600 px apart: the picture grows with them
        assertTrue(scale() / fitted > 2f)
    }

    @Test
    fun proofImageOpensFullScreen() {
        TestData.folder(TestData.signedIn(), "firestore.json" to """{"receipts/R1": {"status": "delivered", "proof": "$img", "supplier_name": "Lawn House"}}""")
        val details = Robolectric.buildActivity(OrderDetailsActivity::class.java,
            Intent().putExtra(HomeFragment.MENU_ITEM, OrderData().apply { receipt_id = "R1" })).setup().get()
        TestData.idle()
        val list = details.findViewById<RecyclerView>(R.id.recyclerViewOrderDetail)
        // The proof row is found by its image view, whatever its position in the list.
        Screens.rows(list).first { it.findViewById<View>(R.id.proof_img) != null }.findViewById<View>(R.id.proof_img).performClick()
        val full = Screens.next(details, ViewImageActivity::class.java)
        // Picasso's threads wait on the clock: let it run until the image is shown
        TestData.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); full.findViewById<ImageView>(R.id.fullImage).drawable != null }
    }
}
