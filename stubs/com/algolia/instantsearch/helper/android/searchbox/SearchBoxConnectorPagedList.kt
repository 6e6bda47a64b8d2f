// Stand-in for InstantSearch Android 2.x (com.algolia.instantsearch.helper.android.searchbox), which
// no registry here serves: written from the app's callers only. While connected, text from a
// connected search box becomes the searcher's query and every paged list reloads from a new search.
package com.algolia.instantsearch.helper.android.searchbox

import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import com.algolia.instantsearch.core.connection.Connection
import com.algolia.instantsearch.core.searchbox.SearchBoxView
import com.algolia.instantsearch.helper.searcher.SearcherSingleIndex

class SearchBoxConnectorPagedList(
    val searcher: SearcherSingleIndex,
    val pagedList: List<LiveData<out PagedList<*>>>
) : Connection {
    private var connected = false

    override fun connect() { connected = true }
    override fun disconnect() { connected = false }

    internal fun search(text: String) {
        if (!connected) return
        searcher.query.query = text
        pagedList.forEach { it.value?.dataSource?.invalidate() }
    }
}

fun SearchBoxConnectorPagedList.connectView(view: SearchBoxView): Connection = object : Connection {
    override fun connect() {
        view.onQueryChanged = ::search
        view.onQuerySubmitted = ::search
    }

    override fun disconnect() {
        view.onQueryChanged = null
        view.onQuerySubmitted = null
    }
}
