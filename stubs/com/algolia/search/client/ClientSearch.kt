// Stand-in for the Algolia Kotlin search client 1.x (com.algolia.search.client), which no registry
// here serves: written from the app's callers only. Searches records kept on this machine.
//
// Index files: <brivalin.data.dir>/search/<indexName>.json, one JSON array of records, e.g.
//   [ {"objectID": "c1", "name": "Lawn suit", "price": 1200, "tags": ["summer"]}, ... ]
// The file is read on every search, under the current value of the system property; no property or
// no file gives an empty index. A record matches when each word of the query is found, ignoring
// case, in one of its string values (nested ones too); an empty query matches every record. Hits
// keep the file's order and come page by page (Query.page from 0, Query.hitsPerPage, 20 if unset).
package com.algolia.search.client

import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.search.Query
import com.algolia.search.transport.RequestOptions
import io.ktor.client.features.logging.LogLevel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonLiteral
import kotlinx.serialization.json.JsonObject
import java.io.File

class ClientSearch(val applicationID: ApplicationID, val apiKey: APIKey, val logLevel: LogLevel) {
    fun initIndex(indexName: IndexName) = Index(indexName)
}

class Index(val indexName: IndexName) {

    suspend fun search(query: Query = Query(), requestOptions: RequestOptions? = null): ResponseSearch {
        val words = query.query.orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val matches = records().filter { record ->
            val texts = strings(record)
            words.all { word -> texts.any { it.contains(word, ignoreCase = true) } }
        }
        val perPage = query.hitsPerPage ?: 20
        val page = query.page ?: 0
        return ResponseSearch(matches.drop(page * perPage).take(perPage).map { ResponseSearch.Hit(it) })
    }

    private fun records(): List<JsonObject> {
        val dir = System.getProperty("brivalin.data.dir") ?: return emptyList()
        val file = File(dir, "search/${indexName.raw}.json")
        if (!file.isFile) return emptyList()
        return Json(JsonConfiguration.Stable).parseJson(file.readText()).jsonArray.map { it.jsonObject }
    }

    private fun strings(e: JsonElement): List<String> = when (e) {
        is JsonObject -> e.values.flatMap(::strings)
        is JsonArray -> e.flatMap(::strings)
        is JsonLiteral -> if (e.isString) listOf(e.content) else emptyList()
        else -> emptyList()
    }
}
