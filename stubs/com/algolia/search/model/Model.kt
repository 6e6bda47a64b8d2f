// Stand-in for the Algolia Kotlin search client 1.x (com.algolia.search.model), which no registry
// here serves: written from the app's callers only. Names of an application, a key and an index.
package com.algolia.search.model

data class ApplicationID(val raw: String)

data class APIKey(val raw: String)

data class IndexName(val raw: String)
