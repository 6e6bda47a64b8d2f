// Stand-in for InstantSearch Android 2.x (com.algolia.instantsearch.helper.android.list), which no
// registry here serves: written from the app's callers only. A paging 2 data source of the hits of
// the searcher's query (taken when the source is made), each turned into a list item; a list keyed
// by the offset of its next hit, loaded page by page from the index.
package com.algolia.instantsearch.helper.android.list

import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import com.algolia.instantsearch.helper.searcher.SearcherSingleIndex
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.search.Query

class SearcherSingleIndexDataSource<T>(
    private val searcher: SearcherSingleIndex,
    private val transformer: (ResponseSearch.Hit) -> T
) : PageKeyedDataSource<Int, T>() {

    class Factory<T>(
        private val searcher: SearcherSingleIndex,
        private val transformer: (ResponseSearch.Hit) -> T
    ) : DataSource.Factory<Int, T>() {
        override fun create(): DataSource<Int, T> = SearcherSingleIndexDataSource(searcher, transformer)
    }

    private val text = searcher.query.query

    /** The [count] hits from [offset] on, as whole pages of the index; null if the search failed. */
    private fun load(offset: Int, count: Int): List<T>? {
        val aligned = offset % count == 0
        val query = if (aligned) Query(text, offset / count, count) else Query(text, 0, offset + count)
        val hits = searcher.search(query)?.hits ?: return null
        return (if (aligned) hits else hits.drop(offset)).map(transformer)
    }

    private fun next(offset: Int, count: Int, got: Int) = if (got < count) null else offset + got

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, T>) {
        val items = load(0, params.requestedLoadSize) ?: return
        callback.onResult(items, null, next(0, params.requestedLoadSize, items.size))
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        val items = load(params.key, params.requestedLoadSize) ?: return
        callback.onResult(items, next(params.key, params.requestedLoadSize, items.size))
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {}
}
