/*
 * Shows one image full-screen. The image address arrives as a string extra under
 * HomeFragment.MENU_ITEM, and Picasso loads it into fullImage. The screen is locked to portrait on
 * every API level except 26.
 */
package com.brivalin

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brivalin.ui.home.HomeFragment
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_view_image.*

class ViewImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_image)

        // Fixing the orientation on Android 8.0 (API 26) throws for translucent activities
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // A missing or empty extra skips loading, so fullImage stays as the layout defines it.
        val imgUrl = intent.getStringExtra(HomeFragment.MENU_ITEM)

        when {
            !imgUrl.isNullOrEmpty() -> Picasso.get().load(imgUrl).into(fullImage)
        }
    }
}
