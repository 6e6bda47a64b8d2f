/*
 * Lets the user pick a city and returns it to the caller. The full city list is shown at once, and
 * up to five recently picked cities from Firestore are stacked above it. Queries of one to three
 * characters are filtered locally by prefix, and longer ones go to an Algolia index. Every row
 * shares the same tap handling: it puts the city at the front of searchHistory, saves it to
 * Firestore, returns its citiesList position under HomeFragment.MENU_ITEM with RESULT_OK and
 * finishes. Each path swaps in a new searchAdapter and reattaches it to the RecyclerView.
 */
package com.brivalin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.algolia.instantsearch.core.connection.ConnectionHandler
import com.algolia.search.client.ClientSearch
import com.algolia.search.client.Index
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.transport.RequestOptions
import com.brivalin.models.ResultSuggestion
import com.brivalin.orders.citiesList
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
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

class CitySelectorActivity : AppCompatActivity() {

    /**
     * Counts history blocks added by addSearchHistoryToAdapter since the last reset, which happens
     * only when it is called with resetAdapter true.
     */
    var indexPosAdjust = 0
    /**
     * Cleared in onDestroy.
     */
    private val connection = ConnectionHandler()
    /**
     * Replaced, not cleared, by the search paths, so every path must set it on the RecyclerView
     * again or the old rows stay on screen.
     */
    var searchAdapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Newest first: Firestore rows arrive in descending time_stamp order and taps insert at index
     * 0. A city tapped twice appears twice in this list.
     */
    var searchHistory = mutableListOf<ResultSuggestion>()

