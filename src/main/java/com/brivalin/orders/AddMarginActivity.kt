/*
 * Lets the user add a margin on top of a CheckoutItem's order total and hands the updated item
 * back to the caller. The item arrives as an intent extra, and its total is shown as subtotal plus
 * delivery fee minus the discount as clamped by handleDiscount. As the user types, the margin is
 * echoed into a second text view. Tapping confirm checks the input and opens a dialog with the
 * amount the customer pays. Only that dialog's confirm button writes the margin, sets RESULT_OK
 * with the item under HomeFragment.MENU_ITEM and finishes, while tapping outside the card hides
 * the keyboard and finishes without setting a result.
 */
package com.brivalin.orders

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivalin.R
import com.brivalin.models.CheckoutItem
import com.brivalin.ui.home.HomeFragment
import java.text.DecimalFormat

class AddMarginActivity : AppCompatActivity() {
    /**
     * Starts as a default item and is replaced in onCreate by the intent extra; the dialog's
     * confirm handler changes this same instance before returning it.
     */
    var checkoutItem = CheckoutItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_margin)

//        Locking the screen to portrait, except on API 26
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.custom_add_margin_dialog, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(true)
        // Built once and shown again on every valid confirm tap; its texts and button listeners
        // are rewritten on each tap, replacing the earlier ones.
        val marginDialog: AlertDialog = dialogBuilder.create()

        // With no extra under this key, a fresh default CheckoutItem is used instead.
        checkoutItem = intent.getParcelableExtra<CheckoutItem>(HomeFragment.MENU_ITEM) ?: CheckoutItem()

        // A margin of zero or less leaves the field empty; a positive one is truncated, so 250.75
        // shows as 250.
        if (checkoutItem.margin > 0) {
            val marginInt = checkoutItem.margin.toInt()
            findViewById<EditText>(R.id.add_margin_input).setText(marginInt.toString())
        }

//        Showing the current order total
        val orderTotal =
            checkoutItem.sub_total + checkoutItem.delivery_fee - handleDiscount(
                checkoutItem.discount,
                checkoutItem.sub_total,
                checkoutItem.delivery_fee
            )

        // No fraction digits, so fractional totals are rounded by DecimalFormat's default
        // half-even mode; 1234567.0 shows as "1,234,567".
        val formatter = DecimalFormat("#,###,###")

        findViewById<TextView>(R.id.order_total).text = "Rs ${formatter.format(orderTotal)}"

//        To give little time before the keyboard pops up
        Handler().postDelayed({
            findViewById<EditText>(R.id.add_margin_input).requestFocus()
            // handleShowKeyboard requests focus on the same field again before asking for the soft
            // keyboard.
            handleShowKeyboard()
        }, 50)

//        To dismiss keyboard and close when user taps somewhere else
        val parentLayout = findViewById<ConstraintLayout>(R.id.addMarginActivityParent)
        parentLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Dismiss the keyboard when parentLayout is clicked
                handleKeyboardDismiss()

//                adding a delay before finishing the activity
                Handler().postDelayed({
                    // No setResult is called on this path, so the caller gets the default
                    // cancelled result.
                    finish()
                }, 100)
            }
        })

