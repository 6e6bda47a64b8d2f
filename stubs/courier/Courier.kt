// Stand-in for the courier: its tariff endpoint (an HTTP server on this machine, 127.0.0.1) and its
// consignments. The courier's real service isn't served here.
//
// Tariff: POST <url> with a Basic Authorization header and a JSON body (sent as text/plain)
//   {"origin": "<city>", "destination": "<city>", "service": "BE", "weight": "<kg>", "cod_amount": "<Rs>"}
// answers {"status":"1","response":{"rate":"<Rs>"}}; a request it can't read answers
// {"status":"0","message":"<why>"}.
//
// Consignments: read from <brivalin.data.dir>/courier/consignments.json (a fresh set for each value of the
// property; no file: none), an object keyed by tracking id:
//   {"5012345678": {"receipt_id": "<order's receipt id>", "status": "booked", "tracking": "<tracking text>"}}
// "status" is the courier's state, one of booked, in transit, out for delivery, delivered, returned,
// cancelled ("booked" if left out); only a booked consignment can be cancelled. "tracking" is optional.
package courier

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import kotlin.math.ceil

object Courier {
    const val TARIFF_PATH = "/api/json_v3/tariff/get_tariff.php"

    class Consignment(val receiptId: String, var status: String, val tracking: String?)

    private var server: HttpServer? = null
    private val consignments = PerDataDir { dir -> readConsignments(File(dir, "courier/consignments.json")) }

    /** Starts the tariff server once (port 0: a free port) and returns the tariff URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also { s ->
            s.createContext(TARIFF_PATH) { ex -> answerTariff(ex) }
            // the dispatcher thread takes the daemon state of the thread that starts it: let it not hold the JVM
            Thread { s.start() }.apply { isDaemon = true; start(); join() }
            server = s
        }
        return "http://127.0.0.1:${s.address.port}$TARIFF_PATH"
    }

    private fun answerTariff(ex: HttpExchange) {
        val answer = JsonObject()
        var code = 200
        try {
            val auth = ex.requestHeaders.getFirst("Authorization")
            if (ex.requestMethod != "POST") error("Only POST is served")
            if (auth == null || !auth.startsWith("Basic ")) { code = 401; error("Missing API credentials") }
            val body = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
            fun field(name: String) = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                ?.takeIf { it.isNotEmpty() } ?: error("Missing $name")
            val origin = field("origin")
            val destination = field("destination")
            val weight = field("weight").toDoubleOrNull()?.takeIf { it > 0 } ?: error("Invalid weight")
            val cod = field("cod_amount").toDoubleOrNull()?.takeIf { it >= 0 } ?: error("Invalid cod_amount")
            val rate = tariff(origin, destination, weight, cod)
            answer.addProperty("status", "1")
            answer.add("response", JsonObject().apply { addProperty("rate", String.format(Locale.US, "%.2f", rate)) })
        } catch (e: Exception) {
            answer.addProperty("status", "0")
            answer.addProperty("message", if (e is IllegalStateException) e.message else "Invalid request body")
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Rs per started 0.5 kg (first step dearer), dearer between cities, plus 2 % of the cash to collect. */
    private fun tariff(origin: String, destination: String, weightKg: Double, codAmount: Double): Double {
        val steps = ceil(weightKg / 0.5).coerceAtLeast(1.0)
        val sameCity = origin.equals(destination, ignoreCase = true)
        val weightCharge = if (sameCity) 90 + 20 * (steps - 1) else 140 + 45 * (steps - 1)
        return weightCharge + codAmount * 0.02
    }

    private fun readConsignments(file: File): MutableMap<String, Consignment> {
        val map = HashMap<String, Consignment>()
        if (!file.isFile) return map
        for ((id, v) in JsonParser.parseString(file.readText()).asJsonObject.entrySet()) {
            val o = v.asJsonObject
            fun str(name: String) = o.get(name)?.takeUnless { it.isJsonNull }?.asString
            map[id] = Consignment(str("receipt_id") ?: "", str("status") ?: "booked", str("tracking"))
        }
        return map
    }

    private fun consignment(trackingId: String): Consignment? = consignments.get()[trackingId]

    /** The courier's answer to a status ("status") or tracking ("tracking") request: {status, response|message}. */
    @Synchronized
    fun track(trackingId: String, type: String): HashMap<String, Any> {
        val c = consignment(trackingId) ?: return refusal("No consignment $trackingId")
        return when (type) {
            "status" -> hashMapOf("status" to "1", "response" to c.status)
            "tracking" -> hashMapOf("status" to "1", "response" to (c.tracking ?: "Order ${c.receiptId}: consignment $trackingId is ${c.status}"))
            else -> refusal("Unknown request type $type")
        }
    }

    /** Cancels a booked consignment; any other state is refused: {status, message}. */
    @Synchronized
    fun cancel(trackingId: String): HashMap<String, Any> {
        val c = consignment(trackingId) ?: return refusal("No consignment $trackingId")
        if (c.status != "booked") return refusal("Consignment $trackingId is ${c.status} and can't be cancelled")
        c.status = "cancelled"
        return hashMapOf("status" to "1", "message" to "Consignment $trackingId cancelled")
    }

    private fun refusal(message: String): HashMap<String, Any> = hashMapOf("status" to "0", "message" to message)
}
