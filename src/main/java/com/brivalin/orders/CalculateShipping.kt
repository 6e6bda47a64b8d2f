package com.brivalin.orders

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brivalin.CitySelectorActivity
import com.brivalin.DeliveryRatesActivity
import com.brivalin.R
import com.brivalin.models.CalculateShippingData
import com.brivalin.ui.home.HomeFragment
import java.io.IOException
import kotlin.math.ceil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Delivery estimate for one catalogue or product (CalculateShippingData). The reseller picks the
 * customer's city; the courier's tariff for the supplier's city, that city, the average weight and
 * the highest price as cash on delivery becomes HomeFragment.DELIVERY_FEE (rounded up to the next
 * multiple of 5, as at checkout) and the city's code HomeFragment.DELIVERY_CITY. Then the screen
 * finishes with RESULT_OK, and the caller's rows re-read both.
 */
class CalculateShipping : AppCompatActivity() {

    val cityRequestCode = 2021
    var shippingData = CalculateShippingData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculate_shipping)
        shippingData = intent.getParcelableExtra(HomeFragment.MENU_ITEM) ?: CalculateShippingData()

        findViewById<ImageView>(R.id.back_btn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.shipping_city).setOnClickListener {
            startActivityForResult(Intent(this, CitySelectorActivity::class.java), cityRequestCode)
        }
        findViewById<TextView>(R.id.delivery_rates).setOnClickListener {
            startActivity(Intent(this, DeliveryRatesActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The city picker returns the city's position in citiesList; position 0 is the prompt.
        val cityPos = data?.getIntExtra(HomeFragment.MENU_ITEM, -1) ?: -1
        if (requestCode == cityRequestCode && resultCode == Activity.RESULT_OK && cityPos > 0 && cityPos < cityCodes.size) {
            findViewById<TextView>(R.id.shipping_city).text = citiesList[cityPos]
            handleGetEstimate(cityCodes[cityPos])
        }
    }

    fun handleGetEstimate(destinationCity: String) {
        val weight = shippingData.avg_weight.toDoubleOrNull() ?: 0.0
        if (shippingData.supplier_city.isEmpty() || weight <= 0) {
            handleShowErrorMsg("Couldn't calculate delivery charges for this item.")
            return
        }
        findViewById<TextView>(R.id.shipping_error).visibility = View.GONE
        findViewById<ProgressBar>(R.id.shipping_loading).visibility = View.VISIBLE

        // The same request as CheckoutActivity's estimate, for one item at the highest price.
        val body = JSONObject()
            .put("origin", shippingData.supplier_city)
            .put("destination", destinationCity)
            .put("service", "BE")
            .put("weight", weight.toString())
            .put("cod_amount", "${shippingData.price_max.toInt()}.00")
            .toString()
        val request = Request.Builder()
            .url(CheckoutActivity.TARIFF_URL)
            .addHeader("Authorization", Credentials.basic("YOUR_API_USER", "YOUR_API_PASSWORD"))
            .method("POST", body.toRequestBody("text/plain".toMediaTypeOrNull()))
            .build()

        // OkHttp answers on its own thread, so the views and the result are set on the UI thread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val rate = runCatching {
                    val json = JSONObject(response.body?.string() ?: "")
                    if (json.get("status") == "1") json.getJSONObject("response").getString("rate").toDouble() else null
                }.getOrNull()
                runOnUiThread {
                    if (rate != null) {
                        HomeFragment.DELIVERY_FEE = ceil(rate / 5) * 5
                        HomeFragment.DELIVERY_CITY = destinationCity
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else handleShowErrorMsg("Couldn't calculate delivery charges. Please try again.")
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { handleShowErrorMsg("Couldn't calculate delivery charges. Please try again.") }
            }
        })
    }

    fun handleShowErrorMsg(message: String) {
        findViewById<ProgressBar>(R.id.shipping_loading).visibility = View.GONE
        findViewById<TextView>(R.id.shipping_error).text = message
        findViewById<TextView>(R.id.shipping_error).visibility = View.VISIBLE
    }
}
