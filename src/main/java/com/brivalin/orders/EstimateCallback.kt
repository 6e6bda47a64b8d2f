package com.brivalin.orders

import java.io.IOException

import kotlin.math.ceil

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * OkHttp calls back off the main thread, so all view work is posted through runOnUiThread.
 */
class EstimateCallback(internal val activity: CheckoutActivity) : Callback {
    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string()
        // An error page, an empty or a non-JSON body brings no estimate: it fails as a request does.
        val bodyJson = try { JSONObject(body) } catch (e: JSONException) { return onFailure(call, IOException(e)) }
        if ((bodyJson.has("response")) && (!bodyJson.isNull("response"))){
            val rtsResponse = bodyJson.getJSONObject("response")
            // status must be the JSON string "1". A numeric 1 comes back as an Integer and does
            // not match.
            if (bodyJson.get("status") == "1") {
                if (rtsResponse.has("rate")){
                    // rate must be a JSON string. A numeric rate throws ClassCastException here.
                    val price = rtsResponse.get("rate") as String
                    // round the rate up to the next multiple of 5
                    val deliveryFee = price.toDouble() / 5
                    // For example, rate "132" gives 26.4, ceil gives 27, and the fee becomes 135.
                    // A rate of "130" stays 130.
                    val roundUpDelivery = ceil(deliveryFee)*5

                    activity.deliveryFee = roundUpDelivery.toInt()
                    activity.checkoutItem.delivery_fee = roundUpDelivery
                    activity.shippingCalculated = true
                    activity.runOnUiThread(EstimateResponseRunnable(this))
                }
            }
        }

        // hide loading dialog
        activity.loadingDialog.hideLoadingDialog()
    }

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(EstimateFailureRunnable(this))
    }
}
