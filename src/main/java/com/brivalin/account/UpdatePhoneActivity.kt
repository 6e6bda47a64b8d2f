/*
 * Lets a signed-in user replace the phone number on their Firebase account in three stages driven
 * by two buttons. The register button normalizes and checks the typed number, then starts SMS
 * verification. onCodeSent stores the verification ID and swaps register for the code field and
 * the verify button. Verify turns the typed code into a credential for handleUpdatePhone, which
 * changes the auth record and, on success, calls handleAddUserToDatabase to copy the number into
 * two Firestore documents and finish with result 321. formattedPh carries the chosen number from
 * the first stage to the last.
 */
package com.brivalin.account

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.brivalin.R
import com.brivalin.registeration.LoginActivity
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import java.util.concurrent.TimeUnit

class UpdatePhoneActivity : AppCompatActivity() {
    /**
     * Read once when the activity is constructed; every later step acts on this user, and when it
     * is null handleUpdatePhone makes no request.
     */
    private val user = FirebaseAuth.getInstance().currentUser
    /**
     * Number sent for verification and later saved to Firestore; it starts as the current number
     * and changes only when a typed number passes the length check.
     */
    var formattedPh = ""
    /**
     * Current number, compared with the raw typed text to reject an unchanged entry.
     */
    var oldPhone = ""
    var auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Stays empty until onCodeSent fills it; the verify handler builds the credential from it.
     */
    var verificationID = ""
    var resendToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_phone)

        supportActionBar!!.title = ""

        // toString on a null phoneNumber gives the text null, so an account without a number
        // stores that string in both fields.
        user?.let {
            findViewById<EditText>(R.id.phone).setText(user.phoneNumber)
            formattedPh = user.phoneNumber.toString()
            oldPhone = user.phoneNumber.toString()
        }

        // One callback object serves every verifyPhoneNumber call made from the register button.
        val callback = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            }

            // The general message is shown first; the two checks below may replace it.
            override fun onVerificationFailed(e: FirebaseException) {
                findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorMsg).text = "Oops. Please try again. Make sure the phone number you're entering is valid."
                // Any failure re-enables register; these two exception types only change the
                // message set above.
                findViewById<TextView>(R.id.register).isEnabled = true
                if (e is FirebaseAuthInvalidCredentialsException) {
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorMsg).text = "Oops. Something went wrong."
                    findViewById<TextView>(R.id.register).isEnabled = true
                    // Invalid request
                } else if (e is FirebaseTooManyRequestsException) {
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorMsg).text = "Oops. Something went wrong on our end."
                    findViewById<TextView>(R.id.register).isEnabled = true
                    // The SMS quota for the project has been exceeded
                }
            }

            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                findViewById<TextView>(R.id.subHead).text = "A verification code was sent to $formattedPh"
                Toast.makeText(this@UpdatePhoneActivity, "A 6-digit code is sent to you via text", Toast.LENGTH_SHORT).show()
                // handleCodeInput, called next, shows the code field and verify button, and verify
                // reads this ID.
                verificationID = verificationId
                resendToken = token.toString()
                handleCodeInput()
            }

        }

        findViewById<TextView>(R.id.register).setOnClickListener {
            var ph = findViewById<EditText>(R.id.phone).text.toString()
            // Compared before any reformatting, so the check sees exactly what was typed.
            if (oldPhone == ph) {
                findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorMsg).text = "You entered the same number as before"
            } else {
                // A local number starting with 03 gets its leading 0 replaced by +92, so
                // 03001112223 (11 characters) becomes +923001112223 (13 characters), and the field
                // shows the result.
                if(ph.take(2) == "03"){
                    ph = "+92" + ph.substring(1)
                    findViewById<EditText>(R.id.phone).setText(ph);
                }
                // Only length is checked: 13 or more characters go on, while 0300111222 becomes
                // +92300111222, 12 characters, and stops here with the format hint.
                if(ph.length < 13){
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorMsg).text =
                        "The phone number is invalid. Try in an international format (E.164) For example: +923001112223"
                }else{
                    // Clears any earlier error before the request goes out.
                    findViewById<TextView>(R.id.errorMsg).visibility = View.GONE
                    formattedPh = ph
                    // Stays disabled while the request is pending; a failure re-enables it.
                    findViewById<TextView>(R.id.register).isEnabled = false
                    Toast.makeText(this@UpdatePhoneActivity, "Sending code...", Toast.LENGTH_SHORT)
                        .show()
                    val options = PhoneAuthOptions.newBuilder(auth)
                        .setPhoneNumber(formattedPh)       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(this)                 // Activity (for callback binding)
                        .setCallbacks(callback)          // OnVerificationStateChangedCallbacks
                        .build()
                    PhoneAuthProvider.verifyPhoneNumber(options)
                }
            }
        }
        findViewById<TextView>(R.id.verify).setOnClickListener {
            val code = findViewById<EditText>(R.id.otp).text.toString()
            // Any code of six or more characters goes on; the server decides whether it matches.
            if(code.length < 6){
                findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorMsg).text = "Please enter a valid 6-digit code."
            }else{
                findViewById<TextView>(R.id.errorMsg).visibility = View.GONE
                // Stays disabled until the auth update or the Firestore write reports a failure;
                // on success the activity finishes instead.
                findViewById<TextView>(R.id.verify).isEnabled = false
                auth = FirebaseAuth.getInstance()
                val credential = PhoneAuthProvider.getCredential(verificationID, code)
                Toast.makeText(this@UpdatePhoneActivity, "Verifying...", Toast.LENGTH_SHORT).show()
                handleUpdatePhone(credential)
            }
        }
    }

    private fun handleUpdatePhone(credential: PhoneAuthCredential) {
        // The listener is bound to this activity, so it is dropped if the activity stops before
        // the task completes.
        user?.updatePhoneNumber(credential)
            ?.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // The auth record already holds the new number here; the Firestore copy
                    // follows.
                    handleAddUserToDatabase()
                } else {
                    findViewById<TextView>(R.id.verify).isEnabled = true
                    // Every failure re-enables verify; the exception type picks the message, and
                    // only the recent-login case also offers a dialog.
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorMsg).text =
                            "The verification code entered was invalid."
                    } else if (task.exception is FirebaseAuthUserCollisionException) {
                        findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorMsg).text =
                            "An Account with this phone number already exists. Not you? Please report it."
                    } else if (task.exception is FirebaseAuthRecentLoginRequiredException) {
                        findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorMsg).text =
                            "Your last sign-in was some time ago. This is a security sensitive operation that requires you to have recently signed in."
                        AlertDialog.Builder(this@UpdatePhoneActivity)
                            .setTitle("Re-authentication required")
                            .setMessage("This is a security sensitive operation that requires you to have recently signed in. Please login again in order to make changes to your phone number.")
                            .setCancelable(true)
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Sign-in Again") { _, _ ->
                                val intent = Intent(this@UpdatePhoneActivity, LoginActivity::class.java)
                                // The current number goes to LoginActivity as an extra under
                                // HomeFragment.MENU_ITEM; Cancel only closes the dialog.
                                intent.putExtra(HomeFragment.MENU_ITEM, user.phoneNumber.toString())
                                startActivity(intent)
                            }.show()
                    } else {
                        findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorMsg).text =
                            "Oops. Something went wrong. Please try again."
                    }
                }
            }
    }

    internal fun handleAddUserToDatabase() {
        val uid = FirebaseAuth.getInstance().uid ?: ""
        val db = Firebase.firestore
        // Both writes use merge, so other fields in each document are kept, and the batch commits
        // them together or not at all.
        val batch = db.batch()
            .set(db.collection("users").document(uid).collection("private").document("details"), hashMapOf("phone_number" to formattedPh), SetOptions.merge())
            .set(db.collection("phone_numbers").document(uid), hashMapOf("phone_number" to formattedPh,), SetOptions.merge())

        Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show()

        batch.commit().addOnSuccessListener {
            Toast.makeText(applicationContext, "Saved Successfully!", Toast.LENGTH_LONG).show()

            // Result code 321 is handed to the launching activity before finishing.
            setResult(321)
            finish()
        }.addOnFailureListener {
            // Re-enables verify so the user can try again after the write fails.
            findViewById<TextView>(R.id.verify).isEnabled = true
            findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.errorMsg).text = "Oops. Something went wrong."
        }
    }

    /**
     * Switches the screen from number entry to code entry; called only from onCodeSent.
     */
    private fun handleCodeInput() {
        findViewById<EditText>(R.id.otp).visibility = View.VISIBLE
        findViewById<TextView>(R.id.register).visibility = View.GONE
        findViewById<TextView>(R.id.verify).visibility = View.VISIBLE
    }

}
