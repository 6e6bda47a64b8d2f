// Stand-in for InstantSearch Android 2.x (com.algolia.instantsearch.core.connection), which no
// registry here serves: written from the app's callers only. A handler connects what is added to it
// and disconnects it all on clear().
package com.algolia.instantsearch.core.connection

interface Connection {
    fun connect()
    fun disconnect()
}

class ConnectionHandler {
    private val connections = mutableListOf<Connection>()

    operator fun plusAssign(connection: Connection) {
        connection.connect()
        connections += connection
    }

    fun clear() {
        connections.forEach { it.disconnect() }
        connections.clear()
    }
}
