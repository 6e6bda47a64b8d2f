// Stand-in for the Algolia Kotlin search client 1.x (com.algolia.search.transport), which no
// registry here serves: written from the app's callers only, which name the type and pass none.
package com.algolia.search.transport

class RequestOptions
