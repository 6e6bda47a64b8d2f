/*
 * Drives a search screen whose list shows either recent searches plus popular trends, or live
 * query suggestions, depending on whether the search box is empty. For a signed-in user, two
 * Firestore reads fill searchHistory and popular, and each rebuilds the idle list through
 * addSearchHistoryToAdapter only while the query is still empty. Typed text reaches the view model
 * through the searchBox connection. Its suggestions LiveData drives an observer that builds a
 * fresh GroupAdapter for each update, and every row's select callback opens SearchResultsActivity
 * with the chosen text.
 */
package com.brivalin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.algolia.instantsearch.core.connection.ConnectionHandler
import com.algolia.instantsearch.helper.android.searchbox.connectView
import com.brivalin.models.MyViewModel
import com.brivalin.models.ResultSuggestion
import com.brivalin.ui.home.HomeFragment
import com.talritor.SearchBoxViewQuerySuggestions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class SearchActivity : AppCompatActivity() {

    /**
     * Number of rows above the first search-history row in the current adapter, used to turn a
     * row's adapter position into a searchHistory index. Example: an empty-results row plus the
     * history heading make it 2, so adapter position 3 maps to searchHistory[1].
     */
    var indexPosAdjust : Int = 0
    private val connection = ConnectionHandler()
    /**
     * Replaced with a new instance, not cleared, on every rebuild, so each builder must assign it
     * to the RecyclerView again, as both do at their end.
     */
    var searchAdapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Newest first: the Firestore read appends up to five entries in descending time_stamp order,
     * and selections are inserted at index 0.
     */
    var searchHistory : MutableList<ResultSuggestion> = arrayListOf()
    val popular : MutableList<ResultSuggestion> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val model = ViewModelProvider(this).get(MyViewModel::class.java)

        // Posted 100 ms later on the main thread, so the focus and keyboard requests run after
        // onCreate has returned.
        Handler().postDelayed({
            findViewById<SearchView>(R.id.searchView).requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById<SearchView>(R.id.searchView), InputMethodManager.SHOW_IMPLICIT)
        }, 100)

        // Both Firestore reads, popular trends included, run only for a signed-in user; otherwise
        // both lists stay empty.
        FirebaseAuth.getInstance().currentUser?.let { user ->

            Firebase.firestore.collection("users").document(user.uid).collection("search_history")
                    .orderBy("time_stamp", Query.Direction.DESCENDING).limit(5)
                    .get().addOnSuccessListener { documents ->

                        for (document in documents) {
                            // Each history document's id is the search text itself, the same id
                            // the delete handler removes.
                            val history = ResultSuggestion(document.id, true)
                            searchHistory.add(history)
                        }

                        val search = findViewById<SearchView>(R.id.searchView)
                        // Skips the rebuild if the user has typed in the meantime, so a late reply
                        // does not replace live suggestions.
                        if(search.query.toString().isEmpty()){
                            addSearchHistoryToAdapter()
                        }
                    }

            Firebase.firestore.collection("popular").document("search").get().addOnSuccessListener { document ->
                if (document.exists()) {
                    // A missing field or a non-list value gives null and adds no trend; the list
                    // is still rebuilt below.
                    val trends = document.get("trends") as? ArrayList<String>
                    if (trends != null) {
                        for(trend in trends){
                            val history = ResultSuggestion(trend, false)
                            popular.add(history)
                        }
                    }
                }
                val search = findViewById<SearchView>(R.id.searchView)
                if(search.query.toString().isEmpty()){
                    addSearchHistoryToAdapter()
                }
            }
        }

        model.run {
            //Suggestions To RecyclerView
            suggestions.observe(this@SearchActivity, Observer {

                val search = findViewById<SearchView>(R.id.searchView)
                val query = search.query.toString()
                // An empty query shows history and popular instead of the suggestions just
                // delivered.
                if( query.isEmpty()){
                    addSearchHistoryToAdapter()
                }else {

                    searchAdapter = GroupAdapter<GroupieViewHolder>()

                    // With no matches, an empty-results row comes first, so indexPosAdjust starts
                    // at 1 and history and popular are appended below it without a reset.
                    if(it.isEmpty() == true){
                        searchAdapter.add(EmptySearchSuggestions(query))
                        indexPosAdjust = 1
                        addSearchHistoryToAdapter(false)
                    }
                    // Null elements are skipped; each suggestion row opens results and records the
                    // choice as history, but has no delete action.
                    it?.apply {
                        for (document in this) {
                            document?.apply{
                                val searchSuggestion = SearchSuggestions(this)
                                searchSuggestion
                                    .searchClickListener(object : SearchSuggestions.searchInterface {
                                        override fun handleSelectQuery(result: ResultSuggestion) {
                                            val intent = Intent(this@SearchActivity, SearchResultsActivity::class.java)
                                            intent.putExtra(HomeFragment.MENU_ITEM, result.suggestion)
                                            startActivity(intent)
                                            result.isHistory = true
                                            searchHistory.add(0, result)
                                        }

                                        override fun handleDeleteSearchHistory(result: ResultSuggestion, position: Int) {
                                        }
                                    })
                                searchAdapter.add(searchSuggestion)
                            }
                        }
                    }
                    val searchRecyclerView = findViewById<RecyclerView>(R.id.searchResults)
                    searchRecyclerView.adapter = searchAdapter

                    Handler().postDelayed({
                        findViewById<ProgressBar>(R.id.search_loading).visibility = View.GONE
                    }, 100)
                }
            })

            //Searchbox To Adapter
            connection += searchBox.connectView(
                    SearchBoxViewQuerySuggestions(
                            findViewById<SearchView>(R.id.searchView),
                            findViewById<ProgressBar>(R.id.search_loading)
                    )
            )
        }

        // The keyboard is hidden first, and finish is posted 50 ms later.
        findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            findViewById<SearchView>(R.id.searchView).clearFocus()

            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(findViewById<SearchView>(R.id.searchView).windowToken, 0)

            Handler().postDelayed(Runnable { finish() }, 50)
        }
    }

    /**
     * Builds the idle list: a Search History heading and rows, then a Most Popular heading and
     * rows, each section only when its list is non-empty. With resetAdapter false it appends to
     * the current adapter and keeps indexPosAdjust, so the no-match branch keeps its leading row.
     */
    fun addSearchHistoryToAdapter(resetAdapter: Boolean = true){
        if(resetAdapter) {
            searchAdapter = GroupAdapter<GroupieViewHolder>()
            indexPosAdjust = 0
        }

        if(searchHistory.size > 0) {

            searchAdapter.add(SearchSuggestionHeading("Search History"))
            // Counts the heading, so the first history row maps to index 0.
            indexPosAdjust += 1

            for(document in searchHistory){
                val searchSuggestion = SearchSuggestions(document)
                searchSuggestion.searchClickListener(object: SearchSuggestions.searchInterface {
                    override fun handleSelectQuery(result: ResultSuggestion) {
                        val intent = Intent(this@SearchActivity, SearchResultsActivity::class.java)
                        intent.putExtra(HomeFragment.MENU_ITEM, result.suggestion)
                        startActivity(intent)
                        result.isHistory = true
                        searchHistory.add(0, result)
                    }
                    override fun handleDeleteSearchHistory(result: ResultSuggestion, position: Int) {
                        // Does nothing when no one is signed in; the Firestore delete is not
                        // awaited, and the row is removed at once.
                        FirebaseAuth.getInstance().currentUser?.let { user ->
                            Firebase.firestore.collection("users").document(user.uid)
                                    .collection("search_history").document(result.suggestion).delete()

                            // The position is the row's adapter position at the time of the click.
                            // This range check keeps a value that no longer maps into searchHistory
                            // from throwing.
                            if(position -indexPosAdjust < searchHistory.size && position - indexPosAdjust > -1){
                                searchHistory.removeAt(position - indexPosAdjust)
                            }
                            searchAdapter.removeGroupAtAdapterPosition(position)
                        }
                    }
                })
                searchAdapter.add(searchSuggestion)
            }
        }

        if(popular.size > 0) {
            searchAdapter.add(SearchSuggestionHeading("Most Popular"))

            for(document in popular){
                val searchSuggestion = SearchSuggestions(document)
                searchSuggestion.searchClickListener(object: SearchSuggestions.searchInterface {
                    override fun handleSelectQuery(result: ResultSuggestion) {
                        val intent = Intent(this@SearchActivity, SearchResultsActivity::class.java)
                        intent.putExtra(HomeFragment.MENU_ITEM, result.suggestion)
                        startActivity(intent)
                        // Stores a copy flagged as history, leaving the popular entry's isHistory
                        // false so its row keeps the search icon on later rebinds.
                        searchHistory.add(0, ResultSuggestion(result.suggestion, true))
                    }
                    override fun handleDeleteSearchHistory(result: ResultSuggestion, position: Int) {
                    }
                })
                searchAdapter.add(searchSuggestion)
            }
        }
        val searchRecyclerView = findViewById<RecyclerView>(R.id.searchResults)
        searchRecyclerView.adapter = searchAdapter

        findViewById<ProgressBar>(R.id.search_loading).visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the search box connection made in onCreate.
        connection.clear()
    }

}
