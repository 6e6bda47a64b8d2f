/*
 * Adapts an Android SearchView to the InstantSearch SearchBoxView interface. Text edits are
 * debounced through a Timer before reaching onQueryChanged. Submits go to onQuerySubmitted at once
 * and, when the query is not empty, also open SearchResultsActivity with the query as an extra.
 * Each edit shows the loading bar, and nothing here hides it again.
 */
package com.talritor

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import com.algolia.instantsearch.core.searchbox.SearchBoxView
import com.brivalin.SearchResultsActivity
import com.brivalin.ui.home.HomeFragment
import java.util.Timer
import java.util.TimerTask

class SearchBoxViewQuerySuggestions (
    val searchView: SearchView,
    val search_loading: ProgressBar

): SearchBoxView {
    override var onQueryChanged: ((String) -> Unit)? = null
    override var onQuerySubmitted: ((String) -> Unit)? = null

    override fun setText(text: String, submitQuery: Boolean) {
        searchView.setQuery(text, submitQuery)
    }

    /**
     * Replaced on every text change, because a cancelled Timer cannot schedule new tasks.
     */
    @JvmField
    var timer: Timer = Timer()
    @JvmField
    val DELAY: Long = 400 // Milliseconds

    init {
        // Subscribing to update callbacks
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                onQuerySubmitted?.invoke(query)
                if (!query.isNullOrEmpty()) {
                    val intent = Intent(searchView.context, SearchResultsActivity::class.java)
                    intent.putExtra(HomeFragment.MENU_ITEM, query)
                    searchView.context.startActivity(intent)
                }
                // Returning false lets SearchView carry on with its default submit handling.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Cancelling drops any pending task, so typing "abc" within 400 ms fires a single
                // callback, with "abc".
                timer.cancel()
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    // Runs on the Timer's own thread, not the UI thread; an empty query goes on
                    // too, so a cleared box shows the history again.
                    override fun run() {
                        onQueryChanged?.invoke(query)
                    }
                }, DELAY)
                // Shown straight away on each keystroke, before the delayed callback runs.
                search_loading.visibility = View.VISIBLE
                return false
            }
        })
    }
}
