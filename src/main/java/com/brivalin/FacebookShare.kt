/*
 * Presents a bottom overlay of share targets that the user can drag, snap back or dismiss, and
 * sends the ShareData from the launching intent to one of two app packages. onCreate wires the
 * slide-in, the outside-tap dismissal and a touch listener whose down, move and up handling keep
 * the overlay at or below a top limit, sharing posY and isDraggingEnabled across events.
 * handleShowAnimation and handleHideAndFinishAnimation both read the height field, so they rely on
 * onCreate having set it. handleShare ends the activity after a share attempt.
 */
package com.brivalin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.brivalin.models.ShareData
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.isAppInstalled

class FacebookShare : AppCompatActivity() {

    /**
     * Screen height in pixels, 0 until onCreate measures it; both animation methods compute their
     * target y from it.
     */
    var height = 0

    /**
     * Cleared after each snap or clamp and restored by a delayed Handler post (475, 500 or 900
     * ms), so move events are ignored while the overlay animates.
     */
    var isDraggingEnabled: Boolean = true

    /**
     * Offset between the overlay's y and the finger's rawY, taken on down and up; move places the
     * view at rawY + posY so it keeps the grab point, e.g. y 800 and rawY 900 give -100, and a
     * finger at 950 then puts y at 850.
     */
    var posY: Float = 0f

