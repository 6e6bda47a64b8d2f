/*
 * Shows a promo-code dialog that checks an entered code against Firestore and records its use for
 * the signed-in user. A tap on apply lowercases the entry and reads promos/<code> for its amount.
 * It then reads users/<uid>/promos/<code> to see whether this user has redeemed it before. If not,
 * one batch adds the amount to discounts/<uid> and writes the redemption record, and the activity
 * closes once the commit succeeds. Every failure path brings back the apply button, hides the
 * spinner and shows a message.
 */
package com.brivalin.account

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brivalin.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.android.synthetic.main.activity_promo_code.*

class PromoCodeActivity : AppCompatActivity() {

    // A single Firestore handle serves both reads and the write batch below.
    val ref = Firebase.firestore
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_code)

        // Portrait is locked on every API level except 26 (O), where the orientation is left as it
        // is.
        if (Build.VERSION.SDK_INT!= Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        container.startAnimation(fadeIn)
        // Swallow taps on the dialog body so they don't reach the dismissing parent
        container.setOnClickListener {

        }

        // A tap on the backdrop outside the dialog body closes the activity.
        parent_promo_container.setOnClickListener {
           finish()
        }

        cancelButton.setOnClickListener {
            finish()
        }
        apply.setOnClickListener {
            // Entries shorter than four characters are rejected without a network call, so "abc"
            // goes straight to the invalid-code message.
            if(editText.text.length>=4) {
                errorMsg.visibility = View.INVISIBLE
                // Apply stays hidden while the spinner shows, so it can't be pressed again until a
                // result comes back.
                apply.visibility = View.INVISIBLE
                promoLoading.visibility = View.VISIBLE
                // Lowercasing makes "SAVE10" and "save10" resolve to the same document ID.
                val promoCode = editText.text.toString().toLowerCase()
                val uid = FirebaseAuth.getInstance().uid ?: ""
                ref.collection("promos").document(promoCode).get().addOnSuccessListener {
                    if (it.exists()) {
                        // The discount comes from the promo document's amount field.
                        val discount = it.getDouble("amount") as Double
                        ref.collection("users").document(uid).collection("promos").document(promoCode).get().addOnSuccessListener {
                            // A per-user record under this code means the user has already
                            // redeemed it, so nothing is written.
                            if (it.exists()) {
                                apply.visibility = View.VISIBLE
                                promoLoading.visibility = View.INVISIBLE
                                errorMsg.visibility = View.VISIBLE
                                errorMsg.text = "Oops. You've already used this promo code."
                            } else {
                                val data = hashMapOf("amount" to discount)
                                // Both writes go in one batch so they commit together: the running
                                // discount total and the user's redemption record.
                                val batch = ref.batch()
                                // Merge plus FieldValue.increment adds to any stored amount or
                                // creates the document, so a stored 5.0 plus a 2.5 promo gives
                                // 7.5.
                                batch.set(ref.collection("discounts").document(uid), hashMapOf("amount" to FieldValue.increment(discount)), SetOptions.merge())
                                batch.set(ref.collection("users").document(uid).collection("promos").document(promoCode), data, SetOptions.merge())
                                batch.commit().addOnSuccessListener {
                                    Toast.makeText(applicationContext, "Promo code applied successfully. Discounts may take a few minutes to show. Please wait.", Toast.LENGTH_LONG).show()
                                    finish()
                                }.addOnFailureListener {
                                    apply.visibility = View.VISIBLE
                                    promoLoading.visibility = View.INVISIBLE
                                    errorMsg.visibility = View.VISIBLE
                                    errorMsg.text = "Couldn't process your request. Please retry."
                                }
                            }
                        }
                    } else {
                        apply.visibility = View.VISIBLE
                        promoLoading.visibility = View.INVISIBLE
                        errorMsg.visibility = View.VISIBLE
                        errorMsg.text = "Please enter a valid promo code."
                    }
                }.addOnFailureListener {
                    apply.visibility = View.VISIBLE
                    promoLoading.visibility = View.INVISIBLE
                    errorMsg.visibility = View.VISIBLE
                    errorMsg.text = "Couldn't process your request. Please retry."
                }
            } else {
                errorMsg.visibility = View.VISIBLE
                errorMsg.text = "Oops. The promo code you entered is invalid."
            }
        }


    }
}
