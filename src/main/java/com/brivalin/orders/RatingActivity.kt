/*
 * Shows a bottom card where the user rates an item from one to five stars, plus a reason dropdown
 * and comment field for ratings of two or less. The card can be dragged, snaps back or dismisses
 * on release, and a tap outside slides it away and finishes. File-level variables carry the screen
 * height, drag offset, drag lock, current item and chosen reason between onCreate, the touch
 * listener, onItemSelected and updateRating. On submit, updateRating writes the rating into the
 * receipt and increments the product's star histogram in a Firestore transaction. It then calls a
 * Cloud Function with the counts and returns the rated item as the result.
 */
package com.brivalin.orders

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivalin.R
import com.brivalin.models.CartItemData
import com.brivalin.models.ProductData
import com.brivalin.models.afterTextChangedDelayed
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import kotlin.math.ceil

/**
 * Display height in pixels, set in onCreate; the card's resting top is this value minus the card
 * height.
 */
var height = 0
/**
 * Offset from the finger's raw Y to the card's top, so the card follows the finger without
 * jumping.
 */
var posY = 0F
/**
 * Cleared after each snap or dismiss and set back by a delayed post, so moves are ignored until
 * the animation has played.
 */
var isDraggingEnabled = true

/**
 * Top-level, so it is shared by every instance and replaced on each onCreate.
 */
var itemData = CartItemData()

/**
 * Written only by onItemSelected and read by updateRating, which stores it only for ratings of two
 * or less.
 */
var reason = ""
var comment = ""

class RatingActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Calls the callable function with the given map and casts its returned data to a list of
     * maps; a result of any other shape makes the returned task fail.
     */
    private fun handleUpdateRatings(data: HashMap<String, Any>): Task<ArrayList<HashMap<String, Any>>> {
        return Firebase.functions.getHttpsCallable("handle_product_rating")
            .call(data)
            .continueWith { task ->
                task.result?.data as ArrayList<HashMap<String, Any>>
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rating)

        // Portrait is requested on every SDK level except API 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // A missing extra falls back to an empty CartItemData.
        itemData = intent.getParcelableExtra(OrderDetailsActivity.ORDER_DETAIL) ?: CartItemData()
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        height = displayMetrics.heightPixels
        // An item that already has a rating gets its stars and label restored; above two the
        // submit button slides into place, otherwise the reason and comment fields are shown.
        if (itemData.rating > 0.0) {
            findViewById<RatingBar>(R.id.ratingBar).rating = itemData.rating.toFloat()
            handleLabel()
            if (itemData.rating > 2) {
                findViewById<Button>(R.id.submit_rating)
                    .animate()
                    .translationY(0f)
                    .setDuration(50)
            } else {
                findViewById<RelativeLayout>(R.id.poor_rating_reason)
                    .visibility = View.VISIBLE
                findViewById<EditText>(R.id.poor_rating_comment)
                    .visibility = View.VISIBLE
            }
        }

        findViewById<ConstraintLayout>(R.id.rate_overlay_screen)
            .animate()
            .translationY(0f)
            .setDuration(350)
        // Consume clicks on the card so they don't reach the parent view
        findViewById<ConstraintLayout>(R.id.rate_overlay_screen)
            .setOnClickListener { }
        // A tap anywhere on the backdrop slides the card down and finishes the activity after 500
        // ms.
        findViewById<ConstraintLayout>(R.id.rate_parentView).setOnClickListener {
            handleHideAndFinishAnimation()
        }

        findViewById<RatingBar>(R.id.ratingBar).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (fromUser) {
                // Partial stars round up, e.g. 2.5 becomes 3, and the rounded value is stored on
                // itemData.
                ratingBar.rating = ceil(rating.toDouble()).toFloat()
                itemData.rating = ratingBar.rating.toDouble()
                if (ratingBar.rating > 2) {
                    findViewById<Button>(R.id.submit_rating)
                        .animate()
                        .translationY(0f)
                        .setDuration(100)
                    findViewById<RelativeLayout>(R.id.poor_rating_reason)
                        .visibility = View.GONE
                    findViewById<EditText>(R.id.poor_rating_comment)
                        .visibility = View.GONE
                } else {
                    findViewById<RelativeLayout>(R.id.poor_rating_reason)
                        .visibility = View.VISIBLE
                    findViewById<EditText>(R.id.poor_rating_comment)
                        .visibility = View.VISIBLE
                    // For a low rating, the submit button shows only if a reason other than the
                    // placeholder at position 0 is chosen; otherwise it is pushed 190 px down.
                    if (findViewById<Spinner>(R.id.poor_rating_reason_dropdown).selectedItemPosition != 0) {
                        findViewById<Button>(R.id.submit_rating)
                            .animate()
                            .translationY(0f)
                            .setDuration(350)
                    } else {
                        findViewById<Button>(R.id.submit_rating)
                            .animate()
                            .translationY(190.0f)
                            .setDuration(50)
                    }
                }
                handleLabel()
            }
        }

        // Entry 0 is the placeholder: onItemSelected matches it by text and the rating listener by
        // position 0, and both treat it as no reason.
        val items = listOf(
            "Kya issue hoa?",
            "Wrong item(s) sent",
            "Customer not satisfied",
            "Material quality is not good",
            "Received a defective product",
            "Product color is not the same",
            "Product design is not the same",
            "Product size is not the same",
            "Packaging is not good",
            "Delivery took longer than expected",
            "Other"
        )
        val spinnerArrayAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        findViewById<Spinner>(R.id.poor_rating_reason_dropdown).adapter = spinnerArrayAdapter
        findViewById<Spinner>(R.id.poor_rating_reason_dropdown).onItemSelectedListener = this

        findViewById<EditText>(R.id.poor_rating_comment)
            .afterTextChangedDelayed {
            }

        findViewById<ConstraintLayout>(R.id.rate_overlay_screen)
            .setOnTouchListener { view, event ->
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                val height = displayMetrics.heightPixels
                val overlayCard = findViewById<ConstraintLayout>(R.id.rate_overlay_screen)
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (view != null) {
                            // posY is the card top minus the finger Y; e.g. top 1200 and finger
                            // 1250 give -50, so a finger at 1300 puts the top at 1250.
                            posY = view.y - event.rawY
                            if (!isDraggingEnabled) return@setOnTouchListener false
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val layoutParams = overlayCard.layoutParams
                        // Dragged above its resting top, the card is pinned there and drags are
                        // locked for 475 ms.
                        if (view.y < height - findViewById<ConstraintLayout>(R.id.rate_overlay_screen).height) {
                            view.y = (height - findViewById<ConstraintLayout>(R.id.rate_overlay_screen).height).toFloat()
                            isDraggingEnabled = false
                            Handler().postDelayed({
                                isDraggingEnabled = true
                            }, 475)
                        } else if (isDraggingEnabled &&
                            event.rawY + posY >= height - findViewById<ConstraintLayout>(R.id.rate_overlay_screen).height
                        ) {
                            // Follows the finger only while dragging is allowed and the new top
                            // stays at or below the resting top.
                            view.animate().y(event.rawY + posY).setDuration(0).start()
                            overlayCard.layoutParams = layoutParams
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        posY = view.y - event.rawY
                        // A release more than 100 px below rest dismisses, otherwise the card
                        // snaps back; with height 2000 and card height 800, rest is 1200, so a
                        // release at 1350 finishes, one at 1250 snaps back, and exactly 1300 takes
                        // the dismiss branch.
                        if (view.y >= height - findViewById<ConstraintLayout>(R.id.rate_overlay_screen).height + 100) {
                            handleHideAndFinishAnimation()
                            isDraggingEnabled = false
                            Handler().postDelayed({
                                isDraggingEnabled = true
                            }, 900)
                        } else if (view.y <= height - findViewById<ConstraintLayout>(R.id.rate_overlay_screen).height + 100) {
                            handleShowAnimation()
                            isDraggingEnabled = false
                            Handler().postDelayed({
                                isDraggingEnabled = true
                            }, 500)
                        }
                    }
                    else -> return@setOnTouchListener false
                }
                // Down, move and up events are consumed; any other action returns false from the
                // else branch above.
                return@setOnTouchListener true
            }

        findViewById<Button>(R.id.submit_rating)
            .setOnClickListener {
                updateRating(itemData)
            }
    }

    fun handleLabel() {
        val labels = listOf("Poor", "Average", "Good", "Very Good", "Excellent")
        // rating.toInt() - 1 indexes labels, so 4 stars gives index 3, "Very Good", shown in
        // quotes.
        findViewById<TextView>(R.id.ratingLabel).text =
            "\"" + labels[findViewById<RatingBar>(R.id.ratingBar).rating.toInt() - 1] + "\""
    }

    /**
     * Hides the button behind a progress bar, writes the receipt fields, then runs the product
     * transaction; only its success returns the item and finishes, while failure restores the
     * button for another try.
     */
    fun updateRating(itemData: CartItemData) {
        findViewById<ProgressBar>(R.id.rating_loading).visibility = View.VISIBLE
        findViewById<Button>(R.id.submit_rating).animate()
            .translationY(190f)
            .setDuration(150)
        var product_code: String
        val productDataRef: DocumentReference
        // Star histogram keyed "1" to "5", sent whole to the product document and to the function.
        val productDataInfo = hashMapOf(
            "5" to 0.0,
            "4" to 0.0,
            "3" to 0.0,
            "2" to 0.0,
            "1" to 0.0
        )
        // Dotted paths update only the fields under this item's entry in the receipt's items map;
        // the server fills in the timestamp.
        val receiptUpdateMap = hashMapOf<String, Any>(
            "items.${itemData.item_id}.rating_time" to FieldValue.serverTimestamp(),
            "items.${itemData.item_id}.rating" to itemData.rating
        )
        // Ratings of two or less store the reason even when it is empty; the comment is stored
        // only when text was typed.
        if (itemData.rating <= 2) {
            receiptUpdateMap["items.${itemData.item_id}.reason"] = reason
            if (findViewById<EditText>(R.id.poor_rating_comment).text.isNotEmpty()) {
                receiptUpdateMap["items.${itemData.item_id}.rating_comment"] =
                    findViewById<EditText>(R.id.poor_rating_comment).text.toString()
            }
        }
        // This update is not awaited, so the product transaction runs whether or not it succeeds.
        Firebase.firestore.collection("receipts").document(itemData.receipt_id)
            .update(receiptUpdateMap)
        productDataRef = Firebase.firestore.collection("product").document(itemData.product_id)
        product_code = ""
        // Firestore may run this function more than once on contention, and each run reads the
        // product document again.
        Firebase.firestore.runTransaction<Void> {
            val currentData = it[productDataRef]
            val ratingKey = itemData.rating
            // If the document is missing or can't be mapped, the progress bar and button are reset
            // and the function returns without writing.
            val productModel = currentData.toObject<ProductData>() ?: run {
                findViewById<ProgressBar>(R.id.rating_loading).visibility = View.GONE
                findViewById<Button>(R.id.submit_rating)
                    .animate()
                    .translationY(0f)
                    .setDuration(50)
                return@runTransaction null
            }
            product_code = productModel.product_code
            val ratings = productModel.ratings
            if (ratings.isEmpty()) {
                // A product with no ratings gets the zeroed map with one vote, e.g. a rating of 4
                // gives "4" as 1.0 and the rest 0.0.
                productDataInfo[ratingKey.toInt().toString()] = 1.0
                it.update(productDataRef, "ratings", productDataInfo)
            } else {
                // Stored counts overwrite the zeros and any extra keys are kept, then the chosen
                // star is incremented, e.g. a stored "4" of 3.0 becomes 4.0; the whole map
                // replaces the ratings field.
                for ((key, value) in ratings) {
                    productDataInfo[key.toString()] = value
                }
                productDataInfo[ratingKey.toInt().toString()] =
                    productDataInfo[ratingKey.toInt().toString()]?.plus(1) ?: return@runTransaction null
                it.update(productDataRef, "ratings", productDataInfo)
            }
            null
        }.addOnSuccessListener {
            // The counts plus product_code go to the function, whose task is not awaited before
            // the result is set and the activity finishes.
            val map = HashMap<String, Any>()
            map.putAll(productDataInfo)
            map["product_code"] = product_code
            handleUpdateRatings(map)
            setResult(RESULT_OK, Intent().putExtra(OrderDetailsActivity.ORDER_DETAIL, itemData))
            finish()
        }.addOnFailureListener {
            findViewById<ProgressBar>(R.id.rating_loading).visibility = View.GONE
            findViewById<Button>(R.id.submit_rating)
                .animate()
                .translationY(0f)
                .setDuration(50)
        }
    }

    fun handleShowAnimation() {
        val overlayCard = findViewById<ConstraintLayout>(R.id.rate_overlay_screen)
        val layoutParams =
            overlayCard.layoutParams
        overlayCard.layoutParams = layoutParams
        // Resting top: the card's bottom edge meets the bottom of the display.
        val y = height - findViewById<ConstraintLayout>(R.id.rate_overlay_screen).height
        overlayCard.animate().y(y.toFloat())
            .setDuration(400)
            .start()
    }

    fun handleHideAndFinishAnimation(finishOnComplete: Boolean = true) {
        val overlayCard = findViewById<ConstraintLayout>(R.id.rate_overlay_screen)
        // Moving the top to the display height places the card fully below the screen; the 500 ms
        // finish delay outlasts the 400 ms animation.
        overlayCard.animate().y(height.toFloat())
            .setDuration(400)
            .start()
        if (finishOnComplete) Handler().postDelayed({ finish() }, 500)
    }

    /**
     * Shrinks the shown selection's text to 16 sp, then sets reason from the chosen entry and
     * slides the submit button in, or, for the placeholder, clears reason, pushes the button down
     * and greys the text.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        parent?.apply {
            if (childCount > 0)
                (getChildAt(0) as TextView).textSize = 16F
            if (selectedItem.toString() != "Kya issue hoa?") {
                reason = selectedItem.toString()
                this@RatingActivity.findViewById<Button>(R.id.submit_rating)
                    .animate()
                    .translationY(0f)
                    .setDuration(350)
            } else {
                reason = ""
                this@RatingActivity.findViewById<Button>(R.id.submit_rating)
                    .animate()
                    .translationY(190.0f)
                    .setDuration(350)
            }
        }
        if (position == 0) {
            (parent!!.getChildAt(0) as? TextView)?.setTextColor(Color.GRAY)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
