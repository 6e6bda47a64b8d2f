/*
 * Robolectric tests that open HomeActivity against a Firestore described as JSON and check the
 * home feed's paging, catalogue rows, the cart badge, bookmarks, the shared tab, toolbar
 * navigation and the bottom-nav markers. Home seeds the signed-in data folder and HomeFragment's
 * static fields, then builds the activity. Each test then moves the main looper on with
 * TestData.idle, Home.until or Home.later, and reads views and documents back. Failed reads are
 * produced by setting the system property brivalin.firestore.denied to a path and clearing it in a
 * finally, so later reads succeed again. HomeFragment's state is static, so open resets it before
 * every activity is built.
 */
package com.brivalin

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.models.CartData
import com.brivalin.models.CatalogData
import com.brivalin.ui.home.HomeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** HomeActivity opened as after sign-in, and what its tests read from the screen and the stand-ins. */
internal object Home {
    /**
     * Writes the JSON as firestore.json into the signed-in folder. It then resets the static
     * bookmarks and cart so nothing carries over from an earlier test, and passes fee and city
     * straight into HomeFragment. Last it builds and sets up the activity and idles, so the first
     * reads have landed before any assertion.
     */
    fun open(firestore: String, fee: Double = -1.0, city: String = ""): ActivityController<HomeActivity> {
        TestData.folder(TestData.signedIn(), "firestore.json" to firestore)
        HomeFragment.BOOKMARKS = ArrayList(); HomeFragment.CART_DATA = CartData()
        HomeFragment.DELIVERY_FEE = fee; HomeFragment.DELIVERY_CITY = city; HomeFragment.WHATSAPP_PACKAGE = "com.whatsapp"
        return Robolectric.buildActivity(HomeActivity::class.java).setup().also { TestData.idle() }
    }

