/*
 * Builds a paged list of search suggestions that follows the user's query. Each hit from one
 * search index becomes a ResultSuggestion, and pages of 50 are loaded into LiveData. A search box
 * connector passes typed queries to the searcher. onCleared cancels any running search and removes
 * the connection.
 */
package com.brivalin.models

import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.algolia.instantsearch.core.connection.ConnectionHandler
import com.algolia.instantsearch.helper.android.list.SearcherSingleIndexDataSource
import com.algolia.instantsearch.helper.android.searchbox.SearchBoxConnectorPagedList
import com.algolia.instantsearch.helper.searcher.SearcherSingleIndex
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName

import io.ktor.client.features.logging.LogLevel

class MyViewModel : ViewModel() {

    // Init API client
    val client = ClientSearch(ApplicationID("YOUR_APP_ID"), APIKey("YOUR_SEARCH_API_KEY"), LogLevel.NONE)
    val index = client.initIndex(IndexName("catalog_query_suggestions"))

    val searcher = SearcherSingleIndex(index = index)
    /**
     * Takes each suggestion's text from the hit's JSON field named query. The second
     * ResultSuggestion argument is always false.
     */
    val dataSourceFactory = SearcherSingleIndexDataSource.Factory(searcher) { hit ->
        ResultSuggestion(suggestion = hit.json.getPrimitive("query").content, false)
    }

    val pagedListConfig = PagedList.Config.Builder()
        .setPageSize(50)
        .build()
    /**
     * LiveData that pages through the searcher's results using this factory, 50 suggestions per
     * page.
     */
    val suggestions = LivePagedListBuilder(dataSourceFactory, pagedListConfig).build()

    val searchBox = SearchBoxConnectorPagedList(
        searcher = searcher,
        listOf(suggestions)
    )

    /**
     * Adding the search box here connects it, so that query changes reach the searcher and the
     * paged list.
     */
    val connection: ConnectionHandler = ConnectionHandler().apply {
        this += searchBox
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any in-flight search before clear() disconnects the search box, so no result
        // arrives after the ViewModel is gone.
        searcher.cancel()
        connection.clear()
    }
}
