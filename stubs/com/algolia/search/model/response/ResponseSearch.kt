// Stand-in for the Algolia Kotlin search client 1.x (com.algolia.search.model.response), which no
// registry here serves: written from the app's callers only. The hits of one page of a search, each
// carrying its whole record (objectID included) as JSON.
package com.algolia.search.model.response

import kotlinx.serialization.json.JsonObject

class ResponseSearch(val hits: List<Hit>) {
    class Hit(val json: JsonObject)
}