    var shareData: ShareData = ShareData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook_share)

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Falls back to a default ShareData when the extra is absent.
        shareData = intent.getParcelableExtra<ShareData>(HomeFragment.MENU_ITEM) ?: ShareData()

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        height = displayMetrics.heightPixels

        // Entry animation: the overlay's translation is brought to 0 over 350 ms.
        findViewById<ConstraintLayout>(R.id.facebook_overlay_screen).animate().translationY(0F).setDuration(350L)
        // The empty listener makes the overlay clickable, so taps on it are consumed there and do
        // not reach the parent's dismissing click listener.
        findViewById<ConstraintLayout>(R.id.facebook_overlay_screen).setOnClickListener { }
        findViewById<ConstraintLayout>(R.id.facebook_parentView).setOnClickListener {
            this.handleHideAndFinishAnimation()
        }

        findViewById<ConstraintLayout>(R.id.facebook_overlay_screen).setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                // Shadows the height field with a fresh measurement on every event.
                val height: Int = displayMetrics.heightPixels

                val params: ViewGroup.LayoutParams = findViewById<ConstraintLayout>(
                        R.id.facebook_overlay_screen).layoutParams
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (v != null) {
                            // When dragging is disabled the down event is not consumed here and
                            // falls through to the view's own handling.
                            posY = v.y - event.rawY
                            if (!isDraggingEnabled) {
                                return false
                            }
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The limit is height minus overlay height, the y at which the overlay's
                        // bottom meets the screen bottom; with height 2000 and overlay 800 it is
                        // 1200, and a view above that is put back at 1200 while drags pause for
                        // 475 ms.
                        if (v!!.y < height - findViewById<ConstraintLayout>(R.id.facebook_overlay_screen).height) {
                            v.y = (height - findViewById<ConstraintLayout>(
                                    R.id.facebook_overlay_screen).height).toFloat()
                            isDraggingEnabled = false
                            Handler().postDelayed({
                                isDraggingEnabled = true
                            }, 475L)
                        } else if (isDraggingEnabled) {
                            // Only positions at or below the limit are applied, instantly since
                            // the duration is zero.
                            if (event.rawY + posY >= height - findViewById<ConstraintLayout>(
                                            R.id.facebook_overlay_screen).height) {
                                v.animate().y(event.rawY + posY).setDuration(0).start()
                                findViewById<ConstraintLayout>(
                                        R.id.facebook_overlay_screen).layoutParams = params
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        posY = v!!.y - event.rawY

                        // Release at or below limit + 100 (1300 in the example) dismisses and
                        // finishes; any higher position snaps back to the limit.
                        if (v.y >= height - findViewById<ConstraintLayout>(
                                        R.id.facebook_overlay_screen).height + 100
                        ) {
                            this@FacebookShare.handleHideAndFinishAnimation()
                            isDraggingEnabled = false
                            Handler().postDelayed({
                                isDraggingEnabled = true
                            }, 900L)
                        } else if (v.y <= height - findViewById<ConstraintLayout>(
                                        R.id.facebook_overlay_screen).height + 100
                        ) {
                            this@FacebookShare.handleShowAnimation()
                            isDraggingEnabled = false
                            Handler().postDelayed({
                                isDraggingEnabled = true
                            }, 500L)
                        }
                    }
                    else -> return false
                }
                return true
            }
        })


        // The second share row and its divider are shown only when isAppInstalled reports the
        // messenger package.
        if (isAppInstalled(this, "com.facebook.orca")) {
            findViewById<TextView>(R.id.fb_mess).visibility = View.VISIBLE
            findViewById<View>(R.id.partition).visibility = View.VISIBLE
            var drawableCount = 0
            // compoundDrawables is ordered left, top, right, bottom; the counter also advances for
            // null slots, so index 2 stays the right-hand one.
            for (drawable in findViewById<TextView>(R.id.fb_mess).compoundDrawables) {
                // Tint only the right-hand compound drawable
                if (drawable != null && drawableCount == 2) {
                    drawable.colorFilter = PorterDuffColorFilter(Color.parseColor("#3b5998"), PorterDuff.Mode.SRC_IN)
                }
                drawableCount++
            }
        }

        findViewById<TextView>(R.id.fb_wall).setOnClickListener {
            this.handleShare("com.facebook.katana")
        }
        findViewById<TextView>(R.id.fb_mess).setOnClickListener {
            this.handleShare("com.facebook.orca")
        }
    }

    fun handleShare(packageName: String) {
        // With no files nothing is sent, no toast appears and the activity stays open.
        if (this.shareData.files.size > 0) {
            val i = Intent(Intent.ACTION_SEND)
            // The action set in the constructor is overwritten, so the files go out as
            // ACTION_SEND_MULTIPLE under EXTRA_STREAM, and the read grant lets the receiver open
            // those URIs.
            i.action = Intent.ACTION_SEND_MULTIPLE
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            i.putExtra(
                    Intent.EXTRA_TEXT,
                    this.shareData.description
            )
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, this.shareData.files)
            i.type = "image/*"
            try {
                i.setPackage(packageName)
                // If no activity in that package handles the intent nothing starts, yet the toast
                // and finish still run, as they also do after a caught exception.
                if (i.resolveActivity(packageManager) != null) {
                    startActivity(i)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            if (packageName == "com.facebook.katana") {
                Toast.makeText(this, "Sharing to Facebook...", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Sharing to Messenger...", Toast.LENGTH_LONG).show()
            }

            finish()
        }
    }

    fun handleShowAnimation() {
        val params: ViewGroup.LayoutParams = findViewById<ConstraintLayout>(
                R.id.facebook_overlay_screen
        ).layoutParams
        findViewById<ConstraintLayout>(
                R.id.facebook_overlay_screen
        ).layoutParams = params
        // Target y puts the overlay's bottom at the screen bottom, the same limit the touch
        // listener uses.
        val y = height - findViewById<ConstraintLayout>(
                R.id.facebook_overlay_screen
        ).height

        findViewById<ConstraintLayout>(R.id.facebook_overlay_screen).animate()
                .y(y.toFloat()).setDuration(400L).start()
    }

    /**
     * Slides the overlay to y = height, just off the bottom, and by default finishes 500 ms later,
     * 100 ms after the 400 ms animation ends.
     */
    fun handleHideAndFinishAnimation( finishOnComplete: Boolean = true) {

        findViewById<ConstraintLayout>(R.id.facebook_overlay_screen).animate().y(
                height.toFloat()).setDuration(400L).start()

        if (finishOnComplete) {
            Handler().postDelayed({
                finish()
            }, 500L)
        }
    }


}
