// Stand-in for InstantSearch Android 2.x (com.algolia.instantsearch.core.searchbox), which no
// registry here serves: written from the app's callers only. A search box reports its text through
// these callbacks, which a connection to a search box connector sets.
package com.algolia.instantsearch.core.searchbox

interface SearchBoxView {
    var onQueryChanged: ((String) -> Unit)?
    var onQuerySubmitted: ((String) -> Unit)?
    fun setText(text: String, submitQuery: Boolean)
}