    /**
     * Used only by fetchAllCities. The index returned to the caller comes from citiesList itself,
     * so it counts a "Select City" entry even though that entry is never shown as a row.
     */
    var cityArray: Array<String> = citiesList.toTypedArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_selector)

        // The full list is attached before the history query finishes, and history is later
        // stacked on top of it.
        fetchAllCities()

        val currentUser = FirebaseAuth.getInstance().currentUser
        currentUser?.let {
            val progress = findViewById<ProgressBar>(R.id.search_loading)
            progress.visibility = View.VISIBLE

            // Document IDs are city names, because handleSaveHistory writes each city as its own
            // document.
            Firebase.firestore.collection("users")
                .document(currentUser.uid)
                .collection("city_search_history")
                .orderBy("time_stamp", Query.Direction.DESCENDING)
                .limit(5)
                .get()
                .addOnSuccessListener { result ->
                    result.forEach { document ->

                        val suggestionItem = ResultSuggestion(document.id, true)

                        searchHistory.add(suggestionItem)
                    }

                    // The query is async, so history is only shown if the user has not started
                    // typing by the time it arrives.
                    if (findViewById<SearchView>(R.id.searchView).query.toString().isEmpty()) {
                        // false keeps the full city list already in the adapter and puts the
                        // history block above it.
                        addSearchHistoryToAdapter(false)
                    }

                }
        }

        findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            findViewById<SearchView>(R.id.searchView).clearFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.run {
                hideSoftInputFromWindow(findViewById<SearchView>(R.id.searchView).windowToken, 0)
            }
            // The 50 ms delay gives the keyboard time to hide before closing. No result is set, so
            // the caller gets RESULT_CANCELED.
            Handler().postDelayed({
                finish()
            },50)

        }

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting does nothing extra; all searching happens as the text changes.
                return false
            }

            override fun onQueryTextChange(searchQuery: String?): Boolean {
                findViewById<ProgressBar>(R.id.search_loading).visibility = View.VISIBLE


                // Short queries are matched locally by city prefix; longer ones go to Algolia
                if (searchQuery.isNullOrEmpty()) {
                    // Clearing the box starts a new adapter and rebuilds the full list, with
                    // history on top.
                    searchAdapter = GroupAdapter()
                    fetchAllCities()
                    addSearchHistoryToAdapter(false)

                }
                else if (searchQuery.length == 1 || searchQuery.length == 2 || searchQuery.length ==3){
                    searchAdapter = GroupAdapter()
                    for (city in citiesList){
                        // Case-insensitive prefix test. For example, "kar" is compared with the
                        // first three letters of each city name, lowercased.
                        if (city.substring(0, searchQuery.length).toLowerCase() == searchQuery.toLowerCase()){
                            val item = ResultSuggestion(city, false)
                            val searchSuggestionRow = CitySearchSuggestions(item)

                            searchSuggestionRow.searchClickListener(object :
                                CitySearchSuggestions.searchInterface {
                                override fun handleSelectQuery(
                                    result: ResultSuggestion,
                                    index: Int
                                ) {
                                    result.isHistory = true

                                    searchHistory.add(0, result)
                                    handleSaveHistory(result.suggestion)

                                    // indexOf returns the position in citiesList, which is the
                                    // value the caller reads from MENU_ITEM.
                                    val idx: Int = citiesList.indexOf(result.suggestion)

                                    setResult(Activity.RESULT_OK, Intent().putExtra(HomeFragment.MENU_ITEM,idx))
                                    finish()


                                }
                            })

                            searchAdapter.add(searchSuggestionRow)

                        }

                        // These run once per city inside the loop, so the list is attached even
                        // when nothing matches.
                        findViewById<ProgressBar>(R.id.search_loading).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.citySearchResults).adapter = searchAdapter
                    }


                }
                else if (searchQuery.length >= 4 && allowSearch){
                    // Gate for remote queries: closed here, reopened 200 ms after results are
                    // shown or at once on failure. A query of four or more characters typed while
                    // it is closed is searched when results reopen it.
                    allowSearch = false
                    // Text typed while the gate is closed is not lost; handleResults checks the
                    // box again after 200 ms.
                    handleSearch(searchQuery)

                }

                return false
            }

        })

    }

    /**
     * Appends to the current searchAdapter without clearing it. onQueryTextChange supplies a new
     * adapter first, and in onCreate it starts empty.
     */
    fun fetchAllCities() {

        cityArray.forEach { city ->
            if (city != "Select City"){
                val suggestionItem = ResultSuggestion(city, false)
                val searchSuggestionRow = CitySearchSuggestions(suggestionItem)
                searchSuggestionRow.searchClickListener(object :
                    CitySearchSuggestions.searchInterface {
                    override fun handleSelectQuery(
                        result: ResultSuggestion,
                        index: Int
                    ) {
                        result.isHistory = true

                        searchHistory.add(0, result)
                        handleSaveHistory(result.suggestion)

                        val idx: Int = citiesList.indexOf(result.suggestion)

                        setResult(Activity.RESULT_OK, Intent().putExtra(HomeFragment.MENU_ITEM,idx))
                        finish()


                    }
                })

                searchAdapter.add(searchSuggestionRow)
            }

        }

        val recycler = findViewById<RecyclerView>(R.id.citySearchResults)
        recycler.adapter = searchAdapter

        findViewById<ProgressBar>(R.id.search_loading).visibility = View.GONE

    }

    // Algolia
    val client = ClientSearch(ApplicationID("YOUR_ALGOLIA_APP_ID"), APIKey("YOUR_ALGOLIA_API_KEY"), LogLevel.ALL)
    var index: Index = client.initIndex(IndexName("cities_blueex"))
    /**
     * true when no remote search is in flight. handleSearch's callers close it, and handleResults
     * or the catch block open it again.
     */
    var allowSearch = true

    fun handleSearch(searchString: String) {
        val query = com.algolia.search.model.search.Query(query = searchString)

        // Runs on the main dispatcher, so handleResults and the catch block can touch views
        // directly.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = search(query)
                handleResults(response.hits, searchString)
            } catch (e: Throwable) {
                // A failed search stops the spinner, drops the rows of a shorter query and says so;
                // allow the next query to search again
                findViewById<ProgressBar>(R.id.search_loading).visibility = View.GONE
                allowSearch = true
                // Only a box still holding four or more characters loses its rows, since those
                // rows belong to the failed remote search.
                if (findViewById<SearchView>(R.id.searchView).query.length >= 4) {
                    searchAdapter = GroupAdapter()
                    findViewById<RecyclerView>(R.id.citySearchResults).adapter = searchAdapter
                }
                Toast.makeText(applicationContext, "Oops. Something went wrong.", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Suspends until the index answers; any exception reaches the catch in handleSearch.
     */
    suspend fun search(
        query: com.algolia.search.model.search.Query = com.algolia.search.model.search.Query(),
        requestOptions: RequestOptions? = null
    ): ResponseSearch {
        return index.search(query)
    }

    /**
     * Rebuilds the list from Algolia hits, unless the box has since been shortened below four
     * characters.
     */
    fun handleResults(hits: List<ResponseSearch.Hit>, queryText: String) {
        // A query shortened below four characters meanwhile keeps the local or full list it shows
        if (findViewById<SearchView>(R.id.searchView).query.length < 4) { allowSearch = true; return }
        searchAdapter = GroupAdapter()

        if (hits.isEmpty()){
            // With no hits, a single row showing the searched text tells the user nothing matched.
            val searchRow = EmptyCitySearchRow(queryText)
            searchAdapter.add(searchRow)
        }
        else {
            hits.forEach { hit ->

                hit.json.takeIf { !it.isNull }?.toString()?.let { json ->
                    val resultItem = GsonBuilder().create().fromJson(json, ResultSuggestion::class.java) ?: ResultSuggestion()

                    val searchSuggestionRow =
                        CitySearchSuggestions(resultItem)
                    searchSuggestionRow.searchClickListener(object :
                        CitySearchSuggestions.searchInterface {
                        override fun handleSelectQuery(
                            result: ResultSuggestion,
                            index: Int
                        ) {
                            result.isHistory = true

                            searchHistory.add(0, result)
                            handleSaveHistory(result.suggestion)

                            // A suggestion missing from citiesList gives -1 here, and that -1 is
                            // what the caller receives.
                            val idx: Int = citiesList.indexOf(result.suggestion)

                            setResult(Activity.RESULT_OK, Intent().putExtra(HomeFragment.MENU_ITEM,idx))
                            finish()


                        }
                    })

                    searchAdapter.add(searchSuggestionRow)
                }
            }
        }

        findViewById<ProgressBar>(R.id.search_loading).visibility = View.GONE
        findViewById<RecyclerView>(R.id.citySearchResults).adapter = searchAdapter

        // Reopens the gate after 200 ms. If the box has changed meanwhile (for example "Kara" was
        // searched but "Karac" is now typed), the newer text is searched at once.
        Handler().postDelayed({
            allowSearch = true
            val typed = findViewById<SearchView>(R.id.searchView).query.toString()
            if (typed.length >= 4 && typed != queryText) { allowSearch = false; handleSearch(typed) }
        }, 200)
    }
    /**
     * Each city is one document keyed by its name. The merge updates only time_stamp, so picking
     * the same city again refreshes its time instead of adding a document. Nothing is saved when
     * no user is signed in.
     */
    fun handleSaveHistory(city: String) {
        val currentUser = FirebaseAuth.getInstance().currentUser
        val dataItem = hashMapOf(
            "time_stamp" to FieldValue.serverTimestamp()
        )
        currentUser?.let {
            Firebase.firestore
                .collection("users")
                .document(currentUser.uid)
                .collection("city_search_history")
                .document(city)
                .set(dataItem, SetOptions.merge())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        connection.clear()
    }

    /**
     * History rows are inserted from position 0 on in the order of searchHistory (newest first),
     * and the heading, inserted last at 0, sits above them. With resetAdapter false
     * the block is stacked on top of whatever the adapter already holds, such as the full city
     * list.
     */
    fun addSearchHistoryToAdapter(resetAdapter: Boolean = true) {

        // With empty history nothing is added, but the adapter is still attached and the spinner
        // hidden.
        if (searchHistory.size > 0) {
            if (resetAdapter){
                searchAdapter = GroupAdapter()
                indexPosAdjust = 0
            }

            indexPosAdjust += 1

            searchHistory.forEachIndexed { i, row ->
                val searchSuggestionRow =
                    CitySearchSuggestions(row)
                searchSuggestionRow.searchClickListener(object :
                    CitySearchSuggestions.searchInterface {
                    override fun handleSelectQuery(
                        result: ResultSuggestion,
                        index: Int
                    ) {
                        result.isHistory = true

                        searchHistory.add(0, result)
                        handleSaveHistory(result.suggestion)

                        val idx: Int = citiesList.indexOf(result.suggestion)

                        setResult(Activity.RESULT_OK, Intent().putExtra(HomeFragment.MENU_ITEM,idx))
                        finish()


                    }
                })

                // Adding each row at index i keeps the order. With history [A, B], A goes to 0 and
                // B to 1, and the heading added next at 0 gives heading, A, B, followed by any
                // rows already there.
                searchAdapter.add(i, searchSuggestionRow)
            }

            searchAdapter.add(0, SearchSuggestionHeading(" Recently Selected"))
        }

        findViewById<RecyclerView>(R.id.citySearchResults).adapter = searchAdapter
        findViewById<ProgressBar>(R.id.search_loading).visibility = View.GONE

    }


}
