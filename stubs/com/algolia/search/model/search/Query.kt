// Stand-in for the Algolia Kotlin search client 1.x (com.algolia.search.model.search.Query), which no
// registry here serves: written from the app's callers only. The words to search for and the page
// wanted (page from 0; hitsPerPage null means 20).
package com.algolia.search.model.search

class Query(var query: String? = null, var page: Int? = null, var hitsPerPage: Int? = null)
