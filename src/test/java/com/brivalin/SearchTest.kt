/*
 * Drives the search screens under Robolectric, with catalogue, suggestion and city records written
 * to a fresh data folder for each test. The history() helper stamps each name one millisecond
 * after the one before, so the later a name is listed the newer it is. search() and picker() open
 * the screens as a user would, from the home search bar and from the address form's city field.
 * typed() enters a query and runs the main looper until the expected first row appears, because
 * results land from other threads. Failures are provoked by overwriting a record file while the
 * screen is open.
 */
package com.brivalin

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.orders.AddCustomerAddressActivity
import com.brivalin.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Each name becomes a "users/u1/<collection>/<name>" entry with a timestamp that grows with
     * its index, so for "silk", "kurta" the kurta entry is newer by one millisecond.
     */
    private fun history(collection: String, vararg names: String) =
        names.mapIndexed { i, q -> """"users/u1/$collection/$q": {"time_stamp": {"_timestamp": ${1700000000000 + i}}}""" }.joinToString(",")

    private val suggestions = "search/catalog_query_suggestions.json" to
        """[{"objectID": "1", "query": "lawn suits"}, {"objectID": "2", "query": "lawn dupatta"}, {"objectID": "3", "query": "silk kurta"}]"""
    private val catalogs = "search/catalogs.json" to """[{"objectID": "c1", "title": "Lawn Suits", "desc": "Three piece",
        "price_min": 1500, "supplier_id": "s1", "products": {"a": "p1"}, "is_active": true}]"""

    @Before
    fun setUp() {
        // DELIVERY_FEE is a static on HomeFragment, so it is set again before each test rather
        // than left at whatever an earlier test stored.
        HomeFragment.DELIVERY_FEE = -1.0
    }

    private fun search(): SearchActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestData.idle()
        // The idle call above lets HomeActivity's first reads land before the search bar is
        // clicked.
        home.findViewById<View>(R.id.search_bar).performClick()
        return Screens.next(home, SearchActivity::class.java)
    }

    private fun typed(page: SearchActivity, query: String, first: String): RecyclerView {
        // false leaves the query unsubmitted, so only the suggestion list updates.
        page.findViewById<SearchView>(R.id.searchView).setQuery(query, false)
        // Only the first cell of the first row is checked, because the previous query's rows stay
        // on screen until the new answer arrives.
        TestData.idleUntil { Screens.texts(page.findViewById<RecyclerView>(R.id.searchResults)).firstOrNull()?.firstOrNull() == first }
        return page.findViewById(R.id.searchResults)
    }

    @Test
    fun homeSearchSuggestsThenShowsCatalogueResults() {
        TestData.folder(TestData.signedIn(), suggestions, catalogs, "firestore.json" to """{${history("search_history", "silk", "kurta")},
            "popular/search": {"trends": ["shoes"]}, "cart/u1": {"supplier_id": "s1", "item_count": 3.0}}""")
        val page = search()
        // History entries come newest first, so kurta precedes silk, and the trends from
        // popular/search follow under their own heading.
        assertEquals(listOf("Search History", "kurta", "silk", "Most Popular", "shoes"),
            Screens.texts(page.findViewById<RecyclerView>(R.id.searchResults)).map { it[0] })

        val list = typed(page, "lawn", "lawn suits")
        // the first rows of the empty query's suggestions read alike: wait for the typed query's
        TestData.idleUntil { Screens.texts(list).map { it[0] } == listOf("lawn suits", "lawn dupatta") }
        Screens.row(list, "lawn suits").performClick()
        val results = Screens.next(page, SearchResultsActivity::class.java)
        assertEquals("lawn suits", results.findViewById<TextView>(R.id.searchTitleToolbar).text)
        assertNotNull(Screens.doc("users/u1/search_history/lawn suits")["time_stamp"])
        val cards = results.findViewById<RecyclerView>(R.id.recyclerViewSearchResults)
        assertEquals("Lawn Suits", Screens.rows(cards)[0].findViewById<TextView>(R.id.catTitle).text)
        // The cart document's item_count of 3.0 is expected on the toolbar badge as "3", without
        // the decimal.
        assertEquals("3", results.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_search_results).menu
            .findItem(R.id.toolbar_cart).actionView!!.findViewById<TextView>(R.id.cart_badge).text)
        Screens.rows(cards)[0].findViewById<View>(R.id.viewCatalogue).performClick()
        assertEquals("c1", Screens.next(results, CatalogueActivity::class.java).catalogData.catalog_id)

        // a submitted query opens its results too; a search that fails stops the spinner and says so
        java.io.File(System.getProperty("brivalin.data.dir"), "search/catalogs.json").writeText("offline")
        // Overwriting catalogs.json with text that is not a JSON array makes the next catalogue
        // search fail, and passing true submits the query, which opens the results screen
        // directly.
        page.findViewById<SearchView>(R.id.searchView).setQuery("silk", true)
        val failed = Screens.next(page, SearchResultsActivity::class.java)
        assertEquals("silk", failed.findViewById<TextView>(R.id.searchTitleToolbar).text)
        // isShown is false once the spinner or any of its parents is hidden.
        assertFalse(failed.findViewById<View>(R.id.search_results_loading).isShown)
        assertEquals("Oops. Something went wrong.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historyKeepsFiveAndDeletesEmptyQueriesOpenNothing() {
        // Six history entries, with a1 the oldest and a6 the newest.
        TestData.folder(TestData.signedIn(), suggestions, "firestore.json" to "{${history("search_history", "a1", "a2", "a3", "a4", "a5", "a6")}}")
        val page = search()
        var list = page.findViewById<RecyclerView>(R.id.searchResults)
        // Only five entries are kept, and a1, the oldest, is the one left out.
        assertEquals(listOf("Search History", "a6", "a5", "a4", "a3", "a2"), Screens.texts(list).map { it[0] })
        // The row's delete button removes both the stored document and the row.
        Screens.row(list, "a5").findViewById<View>(R.id.delete_suggestion).performClick()
        TestData.idle()
        assertFalse(Screens.doc("users/u1/search_history/a5").exists())
        assertEquals(listOf("Search History", "a6", "a4", "a3", "a2"), Screens.texts(page.findViewById<RecyclerView>(R.id.searchResults)).map { it[0] })
        // a second delete, below the first, removes its own row
        Screens.row(list, "a3").findViewById<View>(R.id.delete_suggestion).performClick()
        TestData.idle()
        assertFalse(Screens.doc("users/u1/search_history/a3").exists())
        assertEquals(listOf("Search History", "a6", "a4", "a2"), Screens.texts(page.findViewById<RecyclerView>(R.id.searchResults)).map { it[0] })

        // nothing matches: the typed words can still be searched
        list = typed(page, "zzz", "Search for \"zzz\"")
        // The only row offers to search the typed words, and tapping it should start a screen with
        // the query as its MENU_ITEM extra.
        Screens.rows(list)[0].performClick()
        assertEquals("zzz", shadowOf(page).nextStartedActivity.getStringExtra(HomeFragment.MENU_ITEM))
        // cleared again: the history comes back
        assertEquals(listOf("Search History", "a6", "a4", "a2"), Screens.texts(typed(page, "", "Search History")).map { it[0] })
        // an empty submit opens nothing
        page.findViewById<SearchView>(R.id.searchView).setQuery("", true)
        // nextStartedActivity returns null when nothing has been started since the last read, so
        // an empty submit must launch nothing.
        assertNull(shadowOf(page).nextStartedActivity)
    }

    private fun picker(): Pair<AddCustomerAddressActivity, CitySelectorActivity> {
        val form = Robolectric.buildActivity(AddCustomerAddressActivity::class.java).setup().get()
        form.findViewById<View>(R.id.customer_city).performClick()
        return form to Screens.next(form, CitySelectorActivity::class.java)
    }

    @Test
    fun addressFormPicksACityFromHistoryOrTheList() {
        // Multan is listed first and Lahore second, so Lahore is the more recent pick.
        TestData.folder(TestData.signedIn(), "firestore.json" to "{${history("city_search_history", "Multan", "Lahore")}}")
        val (form, picker) = picker()
        val list = picker.findViewById<RecyclerView>(R.id.citySearchResults)
        // A heading with a leading space comes first, then the recent picks newest first, then the
        // full city list from its first entry.
        assertEquals(listOf(" Recently Selected", "Lahore", "Multan", "68 Mori"), Screens.texts(list).take(4).map { it[0] })
        // The rows are checked with no idling in between, so filtering on three letters is
        // expected to happen at once, keeping the list's own order.
        picker.findViewById<SearchView>(R.id.searchView).setQuery("kar", false)
        assertEquals(listOf("Karachi", "Karak", "Karam Pur", "Karchak", "Karoondi", "Karoor Lalison", "Karor Pakka"),
            Screens.texts(picker.findViewById<RecyclerView>(R.id.citySearchResults)).map { it[0] })
        Screens.row(picker.findViewById(R.id.citySearchResults), "Karachi").performClick()
        TestData.idle()
        // Picking a city also records it, with a timestamp, in city_search_history.
        assertNotNull(Screens.doc("users/u1/city_search_history/Karachi")["time_stamp"])
        // The picker's result is handed back to the form, which should then show the chosen city.
        Screens.result(picker, form)
        assertEquals("Karachi", form.findViewById<TextView>(R.id.customer_city_dropdown).text)
    }

    @Test
    fun fourLettersSearchTheCityIndex() {
        TestData.folder(TestData.signedIn(), "search/cities_blueex.json" to
            """[{"objectID": "KHI", "suggestion": "Karachi"}, {"objectID": "KRK", "suggestion": "Karak"}]""")
        val picker = picker().second
        val search = picker.findViewById<SearchView>(R.id.searchView)
        // Four letters make the picker query the city index, and "Karz" matches neither record, so
        // a single no-match row is shown.
        search.setQuery("Karz", false)
        TestData.idle()
        assertEquals(listOf(listOf("No Matches Found For \"Karz\"")), Screens.texts(picker.findViewById<RecyclerView>(R.id.citySearchResults)))
        // Advances the main looper's clock by 300 ms so that delayed work from the last query runs
        // before the index file is changed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        // a search the index can't answer drops the shorter query's rows and says so
        val index = File(System.getProperty("brivalin.data.dir"), "search/cities_blueex.json")
        // Keeps the records so they can be put back, and writes an object where a list of records
        // is expected, so the next index search fails.
        val records = index.readText().also { index.writeText("{}") }
        // The three-letter query first fills the list with local rows, and the four-letter query
        // that then fails must drop them, leaving zero items.
        search.setQuery("kar", false)
        search.setQuery("Kara", false)
        TestData.idle()
        assertEquals(0, picker.findViewById<RecyclerView>(R.id.citySearchResults).adapter!!.itemCount)
        assertEquals("Oops. Something went wrong.", ShadowToast.getTextOfLatestToast())
        index.writeText(records)
        // With the records restored, the longer query gets back the one matching record.
        search.setQuery("Karac", false)
        TestData.idle()
        val list = picker.findViewById<RecyclerView>(R.id.citySearchResults)
        assertEquals(listOf("Karachi"), Screens.texts(list).map { it[0] })
        Screens.rows(list)[0].performClick()
        // Choosing a row from an index search should return a result whose MENU_ITEM int extra is
        // 271.
        assertEquals(271, shadowOf(picker).resultIntent.getIntExtra(HomeFragment.MENU_ITEM, -1))
    }
}
