// Stand-in for InstantSearch Android 2.x (com.algolia.instantsearch.helper.searcher), which no
// registry here serves: written from the app's callers only. Holds the query of one index and runs
// its searches; cancel() stops those running.
package com.algolia.instantsearch.helper.searcher

import com.algolia.search.client.Index
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.search.Query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking

class SearcherSingleIndex(val index: Index, val query: Query = Query()) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Blocks until [query] is searched; null when the search failed or was cancelled. */
    internal fun search(query: Query): ResponseSearch? = runBlocking {
        val running = scope.async { index.search(query) }
        runCatching { running.await() }.getOrNull()
    }

    fun cancel() = scope.coroutineContext.cancelChildren()
}
