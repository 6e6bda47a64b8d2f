/*
 * Shows a rates image fetched from a fixed remote address in a ZoomableImageView, loaded through
 * Picasso, with a progress bar that is hidden on a timer rather than when the load completes.
 */
package com.brivalin

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

class DeliveryRatesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_rates)

        // Portrait is locked on every API level except 26 (O), where the requested orientation is
        // left unchanged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val rateImageUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/shipping-rates.jpg?alt=media&token=YOUR_DOWNLOAD_TOKEN"
        val imageView = findViewById<ZoomableImageView>(R.id.rateImage)
        if (rateImageUrl.isNotEmpty()) {
            Picasso.get().load(rateImageUrl).into(imageView)

            // Hide the loading indicator after a fixed delay
            Handler().postDelayed({
                // Runs on the main thread 1000 ms after the load is started, whether or not
                // Picasso has finished.
                findViewById<ProgressBar>(R.id.rate_loading).visibility = View.GONE
            }, 1000)

        }

    }
}
