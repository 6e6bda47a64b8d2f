/*
 * Drives the orders flow end to end under Robolectric. Each test writes a local Firestore store, a
 * search index and a courier consignment file, opens HomeActivity on the Orders tab, and follows
 * taps into the details, cancel, rating and tracking screens. A screen started by a tap is built
 * by hand from the intent the previous screen queued. Results go back through receiveResult, so
 * each step needs the one before it to have run. Helpers run pending tasks, advance the main
 * looper clock and lay windows out at display size, because view holders exist only for laid-out
 * rows.
 */
package com.brivalin.orders

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.HomeActivity
import com.brivalin.R
import com.brivalin.TestData
import com.brivalin.TestData.idle
import com.brivalin.ViewImageActivity
import com.brivalin.ui.home.HomeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.xwray.groupie.GroupAdapter
import courier.Courier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration
import java.util.Base64

/** The Orders tab and what it leads to: details, cancel, rate, track (jobs 27-31), from HomeActivity on. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    /**
     * Base time in epoch milliseconds. Each receipt's time_stamp is this plus a whole number of
     * days, so a receipt with more days sorts as newer.
     */
    private val t0 = 1_700_000_000_000L
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000).
     */
    private val day = 86_400_000L
    /**
     * File URI of the proof image written in data(). It must be set before any receipt is built,
     * because item() puts it in every item's thumb.
     */
    private lateinit var png: String

    /**
     * Wraps a millisecond time in the map shape the store data uses for times, keyed "_timestamp".
     */
    private fun stamp(ms: Long) = mapOf("_timestamp" to ms)
    /**
     * One line item. Price 1500.0 at quantity 2.0 gives the sub_total of 3000.0 that receipt()
     * writes.
     */
    private fun item(pid: String, title: String) = mapOf("product_id" to pid, "title" to title, "thumb" to png,
        "price" to 1500.0, "quantity" to 2.0, "size" to "M", "sku" to "SKU-$pid", "weight" to "0.5")

    /** A receipt as SummaryActivity writes it, with what the supplier's side adds later, and its two history copies. */
    private fun receipt(id: String, status: String, days: Int, vararg more: Pair<String, Any>): List<Pair<String, Any>> {
        // The default fields come first, then `+ more` adds the caller's pairs, which replace any
        // key already present, as R3 does for items and reseller_payout. Example: days 3 gives a
        // time_stamp of t0 + 259_200_000. Totals add up as 3000 + 150 + 400 = 3550.
        val fields = mapOf("reseller_payout" to false, "reseller_id" to "u1", "reseller_name" to "Sam Lee",
            "supplier_id" to "s1", "supplier_name" to "Lawn House", "time_stamp" to stamp(t0 + days * day),
            "dispatch" to "2-3", "item_count" to 2.0, "status" to status, "items" to mapOf("i$id" to item("p1", "Lawn Kurta")),
            "address" to mapOf("address_id" to "a1", "name" to "Ayesha Khan", "phone" to "+923331234567",
                "primary" to "12 Mall Road", "secondary" to "Gulberg", "city" to "Lahore", "city_code" to "LHE",
                "province" to "Punjab", "t" to stamp(t0), "time_stamp_epoch" to 0.0),
            "sub_total" to 3000.0, "discount" to 0.0, "delivery_fee" to 150.0, "margin" to 400.0, "total" to 3550.0) + more
        // One map serves both history copies; the tests read only their status.
        val copy = mapOf("time_stamp" to 32533470000000L, "status" to status)
        // Each path is a collection and document pair; doc() splits such paths at the last slash.
        return listOf("receipts/$id" to fields, "reseller_history/u1/receipts/$id" to copy,
            "supplier_history/s1/receipts/$id" to copy)
    }

    /**
     * Runs before each test, so every test starts from the same five receipts for u1 and one for
     * u2.
     */
    @Before
    fun data() {
        // The folder TestData returns is where the store, search index and courier files are
        // written.
        val dir = TestData.folder(TestData.signedIn())
        // The decoded bytes go to disk so the proof and thumbnails load from a real file URI.
        png = File(dir, "proof.png").apply {
            writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))
        }.toURI().toString()
        // R3 is the only delivered receipt, the only one with two items and the only one with a
        // paid payout. The share, payout, proof and rating tests all use it.
        val delivered = receipt("R3", "delivered", 3, "reseller_payout" to true, "proof" to png, "tracking_id" to "5010000003",
            "time_delivered" to stamp(t0 + 4 * day),
            "items" to mapOf("iR3a" to item("p1", "Lawn Kurta"), "iR3b" to item("p2", "Silk Dupatta")))
        // Days set the newest-first order: R1 (5), R2 (4), R3 (3), R4 (2), R5 (1). R1 has no
        // tracking_id. X1 is the newest but belongs to u2, so it must not show in u1's tab.
        val docs = receipt("R1", "pending", 5) + receipt("R2", "pending", 4, "tracking_id" to "5010000002") + delivered +
            receipt("R4", "booked", 2, "tracking_id" to "5010000004") + receipt("R5", "pending", 1, "tracking_id" to "5010000005") +
            listOf("receipts/X1" to mapOf("reseller_id" to "u2", "status" to "pending", "time_stamp" to stamp(t0 + 9 * day)),
                "users/u1" to mapOf("first_name" to "Sam", "new_order" to 1L),
                "product/p1" to mapOf("product_id" to "p1", "product_code" to "LK"),
                "product/p2" to mapOf("product_id" to "p2", "product_code" to "SD", "ratings" to mapOf("5" to 3.0, "2" to 1.0)),
                "catalog/c1" to mapOf("products" to mapOf("a" to "p1", "b" to "p2")))
        // The store is one JSON object from document path to fields; toMap keeps the last value
        // for a repeated path.
        File(dir, "firestore.json").writeText(Gson().toJson(docs.toMap()))
        // The index keeps times as epoch numbers
        val fields = delivered[0].second as Map<*, *>
        // Drops the two time maps, stores the receipt time as a Double epoch (t0 + 3 days),
        // removes the address's nested time map and adds objectID as the receipt id.
        val record = fields - listOf("time_stamp", "time_delivered") + mapOf("objectID" to "R3",
            "time_stamp_epoch" to t0 + 3.0 * day, "address" to (fields["address"] as Map<*, *>) - "t")
        File(dir, "search").mkdir()
        // Only R3 is indexed, so a search that matches returns R3 alone.
        File(dir, "search/orders.json").writeText(Gson().toJson(listOf(record)))
        File(dir, "courier").mkdir()
        // Consignments are keyed by tracking id. R2's booked consignment can be cancelled, R5's
        // in-transit one is refused, and R4's carries the tracking text the track test reads.
        File(dir, "courier/consignments.json").writeText("""{"5010000002": {"receipt_id": "R2", "status": "booked"},
            "5010000004": {"receipt_id": "R4", "status": "in transit", "tracking": "Arrived at Lahore hub"},
            "5010000005": {"receipt_id": "R5", "status": "in transit"}}""")
        // Matches the package that whatsappShare() registers, so share intents aimed at it
        // resolve.
        HomeFragment.WHATSAPP_PACKAGE = "com.whatsapp"
    }

    /**
     * Advances the main looper clock by ms and runs the tasks due by then, which reaches delayed
     * work that idle() alone does not.
     */
    private fun later(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** Lays the screen out at the display's size. */
    private fun lay(a: Activity) = a.window.decorView.run {
        // Uses the display's pixel size. With EXACTLY specs the whole window is measured and laid
        // out, so RecyclerViews bind the rows that fit.
        val (w, h) = resources.displayMetrics.run { widthPixels to heightPixels }
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
    }
    /**
     * Reads one document after pending tasks run; result!! throws if the task has no result.
     */
    private fun doc(path: String) = Firebase.firestore.collection(path.substringBeforeLast('/'))
        .document(path.substringAfterLast('/')).get().also { idle() }.result!!
    /**
     * Returns the receipt ids in adapter order. Every item must be a ReceiptRow, or the cast
     * throws.
     */
    private fun ids(rv: RecyclerView) = (rv.adapter as GroupAdapter<*>).run { (0 until itemCount).map { (getItem(it) as ReceiptRow).receiptData.receipt_id } }
    /**
     * The latest dialog shown, from any activity.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Text of the first item on the primary clip; throws if nothing was copied.
     */
    private fun clip() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    /**
     * Registers an activity in the com.whatsapp package that accepts ACTION_SEND with text/plain,
     * so a share aimed at that package has a target.
     */
    private fun whatsappShare() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val send = ComponentName("com.whatsapp", "com.whatsapp.Send")
        pm.addActivityIfNotPresent(send)
        pm.addIntentFilterForActivity(send, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
    }
    /**
     * Pops the next intent started through the application, which is where the share intents are
     * checked.
     */
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** HomeActivity with the Orders tab tapped, and the tab's live list. */
    private fun ordersTab(): Pair<HomeActivity, RecyclerView> {
        // setup() runs create, start, resume and visible before the tab is tapped.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        home.findViewById<View>(R.id.nav_orders).performClick()
        // Tasks run and the clock advances before layout, so the first page is loaded and bound.
        idle(); later(); lay(home)
        return home to home.findViewById(R.id.recyclerViewOrders)
    }

    /** Taps the receipt's row in the Orders tab (scrolling for pages until it comes) and opens the details it starts. */
    private fun details(id: String): OrderDetailsActivity {
        val (home, rv) = ordersTab()
        // Each far scroll loads at most one more page. The first page holds three receipts, so R4
        // and R5 arrive after one scroll.
        repeat(2) { if (id !in ids(rv)) { rv.scrollBy(0, 100_000); idle(); later(); lay(home) } }
        val pos = ids(rv).indexOf(id)
        // Only a laid-out position has a view holder, so the row is scrolled into view first.
        rv.scrollToPosition(pos); lay(home)
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        // The started intent is consumed here and the controller is kept, so
        // recreatedDetailsGetResultOf can tear it down and rebuild from the same intent.
        detailsScreen = Robolectric.buildActivity(OrderDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val a = detailsScreen.get()
        idle(); lay(a)
        return a
    }
    /**
     * Set by details(); recreatedDetailsGetResultOf needs details() to have run first.
     */
    private lateinit var detailsScreen: ActivityController<OrderDetailsActivity>

    /** The details screen re-created (the phone turned) gets [from]'s result before it resumes, as Android delivers it. */
    private fun recreatedDetailsGetResultOf(from: Activity): OrderDetailsActivity {
        // Filled by saveInstanceState, then passed to both create and postCreate of the new
        // instance.
        val state = Bundle()
        detailsScreen.pause().saveInstanceState(state).stop().destroy()
        // Uses the same intent as the first instance, so the new screen shows the same receipt.
        val again = Robolectric.buildActivity(OrderDetailsActivity::class.java, detailsScreen.intent).create(state).start().postCreate(state)
        // The result is delivered after postCreate and before resume, the order Android uses. The
        // rebuilt screen must therefore handle it without any state set up in onResume.
        shadowOf(again.get()).receiveResult(Intent(again.get(), from.javaClass), shadowOf(from).resultCode, shadowOf(from).resultIntent)
        val d = again.resume().visible().get()
        idle(); later(); lay(d)
        return d
    }

    /**
     * Finds the first row in [list] that holds [view] and passes [where]. Each position is
     * scrolled in and laid out first, positions with no holder are skipped, and no match throws.
     */
    private fun <T : View> row(a: Activity, list: Int, view: Int, where: (View) -> Boolean = { true }): T {
        val rv = a.findViewById<RecyclerView>(list)
        for (i in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(i); lay(a)
            val v = rv.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            if (v.findViewById<View>(view) != null && where(v)) return v.findViewById(view)
        }
        error("no row with that view")
    }

    /** From the details' cancel button: CancelActivity with a reason picked and a comment typed, cancel confirmed. */
    private fun cancel(d: OrderDetailsActivity): CancelActivity {
        // The cancel button lives in a row of the details list.
        row<Button>(d, R.id.recyclerViewOrderDetail, R.id.cancel_order).performClick()
        // CancelActivity is built from the intent the details screen started for a result, so its
        // result can be handed back later.
        val c = Robolectric.buildActivity(CancelActivity::class.java, shadowOf(d).nextStartedActivityForResult.intent).setup().get()
        lay(c)
        // Position 2 is the reason the tests expect to be stored as "Customer cancelled the
        // order".
        row<Spinner>(c, R.id.recyclerViewCancelOrder, R.id.cancel_reason_dropdown).setSelection(2)
        lay(c); idle()
        row<EditText>(c, R.id.recyclerViewCancelOrder, R.id.cancel_comment).setText("Wrong size")
        // Lets delayed work run after the comment is typed and before the cancel is tapped.
        later()
        c.findViewById<TextView>(R.id.cancel_order).performClick()
        // Confirms the dialog that the cancel tap shows; the writes are checked only after this.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return c
    }

    /** A touch on the star bar at the middle of star [n]. */
    private fun tapStars(bar: RatingBar, n: Int) {
        // Aims at the middle of star n across the padded width. Example: width 500 px, no padding
        // and five stars; n = 2 gives x = 500 × 1.5 / 5 = 150.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (n - 0.5f) / bar.numStars
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and then an up at mid-height count as one tap on that star.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
    }

    /** From the details: the item's stars tapped, RatingActivity rated [stars] (with a poor rating's reason), submitted. */
    private fun rate(d: OrderDetailsActivity, title: String, stars: Int): RatingActivity {
        // Picks the star bar in the row whose title matches, because R3 has one row per item.
        val bar = row<RatingBar>(d, R.id.recyclerViewOrderDetail, R.id.ratingBar) {
            it.findViewById<TextView>(R.id.checkoutItemTitle).text == title
        }
        assertEquals(View.VISIBLE, bar.visibility)
        // The tap on the details' stars is what starts RatingActivity for a result.
        tapStars(bar, stars)
        val r = Robolectric.buildActivity(RatingActivity::class.java, shadowOf(d).nextStartedActivityForResult.intent).setup().get()
        lay(r)
        // The rating screen's own bar is tapped with the same count.
        tapStars(r.findViewById(R.id.ratingBar), stars)
        // For two stars or fewer, the poor-rating fields are filled; position 3 is stored as
        // "Material quality is not good".
        if (stars <= 2) {
            r.findViewById<Spinner>(R.id.poor_rating_reason_dropdown).setSelection(3)
            lay(r); idle()
            r.findViewById<EditText>(R.id.poor_rating_comment).setText("Thin cloth")
        }
        // idle() lets the submitted writes finish before the caller reads them.
        r.findViewById<Button>(R.id.submit_rating).performClick()
        idle()
        return r
    }

    @Test
    fun ordersTabListsPagesFiltersAndSearchesTheResellersReceipts() {
        // The first page holds R1 to R3, newest first; X1 is left out because it belongs to u2.
        val (home, rv) = ordersTab()
        val nav = home.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(listOf("R1", "R2", "R3"), ids(rv))
        // Opening the tab clears the user's new_order count and hides the tab's badge.
        assertNull(doc("users/u1")["new_order"])
        assertFalse(nav.getBadge(R.id.nav_orders)!!.isVisible)

        // A far scroll loads the next page, R4 and R5.
        rv.scrollBy(0, 100_000); idle(); later()
        assertEquals(listOf("R1", "R2", "R3", "R4", "R5"), ids(rv))
        // live: a status change redraws its row, a new order comes in on top, and paging goes on after R5
        val receipts = Firebase.firestore.collection("receipts")
        // The status change must redraw R1's row in place without moving it.
        receipts.document("R1").update("status", "cancelled"); idle()
        // The server time stamp makes R6 the newest receipt, so it lands on top of the loaded
        // rows.
        receipts.document("R6").set(mapOf("reseller_id" to "u1", "status" to "pending", "total" to 990.0,
            "time_stamp" to FieldValue.serverTimestamp()), SetOptions.merge()); idle(); later()
        lay(home); rv.scrollBy(0, 100_000); idle(); later()
        assertEquals(listOf("R6", "R1", "R2", "R3", "R4", "R5"), ids(rv))
        // Position 1 is R1, since R6 was inserted above it.
        assertEquals("cancelled", ((rv.adapter as GroupAdapter<*>).getItem(1) as ReceiptRow).receiptData.status)

        val results = home.findViewById<RecyclerView>(R.id.recyclerViewOrdersSearchResults)
        // The delivered filter shows only R3.
        home.findViewById<TextView>(R.id.show_delivered).performClick(); idle()
        assertEquals(listOf("R3"), ids(results))
        // The ordered filter leaves out both the delivered R3 and the cancelled R1.
        home.findViewById<TextView>(R.id.show_ordered).performClick(); idle()
        assertEquals(listOf("R6", "R2", "R4", "R5"), ids(results))
        // a filter tapped before the last one's receipts came: its own alone are shown
        home.findViewById<TextView>(R.id.show_delivered).performClick()
        home.findViewById<TextView>(R.id.show_ordered).performClick(); idle()
        assertEquals(listOf("R6", "R2", "R4", "R5"), ids(results))

        // a search the index can't answer ends with a message
        val index = File(System.getProperty("brivalin.data.dir"), "search/orders.json")
        // Keeps the index's records to restore after the failed search.
        val records = index.readText()
        // An empty object in place of the record list leaves the search without an answer.
        index.writeText("{}")
        home.findViewById<SearchView>(R.id.orders_search_bar).setQuery("Ayesha", true); idle()
        // The loading view is hidden again, and the empty label carries the error text.
        assertEquals(View.GONE, home.findViewById<View>(R.id.orders_loading).visibility)
        assertEquals("Couldn't search your orders at the moment", home.findViewById<TextView>(R.id.empty_orders_label).text.toString())
        // With the records restored, the same search finds R3 by the name on its address.
        index.writeText(records)
        home.findViewById<SearchView>(R.id.orders_search_bar).setQuery("Ayesha", true); idle()
        assertEquals(listOf("R3"), ids(results))
        lay(home)
        // A tap on a search result opens the details for that receipt, as a tap in the main list
        // does.
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name, intent.component!!.className)
        val d = Robolectric.buildActivity(OrderDetailsActivity::class.java, intent).setup().get()
        idle(); lay(d)
        // The two spaces after the colon are part of the shown text.
        assertEquals("Order ID:  R3", row<TextView>(d, R.id.recyclerViewOrderDetail, R.id.orderID).text)
    }

    @Test
    fun aNewResellerSeesTheEmptyOrdersTab() {
        // Signs in as u9, who owns none of the receipts.
        TestData.folder(TestData.signedIn("u9", "+923009998887", "Nida Ali"))
        val (home, rv) = ordersTab()
        // With no receipts, the list is empty, the empty image and label show, and the loading
        // view is hidden.
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty_orders_image).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.empty_orders_label).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.orders_loading).visibility)
    }

    @Test
    fun orderDetailsShareToWhatsAppPayoutCopyIdAndProof() {
        // Must run before the share, so the intent has a component to resolve to.
        whatsappShare()
        val d = details("R3")
        shadowOf(d).clickMenuItem(R.id.order_toolbar_share)
        // Confirms the dialog the share menu item shows; the share starts only after this.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val share = started()
        assertEquals("com.whatsapp", share.`package`)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        // The total of 3550 is grouped as "3,550" and quantity 2.0 shows as "2". The margin of 400
        // must stay out of the shared text.
        assertTrue(text, text.contains("Order ID: R3") && text.contains("Rs 3,550") && text.contains("2 x  Silk Dupatta in \"M\""))
        assertFalse(text.contains("400"))

        shadowOf(d).clickMenuItem(R.id.order_toolbar_payout)
        // reseller_payout is true for R3, so the message names the 400 margin as credited.
        assertEquals("ID: R3\n\nRs400 were credited to your preferred payout method", shadowOf(dialog()).message)

        row<TextView>(d, R.id.recyclerViewOrderDetail, R.id.copy_order_id).performClick()
        assertEquals("R3", clip())

        // The proof image opens ViewImageActivity with the proof URI in the MENU_ITEM extra.
        row<View>(d, R.id.recyclerViewOrderDetail, R.id.proof_img).performClick()
        val image = shadowOf(d).nextStartedActivity
        assertEquals(ViewImageActivity::class.java.name, image.component!!.className)
        assertEquals(png, image.getStringExtra(HomeFragment.MENU_ITEM))
    }

    @Test
    fun cancelWithoutTrackingIdWritesTheThreeCopiesAndTheDetailsShowIt() {
        // R1 has no tracking_id, so the cancel involves no courier call.
        val d = details("R1")
        val c = cancel(d)
        val receipt = doc("receipts/R1")
        // All four fields land on the main receipt; cancel_by is the signed-in user.
        assertEquals(listOf("cancelled", "Customer cancelled the order", "Wrong size", "u1"),
            listOf(receipt["status"], receipt["cancel_reason"], receipt["cancel_comment"], receipt["cancel_by"]))
        assertEquals("cancelled", doc("reseller_history/u1/receipts/R1")["status"])
        assertEquals("cancelled", doc("supplier_history/s1/receipts/R1")["status"])

        // The cancel screen finishes itself after the writes.
        assertTrue(c.isFinishing)
        // Handing the result back makes the details show the cancelled status and hide the cancel
        // button.
        shadowOf(d).receiveResult(Intent(d, CancelActivity::class.java), shadowOf(c).resultCode, shadowOf(c).resultIntent)
        idle(); lay(d)
        assertEquals(View.VISIBLE, row<View>(d, R.id.recyclerViewOrderDetail, R.id.cancelled_order_status).visibility)
        assertEquals(View.GONE, row<View>(d, R.id.recyclerViewOrderDetail, R.id.cancel_order).visibility)
    }

    @Test
    fun cancelWithTrackingIdAsksTheCourierWhichRefusesAShippedConsignment() {
        // R2's consignment is booked, so the courier accepts the cancel and the store follows.
        val booked = cancel(details("R2"))
        // Courier.track reads the consignment's status as the courier now holds it.
        assertEquals("cancelled", Courier.track("5010000002", "status")["response"])
        assertEquals("cancelled", doc("receipts/R2")["status"])
        assertEquals("Customer cancelled the order", doc("receipts/R2")["cancel_reason"])
        assertEquals("cancelled", doc("supplier_history/s1/receipts/R2")["status"])
        assertEquals(Activity.RESULT_OK, shadowOf(booked).resultCode)
        // The result reaches a details screen rebuilt from saved state, which must still show the
        // cancel.
        val d = recreatedDetailsGetResultOf(booked)
        assertEquals(View.VISIBLE, row<View>(d, R.id.recyclerViewOrderDetail, R.id.cancelled_order_status).visibility)

        // R5's consignment is in transit, so the courier refuses the cancel and a dialog says so.
        val shipped = cancel(details("R5"))
        assertEquals("Can't Cancel Order", shadowOf(dialog()).title)
        // A refused cancel leaves both the receipt's status and the courier's status unchanged.
        assertEquals("pending", doc("receipts/R5")["status"])
        assertEquals("in transit", Courier.track("5010000005", "status")["response"])
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Dismissing the dialog finishes the cancel screen with RESULT_CANCELED.
        assertTrue(shipped.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shipped).resultCode)
    }

    @Test
    fun ratingAProductsFirstStarsCountsThemAndTheDetailsShowThem() {
        // Lawn Kurta is product p1, which has no ratings yet, so this rating is its first.
        val d = details("R3")
        val r = rate(d, "Lawn Kurta", 5)
        // The item is read by its dotted field path inside the items map.
        val item = doc("receipts/R3")["items.iR3a"] as Map<*, *>
        assertEquals(5.0, item["rating"])
        assertTrue(item["rating_time"] != null)
        // All five star keys are written, even where the count is zero.
        assertEquals(mapOf("5" to 1.0, "4" to 0.0, "3" to 0.0, "2" to 0.0, "1" to 0.0), doc("product/p1")["ratings"])
        // Lets the catalog update that follows the product write finish.
        idle()
        val catalog = doc("catalog/c1")
        // Catalog c1 holds p1 and p2. p2 already has 5:3 and 2:1, and p1 now has 5:1, so rating =
        // (5 × 4 + 2) / 5 = 4.4 over a count of 5.
        assertEquals(listOf((5.0 * 4 + 2) / 5, 5.0), listOf(catalog["rating"], catalog["rating_count"]))

        assertTrue(r.isFinishing)
        shadowOf(d).receiveResult(Intent(d, RatingActivity::class.java), shadowOf(r).resultCode, shadowOf(r).resultIntent)
        idle(); later(); lay(d)
        // The item's row now shows the saved rating in a separate star view.
        val shown = row<RatingBar>(d, R.id.recyclerViewOrderDetail, R.id.rating) {
            it.findViewById<TextView>(R.id.checkoutItemTitle).text == "Lawn Kurta"
        }
        assertEquals(View.VISIBLE, shown.visibility)
        assertEquals(5f, shown.rating)
    }

    @Test
    fun aPoorRatingKeepsItsReasonAndCommentAndAddsToTheProductsCounts() {
        // Silk Dupatta is product p2, which already has three fives and one two.
        val r = rate(details("R3"), "Silk Dupatta", 2)
        val item = doc("receipts/R3")["items.iR3b"] as Map<*, *>
        // The comment is stored as rating_comment, next to the rating and the reason text.
        assertEquals(listOf(2.0, "Material quality is not good", "Thin cloth"),
            listOf(item["rating"], item["reason"], item["rating_comment"]))
        // Only the two-star count changes, from 1 to 2.
        assertEquals(mapOf("5" to 3.0, "4" to 0.0, "3" to 0.0, "2" to 2.0, "1" to 0.0), doc("product/p2")["ratings"])
        // A details screen rebuilt from saved state still shows the two stars.
        val d = recreatedDetailsGetResultOf(r)
        assertEquals(2f, row<RatingBar>(d, R.id.recyclerViewOrderDetail, R.id.rating) {
            it.findViewById<TextView>(R.id.checkoutItemTitle).text == "Silk Dupatta"
        }.rating)
    }

    @Test
    fun trackShowsTheCourierStatusAndTrackingTextAndSharesTheLink() {
        whatsappShare()
        val d = details("R4")
        // R4 has a tracking id and is booked in the store.
        row<Button>(d, R.id.recyclerViewOrderDetail, R.id.track_order).performClick()
        // Built from the intent the track button started.
        val t = Robolectric.buildActivity(TrackActivity::class.java, shadowOf(d).nextStartedActivity).setup().get()
        idle()
        // The status and tracking text come from the courier's consignment for 5010000004.
        assertEquals("in transit", t.findViewById<TextView>(R.id.status).text.toString())
        assertEquals("Arrived at Lahore hub", t.findViewById<TextView>(R.id.tracking_message).text.toString())
        // The courier's status is written back to all three copies, replacing booked.
        for (copy in listOf("receipts/R4", "reseller_history/u1/receipts/R4", "supplier_history/s1/receipts/R4"))
            assertEquals(copy, "in transit", doc(copy)["status"])

        t.findViewById<View>(R.id.copy_track_id).performClick()
        assertEquals("5010000004", clip())
        // The shared text ends with the receipt id and the courier's tracking link for that
        // tracking id.
        t.findViewById<View>(R.id.share_tracking).performClick()
        val share = started()
        assertEquals("com.whatsapp", share.`package`)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("R4:\nhttps://www.blue-ex.com/tracking?trackno=5010000004"))
    }
}