    /** Lets time pass (delayed posts, Picasso's batches) until the condition holds. */
    fun <T> until(get: () -> T?): T {
        // At most 300 tries of 50 ms of looper time, about 15 s simulated; the 5 ms real sleep
        // lets work off the main thread finish between tries. The first non-null result is
        // returned.
        repeat(300) {
            get()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5)
        }
        // Reached only when the condition never held in all 300 tries.
        throw AssertionError("not reached")
    }

    /** A small PNG on disk, given to the app as an image URL. */
    fun png(): String {
        val f = File.createTempFile("img", ".png")
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f)
        return "file://${f.absolutePath}"
    }

    /**
     * Runs every main-looper post that falls due within ms of looper time.
     */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Every row of the list, all laid out. */
    fun rows(rv: RecyclerView): List<View> {
        // A 1080 by 20000 size lays out every row of these short lists, so each position has a
        // view holder; a row left unlaid would give null and the !! would fail.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * The first laid-out row whose catTitle equals title; it throws NoSuchElementException when
     * none does.
     */
    fun row(rv: RecyclerView, title: String) = rows(rv).first { it.findViewById<TextView>(R.id.catTitle).text == title }

    fun titles(rv: RecyclerView) = rows(rv).map { it.findViewById<TextView>(R.id.catTitle).text.toString() }

    /** The texts a row shows, in order. */
    fun texts(v: View): List<String> = when {
        // A hidden view hides all of its children too. Groups are walked depth-first in child
        // order, and empty texts are skipped; the Kurtas row in the first test gives ten texts
        // this way.
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotEmpty() -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun doc(collection: String, id: String): DocumentSnapshot {
        // The read only completes once TestData.idle runs the looper; result!! then fails if it
        // still had no document.
        val task = Firebase.firestore.collection(collection).document(id).get()
        TestData.idle()
        return task.result!!
    }

    /**
     * One "catalog/<id>" entry, active, with price_min 950.0 and supplier s1; extra is spliced in
     * after supplier_id, so it must begin with a comma.
     */
    fun catalog(id: String, title: String, extra: String = "", desc: String = "About $title") =
        """"catalog/$id": {"title": "$title", "desc": "$desc", "price_min": 950.0, "is_active": true, "supplier_id": "s1"$extra}"""
}

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    /**
     * Two feed pages: f1 lists c1 and c2, f2 lists c3. c1 has a thumbnail, a rating and five
     * products, and c2 is inactive.
     */
    private val feed = """
        "home_feed/f1": {"pos": 1, "feed": {"a": "c1", "b": "c2"}},
        "home_feed/f2": {"pos": 2, "feed": {"a": "c3"}},
        ${Home.catalog("c1", "Kurtas", """, "thumb_01": "${Home.png()}", "fixed_mrp": true, "rating": 4.2567, "rating_count": 12.0,
            "products": {"a": "p1", "b": "p2", "c": "p3", "d": "p4", "e": "p5"}""")},
        "catalog/c2": {"title": "Shoes", "price_min": 1500.0, "is_active": false},
        ${Home.catalog("c3", "Bags")}"""

    /**
     * The text when visible, otherwise null, so a hidden badge compares equal to null.
     */
    private fun TextView.shown() = if (visibility == View.VISIBLE) text.toString() else null

    @Test
    fun homeFeedShowsCataloguesPageByPageAndOpensOne() {
        val home = Home.open("{$feed}", fee = 123.0, city = "ABP")
        val rv = home.get().findViewById<RecyclerView>(R.id.recyclerViewHome)
        // Only the first page, f1, has loaded: its two catalogues.
        assertEquals(2, rv.adapter!!.itemCount)
        // Waits until the first row's thumbnail has a drawable, so the image load is finished
        // before scrolling.
        Home.until { rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.view_img).drawable }
        // Scrolling to the end asks for f2, whose c3 makes three rows.
        rv.scrollBy(0, 10000); TestData.idle()
        assertEquals(3, rv.adapter!!.itemCount)
        // Up and down again reaches the end once more, but there is no page after f2 to add.
        rv.scrollBy(0, -10000); rv.scrollBy(0, 10000); TestData.idle()
        assertEquals("no page after the last", 3, rv.adapter!!.itemCount)
        assertFalse("no spinner at the end of the feed", home.get().findViewById<View>(R.id.loading_feed).isShown)

        val kurtas = Home.row(rv, "Kurtas")
        // rating 4.2567 shows as 4.3 and rating_count 12.0 as (12); the delivery line is the one
        // expected with fee 123.0 and city ABP.
        assertEquals(listOf("+3", "Kurtas", "Starting ", "950", "MRP", "4.3", "(12)", "Delivery:  Rs125  |  4 to 6 Days", "View Catalogue", "Share"),
            Home.texts(kurtas))
        // The inactive c2 shows this text in its price field in place of a price.
        assertEquals("Out of Stock. If you have an order for this item, please contact support.",
            Home.row(rv, "Shoes").findViewById<TextView>(R.id.catPrice).text)

        // A click on the title starts CatalogueActivity with a CatalogData under MENU_ITEM
        // carrying c1's id, title and all five products.
        kurtas.findViewById<View>(R.id.catTitle).performClick()
        val opened = shadowOf(home.get()).nextStartedActivity
        assertEquals(CatalogueActivity::class.java.name, opened.component!!.className)
        val data = opened.getParcelableExtra<CatalogData>(HomeFragment.MENU_ITEM)!!
        assertEquals(listOf("c1", "Kurtas", 5), listOf(data.catalog_id, data.title, data.products.size))
    }

    @Test
    fun homeFeedAsksEachPageOnceAndGoesOnAfterAFailedRead() {
        // Five pages, f0 to f4, with pos equal to the index; for example "3,4" becomes {"3": "c3",
        // "4": "c4"}, so f0 and f1 hold two catalogues each and the rest one.
        val feed = listOf("1,2", "3,4", "5", "6", "7").mapIndexed { i, ids ->
            """"home_feed/f$i": {"pos": $i, "feed": {${ids.split(',').joinToString { """"$it": "c$it"""" }}}}""" }
        // One JSON object with the five pages and catalogues c1 to c7 titled Set 1 to Set 7.
        val store = "{" + (feed + (1..7).map { Home.catalog("c$it", "Set $it") }).joinToString() + "}"
        fun denied(path: String, block: () -> Unit) {
            System.setProperty("brivalin.firestore.denied", path)
            // The idle runs inside the try, so reads started by block are still denied while they
            // complete.
            try { block(); TestData.idle() } finally { System.clearProperty("brivalin.firestore.denied") }
        }
        // the first page can't be read: its spinner stops
        denied("home_feed") { assertFalse(Home.open(store).get().findViewById<View>(R.id.loading).isShown) }

        val home = Home.open(store)
        val rv = home.get().findViewById<RecyclerView>(R.id.recyclerViewHome)
        // Up then down so the list reaches its end again and the scroll handling asks for the next
        // page.
        fun scroll() { rv.scrollBy(0, -10000); rv.scrollBy(0, 10000) }
        // Runs single main-looper tasks, at most 100, while fewer than rows rows exist, so the
        // catalogues of a page can be watched arriving one by one.
        fun until(rows: Int) = repeat(100) { if (rv.adapter!!.itemCount < rows) shadowOf(Looper.getMainLooper()).runOneTask() }
        // the next page can't be read: its spinner stops, and the next scroll asks again
        denied("home_feed") { scroll() }
        // The f1 read was denied, so its spinner is hidden and f1 is still unread.
        assertFalse(home.get().findViewById<View>(R.id.loading_feed).isShown)
        // scrolled again while the page's catalogs arrive one by one: the page after is asked for once
        scroll(); until(3); scroll(); until(4); scroll(); TestData.idle()
        assertEquals(5, rv.adapter!!.itemCount)
        // a catalogue that can't be read is left out, and paging goes on
        denied("catalog/c6") { scroll() }
        scroll(); TestData.idle()
        assertEquals((1..7).filter { it != 6 }.map { "Set $it" }, Home.titles(rv).sorted())
    }

    @Test
    fun aRowScrolledIntoAnotherCatalogueShowsThatOneAlone() {
        // five catalogues in stock and one out of stock, on a screen shorter than a row
        val home = Home.open("""{"home_feed/f1": {"pos": 1, "feed": {${(1..6).joinToString { """"$it": "c$it"""" }}}},
            ${(1..5).joinToString { Home.catalog("c$it", "Set $it", """, "price_max": ${it}000.0""") }},
            "catalog/c6": {"title": "Set 6", "price_max": 6000.0, "is_active": false}}""")
        val rv = home.get().findViewById<RecyclerView>(R.id.recyclerViewHome)
        // A 100 px tall list is shorter than one row, so only a row or two are attached at a time
        // and holders are rebound as the list scrolls.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 100)
        // Scrolling far down loads all six catalogues and leaves the last ones on screen.
        rv.scrollBy(0, 100000); TestData.idle()
        // Looks only at attached children, that is, rows that have a holder right now.
        fun row(title: String) = rv.layoutManager!!.let { lm -> (0 until lm.childCount).map { lm.getChildAt(it)!! } }
            .first { it.findViewById<TextView>(R.id.catTitle).text == title }
        // The inactive Set 6 shows no price amount.
        assertEquals("", row("Set 6").findViewById<TextView>(R.id.catPriceAmount).text.toString())

        // the catalogues scrolled away refresh their fees: the row their holders show now keeps its own
        val adapter = rv.adapter as com.xwray.groupie.GroupAdapter<*>
        (0 until 6).map { adapter.getItem(it) as com.brivalin.ui.home.Catalogue }.filter { it.catalogData.title != "Set 6" }.forEach { it.updateDeliveryFee() }
        row("Set 6").findViewById<View>(R.id.cat_delivery_fee).performClick()
        // The fee click must carry Set 6's price_max of 6000.0, not that of an item refreshed
        // above.
        assertEquals(6000.0, shadowOf(home.get()).nextStartedActivity
            .getParcelableExtra<com.brivalin.models.CalculateShippingData>(HomeFragment.MENU_ITEM)!!.price_max, 0.0)
    }

    @Test
    fun cartBadgeCountsTheCartLiveOnHomeAndShared() {
        // A cart document with item_count 3.0 gives the badge "3".
        val home = Home.open("""{"cart/u1": {"supplier_id": "s1", "item_count": 3.0}}""")
        fun badge(toolbar: Int, item: Int) = home.get().findViewById<Toolbar>(toolbar).menu.findItem(item)
            .actionView!!.findViewById<TextView>(R.id.cart_badge).shown()
        assertEquals("3", badge(R.id.toolbar_home, R.id.home_toolbar_cart))

        Firebase.firestore.collection("cart").document("u1").update("item_count", 12.0); TestData.idle()
        // 12 items show as "9+".
        assertEquals("9+", badge(R.id.toolbar_home, R.id.home_toolbar_cart))
        home.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_shared; TestData.idle()
        // The shared tab's toolbar follows the same cart.
        assertEquals("9+", badge(R.id.toolbar_shared, R.id.toolbar_cart))

        Firebase.firestore.collection("cart").document("u1").delete(); TestData.idle()
        // Once the cart document is gone, the badge is hidden.
        assertEquals(null, badge(R.id.toolbar_home, R.id.home_toolbar_cart))

        // the phone turned: the old tabs' listeners are gone, the new tabs' follow the cart and new orders
        home.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_orders; TestData.idle()
        // After recreate, 600 ms of looper time lets the new activity's delayed posts run before
        // the writes below.
        home.recreate(); Home.later(600)
        // The cart, a new share and a pending receipt are all written after recreation; a badge of
        // "2" shows the new home tab's listener followed the cart.
        Firebase.firestore.collection("cart").document("u1").set(mapOf("supplier_id" to "s1", "item_count" to 2.0), SetOptions.merge())
        Firebase.firestore.collection("users/u1/shared").document("c9").set(mapOf("time_stamp" to com.google.firebase.Timestamp.now()), SetOptions.merge())
        Firebase.firestore.collection("receipts").document("r1").set(mapOf("reseller_id" to "u1", "status" to "pending",
            "time_stamp" to com.google.firebase.Timestamp.now()), SetOptions.merge()); TestData.idle()
        assertEquals("2", badge(R.id.toolbar_home, R.id.home_toolbar_cart))
    }

    @Test
    fun bookmarkButtonSavesAndUnsavesAndTheSavedScreenListsThem() {
        // The saved document starts with c1 bookmarked.
        val home = Home.open("""{$feed, "saved/u1": {"bookmarks": ["c1"]}}""")
        val rv = home.get().findViewById<RecyclerView>(R.id.recyclerViewHome)
        fun button(title: String) = Home.row(rv, title).findViewById<ImageView>(R.id.add_to_wish_list)
        fun tint(color: Int) = PorterDuffColorFilter(ContextCompat.getColor(home.get(), color), PorterDuff.Mode.SRC_ATOP)
        // Golden marks a saved catalogue and black_666 one that is not.
        assertEquals(tint(R.color.golden), button("Kurtas").colorFilter)
        assertEquals(tint(R.color.black_666), button("Shoes").colorFilter)

        // Each click flips the catalogue in saved/u1's bookmarks and in its button's tint.
        button("Shoes").performClick(); TestData.idle()
        assertEquals(listOf("c1", "c2"), Home.doc("saved", "u1")["bookmarks"])
        assertEquals(tint(R.color.golden), button("Shoes").colorFilter)
        button("Kurtas").performClick(); TestData.idle()
        assertEquals(listOf("c2"), Home.doc("saved", "u1")["bookmarks"])
        assertEquals(tint(R.color.black_666), button("Kurtas").colorFilter)

        home.get().findViewById<Toolbar>(R.id.toolbar_home).menu.performIdentifierAction(R.id.home_toolbar_fav, 0)
        // Opens BookmarkedActivity with the intent the home toolbar started.
        val saved = Robolectric.buildActivity(BookmarkedActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
        TestData.idle()
        // After the two clicks only c2, Shoes, is saved.
        assertEquals(listOf("Shoes"), Home.titles(saved.findViewById(R.id.recyclerViewBookmark)))
        assertFalse(saved.findViewById<View>(R.id.empty_bookmark_label).isShown)

        // the catalogues can't be read: the spinner stops and the screen says so
        System.setProperty("brivalin.firestore.denied", "catalog")
        try {
            // Every catalogue read is denied here, so the saved list can't load.
            val failed = Robolectric.buildActivity(BookmarkedActivity::class.java).setup().get(); TestData.idle()
            assertFalse(failed.findViewById<View>(R.id.bookmark_loading).isShown)
        } finally { System.clearProperty("brivalin.firestore.denied") }
        // The toast is read after the finally, from the failed screen above.
        assertEquals("Oops. Something went wrong.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedScreenWithNothingSavedSaysSo() {
        val home = Home.open("{$feed}")
        home.get().findViewById<Toolbar>(R.id.toolbar_home).menu.performIdentifierAction(R.id.home_toolbar_fav, 0)
        val saved = Robolectric.buildActivity(BookmarkedActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
        TestData.idle()
        // With nothing saved, the empty label shows and the spinner is gone.
        assertTrue(saved.findViewById<View>(R.id.empty_bookmark_label).isShown)
        assertFalse(saved.findViewById<View>(R.id.bookmark_loading).isShown)
    }

    @Test
    fun sharedTabListsSharesNewestFirstInPagesAndANewShareOnTop() {
        // Four shares whose time_stamp values are 1000 ms apart; the higher the index, the newer
        // the share.
        val shares = (1..4).joinToString(",") { """"users/u1/shared/s$it": {"time_stamp": {"_timestamp": ${1700000000000 + it * 1000}}}""" }
        val catalogs = (1..5).joinToString(",") { Home.catalog("s$it", "Shared $it") }
        // s5 is not shared and sits only in the home feed, so it can be shared from there.
        val home = Home.open("""{$shares, $catalogs, "home_feed/f1": {"pos": 1, "feed": {"a": "s5"}}}""")
        home.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_shared
        TestData.idle()
        val rv = home.get().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue)
        // The first page of the shared tab holds three shares.
        assertEquals(3, rv.adapter!!.itemCount)
        rv.scrollBy(0, 10000); TestData.idle()
        // After the next page, all four show newest first.
        assertEquals(listOf("Shared 4", "Shared 3", "Shared 2", "Shared 1"), Home.titles(rv))

        // Lets posts due within 600 ms run before the share click.
        Home.later(600)
        val homeList = home.get().findViewById<RecyclerView>(R.id.recyclerViewHome)
        Home.row(homeList, "Shared 5").findViewById<View>(R.id.share).performClick()
        TestData.idle()
        // The new share goes to the top without a reload.
        assertEquals(listOf("Shared 5", "Shared 4", "Shared 3", "Shared 2", "Shared 1"), Home.titles(rv))
    }

    @Test
    fun sharedTabWithNoSharesSaysSo() {
        // Here the ids equal the titles, so "Belts" is both id and title.
        val more = listOf("Belts", "Caps", "Hats").joinToString("") { ", " + Home.catalog(it, it) }
        val home = Home.open("""{${Home.catalog("c3", "Bags")}$more, "home_feed/f1": {"pos": 1, "feed": {"a": "c3", "b": "Belts", "c": "Caps", "d": "Hats"}}}""")
        home.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_shared
        TestData.idle()
        // No shares: the empty label shows and the spinner is hidden.
        assertTrue(home.get().findViewById<View>(R.id.empty_shared_label).isShown)
        assertFalse(home.get().findViewById<View>(R.id.shared_loading).isShown)

        // the first share shows at once, and the empty state goes
        Home.later(600)
        Home.row(home.get().findViewById(R.id.recyclerViewHome), "Bags").findViewById<View>(R.id.share).performClick()
        TestData.idle()
        assertEquals(listOf("Bags"), Home.titles(home.get().findViewById(R.id.recyclerViewSharedCatalogue)))
        // Both the empty label and the empty image are gone after the first share.
        assertEquals(listOf(false, false), listOf(R.id.empty_shared_label, R.id.empty_shared_image).map { home.get().findViewById<View>(it).isShown })

        // more shares, then the list scrolled to the end twice: each title once
        for (title in listOf("Belts", "Caps", "Hats")) {
            // 5 ms of real time pass between shares before each click.
            Thread.sleep(5); Home.row(home.get().findViewById(R.id.recyclerViewHome), title).findViewById<View>(R.id.share).performClick(); TestData.idle()
        }
        val shared = home.get().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue)
        // Reaching the end twice must not add a title a second time.
        repeat(2) { shared.scrollBy(0, 10000); TestData.idle() }
        assertEquals(listOf("Hats", "Caps", "Belts", "Bags"), Home.titles(shared))
    }

    @Test
    fun toolbarActionsOpenTheirScreens() {
        // An empty store: only navigation is checked.
        val activity = Home.open("{}").get()
        val homeBar = activity.findViewById<Toolbar>(R.id.toolbar_home)
        activity.findViewById<View>(R.id.userDP).performClick()
        homeBar.menu.findItem(R.id.home_toolbar_cart).actionView!!.performClick()
        homeBar.menu.performIdentifierAction(R.id.home_toolbar_fav, 0)
        homeBar.menu.performIdentifierAction(R.id.home_toolbar_help, 0)
        activity.findViewById<View>(R.id.search_bar).performClick()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_shared
        TestData.idle()
        val sharedBar = activity.findViewById<Toolbar>(R.id.toolbar_shared)
        sharedBar.menu.findItem(R.id.toolbar_cart).actionView!!.performClick()
        sharedBar.menu.performIdentifierAction(R.id.toolbar_fav, 0)
        sharedBar.menu.performIdentifierAction(R.id.toolbar_search, 0)
        // nextStartedActivity hands out the most recent start first and null once none are left,
        // which ends the sequence; reversing it gives click order.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component!!.shortClassName }.toList().reversed()
        assertEquals(listOf(".account.SettingsActivity", ".orders.CartActivity", ".BookmarkedActivity", ".account.HelpActivity",
            ".SearchActivity", ".orders.CartActivity", ".BookmarkedActivity", ".SearchActivity"), opened)
    }

    @Test
    fun ordersAndAccountTabsAreMarkedUntilShown() {
        // The user document flags both the orders tab and the account tab as new.
        val activity = Home.open("""{"users/u1": {"first_name": "Sam", "new_order": true, "new_account": true}}""").get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        fun marked() = listOf(nav.getBadge(R.id.nav_orders)!!.isVisible, nav.getBadge(R.id.nav_account)!!.isVisible)
        assertEquals(listOf(true, true), marked())
        // Showing the orders tab clears only its own marker.
        nav.selectedItemId = R.id.nav_orders; Home.later(100)
        assertEquals(listOf(false, true), marked())
        nav.selectedItemId = R.id.nav_account; Home.later(100)
        assertEquals(listOf(false, false), marked())
        // Showing each tab also removes its flag from the user document.
        assertEquals(listOf(null, null), listOf("new_order", "new_account").map { Home.doc("users", "u1")[it] })
    }
}
