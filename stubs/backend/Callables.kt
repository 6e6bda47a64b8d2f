// Stand-in for the app's Cloud Functions back end (the callables blue_status, blue_cancel_order and
// handle_product_rating); the real back end isn't served here. It answers from the courier stand-in's
// consignments (courier.Courier) and the Firestore stand-in's documents.
package backend

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.google.firebase.ktx.Firebase
import courier.Courier

object Callables {
    fun call(name: String, data: Any?): Task<Any?> = try {
        val args = data as? Map<*, *> ?: emptyMap<Any, Any>()
        when (name) {
            // [{response: the courier's answer {status: "1", response: status or tracking text} or {status: "0", message}}]
            "blue_status" -> Tasks.forResult(arrayListOf(hashMapOf("response" to
                    Courier.track(args.text("consignment_no"), args.text("type")))))
            "blue_cancel_order" -> cancelOrder(args)
            "handle_product_rating" -> rateProduct(args)
            else -> throw FirebaseFunctionsException("NOT_FOUND", Code.NOT_FOUND)
        }
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }

    private fun Map<*, *>.text(key: String) = (get(key) as? String)?.takeIf { it.isNotEmpty() }
        ?: throw FirebaseFunctionsException("Missing $key", Code.INVALID_ARGUMENT)

    /**
     * Cancels a booked consignment with the courier and marks the order's three receipt copies cancelled;
     * answers [the courier's answer {status: "1" or "0", message}].
     */
    private fun cancelOrder(args: Map<*, *>): Task<Any?> {
        val receipt = args.text("receipt_id")
        val reseller = args.text("reseller_id")
        val supplier = args.text("supplier_id")
        val answer = Courier.cancel(args.text("consignee_number"))
        if (answer["status"] != "1") return Tasks.forResult(arrayListOf(answer))
        val db = Firebase.firestore
        val status = hashMapOf("status" to "cancelled")
        return db.batch()
            .set(db.collection("reseller_history").document(reseller).collection("receipts").document(receipt), status, SetOptions.merge())
            .set(db.collection("supplier_history").document(supplier).collection("receipts").document(receipt), status, SetOptions.merge())
            .set(db.collection("receipts").document(receipt), hashMapOf(
                "status" to "cancelled",
                "cancel_reason" to (args["reason"] as? String ?: ""),
                "cancel_comment" to (args["comment"] as? String ?: ""),
                "cancel_by" to reseller,
                "cancel_time" to FieldValue.serverTimestamp()
            ), SetOptions.merge())
            .commit()
            .continueWith { it.result; arrayListOf(answer) }
    }

    /**
     * Takes the star counts ("5".."1") of the product(s) with product_code and stores the rating summary of
     * every catalogue holding them: catalog/{id}.rating (mean stars) and .rating_count, summed over the
     * catalogue's products' product/{pid}.ratings. Answers [{catalog_id, rating, rating_count}].
     */
    private fun rateProduct(args: Map<*, *>): Task<Any?> {
        val code = args.text("product_code")
        val counts = (1..5).associate { "$it" to ((args["$it"] as? Number)?.toDouble() ?: 0.0) }
        val db = Firebase.firestore
        return Tasks.whenAllSuccess<QuerySnapshot>(db.collection("product").get(), db.collection("catalog").get())
            .onSuccessTask { snapshots ->
                val (products, catalogs) = snapshots!!
                val ratings = HashMap<String, Map<String, Double>>()
                val rated = HashSet<String>()
                for (d in products.documents) {
                    ratings[d.id] = if (d.getString("product_code") == code) counts.also { rated += d.id }
                    else (d.get("ratings") as? Map<*, *>).orEmpty().entries
                        .associate { (k, v) -> k.toString() to ((v as? Number)?.toDouble() ?: 0.0) }
                }
                if (rated.isEmpty()) throw FirebaseFunctionsException("No product with product_code $code", Code.NOT_FOUND)
                val batch = db.batch()
                val answer = ArrayList<HashMap<String, Any>>()
                for (c in catalogs.documents) {
                    val ids = (c.get("products") as? Map<*, *>)?.values?.map { it.toString() } ?: continue
                    if (ids.none { it in rated }) continue
                    var count = 0.0
                    var stars = 0.0
                    for (id in ids) ratings[id]?.forEach { (star, n) ->
                        star.toIntOrNull()?.takeIf { it in 1..5 }?.let { count += n; stars += it * n }
                    }
                    val summary = hashMapOf<String, Any>("rating" to if (count > 0) stars / count else 0.0, "rating_count" to count)
                    batch.set(db.collection("catalog").document(c.id), summary, SetOptions.merge())
                    answer += HashMap(summary).apply { put("catalog_id", c.id) }
                }
                batch.commit().continueWith<Any?> { it.result; answer }
            }
    }
}