//        Consuming clicks so they don't reach the parent layout
        val marginParent = findViewById<ConstraintLayout>(R.id.margin_parent)
        marginParent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })


        val confirmMargin = findViewById<ConstraintLayout>(R.id.confirm_margin)
        confirmMargin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // toIntOrNull gives null for empty text, non-digits and values beyond Int range,
                // so all of these reach the "Missing" message.
                val marginInt = findViewById<EditText>(R.id.add_margin_input).text.toString().toIntOrNull()

                if (findViewById<EditText>(R.id.add_margin_input).text.length <= 0 || marginInt == null) {
                    findViewById<TextView>(R.id.margin_error).visibility = TextView.VISIBLE
                    findViewById<TextView>(R.id.margin_error).text = "Missing Your margin"
                    return

                } else if (marginInt >= 10000) {
                    // The limit is exclusive: 9999 passes, 10000 shows this error.
                    findViewById<TextView>(R.id.margin_error).visibility = TextView.VISIBLE
                    findViewById<TextView>(R.id.margin_error).text = "Your margin can't exceed Rs10,000"
                    return
                }

                // Recomputed from checkoutItem, which is unchanged since onCreate, so it equals
                // the total shown on screen.
                val orderTotal =
                    checkoutItem.sub_total + checkoutItem.delivery_fee - handleDiscount(
                        checkoutItem.discount,
                        checkoutItem.sub_total,
                        checkoutItem.delivery_fee
                    )

                val formatter = DecimalFormat("#,###,###")

                // A total of 950 and a margin of 250 give "1,200".
                val customerTotal = formatter.format(orderTotal + marginInt)

                val marginEarnedVal = formatter.format(marginInt)

                handleKeyboardDismiss()

                marginDialog.show()

                dialogView.findViewById<TextView>(R.id.margin_title).text = "Total amount to collect from customer = Rs $customerTotal/-"
                dialogView.findViewById<TextView>(R.id.customer_total).text = "Your customer will pay Rs$customerTotal"
                dialogView.findViewById<TextView>(R.id.margin_earned_value).text = "Rs$marginEarnedVal"

                // Reassigned on each confirm tap, so these handlers use the marginInt from the
                // latest tap.
                dialogView.findViewById<Button>(R.id.cancel_margin).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
//                        Dismissing the previous dialog
                        marginDialog.dismiss()

                        handleShowKeyboard()
                        findViewById<EditText>(R.id.add_margin_input).requestFocus()

                    }
                })

                dialogView.findViewById<Button>(R.id.confirm_margin_btn).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {        
//                        Dismissing the previous dialog
                        marginDialog.dismiss()

                        // Stored as a Double on the shared checkoutItem, so reopening this screen
                        // with the returned item pre-fills the field.
                        checkoutItem.margin = marginInt.toDouble()

                        // Uses the same key the item was read from, so the caller reads it back
                        // the same way.
                        setResult(RESULT_OK, Intent().putExtra(HomeFragment.MENU_ITEM, checkoutItem))

                        finish()
                    }
                })
            }
        })


        findViewById<EditText>(R.id.add_margin_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Any edit clears an earlier validation message until confirm is tapped again.
                findViewById<TextView>(R.id.margin_error).visibility = TextView.INVISIBLE

//                Storing the input value as an integer
                val marginInt = findViewById<EditText>(R.id.add_margin_input).text.toString().toIntOrNull()

                // Text that fails to parse, including empty text, shows "Rs 0" rather than an
                // error.
                if (marginInt != null) {
                    // Format the number and assign it to the subTotal textview
                    findViewById<TextView>(R.id.subTotalPrice).text = "Rs ${formatter.format(marginInt)}"
                } else {
//                    If user removes all value it will be set to Rs 0
                    findViewById<TextView>(R.id.subTotalPrice).text = "Rs 0"
                }
            }
        })
    }



    /**
     * Clears focus and hides the keyboard using the focused view's window token; it does nothing
     * when no view has focus.
     */
    fun handleKeyboardDismiss(){
//        To hide the keyboard
        // Get the current focused view
        val view: View? = currentFocus

        // If the view is not null, clear the focus and hide the keyboard
        if (view != null) {
            view.clearFocus()
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun handleShowKeyboard(){
        findViewById<EditText>(R.id.add_margin_input).requestFocus()
        // SHOW_IMPLICIT asks for the keyboard as a non-explicit request, and the platform may
        // decline to show it.
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(findViewById(R.id.add_margin_input), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Caps the discount at sub_total plus deliveryFee and truncates the result to Int; a discount
     * of 1500 against 1000 plus 150 yields 1150, and a discount of 99.9 yields 99.
     */
    fun handleDiscount(discount: Double, sub_total: Double, deliveryFee: Double): Int{
        val orderTotal = sub_total + deliveryFee

        return if(discount > orderTotal){
            orderTotal.toInt()
        }else {
            discount.toInt()
        }
    }
}
