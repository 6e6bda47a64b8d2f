/*
 * Completes phone sign-in for a user passed in from the signup screen. The typed SMS code is
 * combined with the stored verification ID into a credential and sent to Firebase Authentication.
 * On success, a user flagged as new gets profile and phone documents written to Firestore in one
 * batch and moves to onboarding, while an existing user goes straight to the home screen. Failures
 * re-enable the button, hide the progress bar and may show an error. The userData field, set in
 * onCreate, is read by each later step, and auth must be assigned by the click handler before
 * signInWithPhoneAuthCredential runs.
 */
package com.brivalin.registeration

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.brivalin.HomeActivity
import com.brivalin.R
import com.brivalin.models.NewUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class VerifyPhoneActivity : AppCompatActivity() {

    /**
     * Read by the sign-in callback and the Firestore batch, and forwarded to OnboardingActivity.
     */
    lateinit var userData: NewUser
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_phone)

        // Uses the same extra key as SignupActivity; a missing extra gives a default NewUser
        // instead of leaving the field unset.
        userData = intent.getParcelableExtra<NewUser>(SignupActivity.USER_PH)
            ?: NewUser()

        // Captured once, so every tap pairs this same ID with whatever code is currently typed.
        val verificationID = userData.verificationID

        findViewById<TextView>(R.id.subHead).text = "A 6-digit code was sent to ${userData.phoneNumber}"
        val loginBtn = findViewById<Button>(R.id.register)

        loginBtn.setOnClickListener {
            val code = findViewById<EditText>(R.id.phone).text.toString()
            // Only the length is checked. "12345" is rejected here, while "123456" or any longer
            // text goes on to Firebase, which decides whether it matches.
            if(code.length < 6) {
                findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorMsg).text = "Please enter a valid 6-digit code."
                return@setOnClickListener
            } else {
                findViewById<TextView>(R.id.errorMsg).visibility = View.GONE
                // Disabled so a second sign-in cannot start while one is pending; the failure
                // paths turn it back on.
                loginBtn.isEnabled = false
                // Assigns the lateinit auth field that signInWithPhoneAuthCredential reads, so
                // this must happen before that call.
                auth = FirebaseAuth.getInstance()
                val credential = PhoneAuthProvider.getCredential(verificationID, code)
                Toast.makeText(this, "Verifying...", Toast.LENGTH_SHORT).show()
                findViewById<ProgressBar>(R.id.verify_loading).visibility = View.VISIBLE
                handleKeyboardDismiss()
                signInWithPhoneAuthCredential(credential)
            }
        }
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val user = task.result?.user
                if(user != null) {
                    // isNewUser comes from the data handed over by the previous screen, not from
                    // the Firebase sign-in result.
                    if(userData.isNewUser) {
                        Toast.makeText(this, "Please wait while we create your Account...", Toast.LENGTH_LONG).show()
                        handleAddUserToDatabase()
                    } else {
                        Toast.makeText(this, "Logging in...", Toast.LENGTH_SHORT).show()
                        handleLogNewSignIn()
                    }
                }
            } else {
                findViewById<Button>(R.id.register).isEnabled = true
                // Sign in failed, display a message and update the UI
                findViewById<ProgressBar>(R.id.verify_loading).visibility = View.GONE
                // Any other exception only restores the button and spinner, with no message shown.
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    // The verification code entered was invalid
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorMsg).text = "The verification code entered was invalid."
                }
            }
        }
    }

    private fun handleAddUserToDatabase() {
        val auth = FirebaseAuth.getInstance()
        val uid = auth.uid ?: ""
        val db = Firebase.firestore

        // Grouping the three writes in one batch means they either all land or none do.
        val batch = db.batch()

        // The display name is the first and last name joined by one space, so "Ana" and "Lee" give
        // "Ana Lee". The same string also becomes the Auth display name below.
        val profile = UserProfile(userData.firstName, userData.lastName, "${userData.firstName} ${userData.lastName}")
        val phone = hashMapOf("phone_number" to userData.phoneNumber)

        // Merge keeps any fields already on these documents instead of replacing them.
        batch.set(db.collection("users").document(uid), profile, SetOptions.merge())
        // The phone number is stored twice: once in the user's private details document and once
        // in a top-level phone_numbers document keyed by the same uid.
        batch.set(db.collection("users").document(uid).collection("private").document("details"), phone, SetOptions.merge())
        batch.set(db.collection("phone_numbers").document(uid), phone, SetOptions.merge())

        val profileUpdates = UserProfileChangeRequest.Builder()
            .setDisplayName("${userData.firstName} ${userData.lastName}")
            .build()

        // This update is not awaited and is not part of the batch, so navigation does not wait for
        // it.
        FirebaseAuth.getInstance().currentUser?.updateProfile(profileUpdates)

        batch.commit()
            .addOnSuccessListener {
                findViewById<ProgressBar>(R.id.verify_loading).visibility = View.GONE

                val intent = Intent(this, OnboardingActivity::class.java)
                intent.putExtra(SignupActivity.USER_PH, userData)
                // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing Back on
                // the next screen cannot return here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
            .addOnFailureListener {
                findViewById<ProgressBar>(R.id.verify_loading).visibility = View.GONE
                findViewById<Button>(R.id.register).isEnabled = true
                findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorMsg).text = "Oops. Something went wrong."
            }


    }

    private fun handleLogNewSignIn(){
        findViewById<ProgressBar>(R.id.verify_loading).visibility = View.GONE

        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
    }

    fun handleKeyboardDismiss() {
        // The as? cast yields null instead of throwing, and the ?. call below then skips hiding
        // the keyboard.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        // hideSoftInputFromWindow needs the focused view's window token. With nothing focused,
        // there is nothing to dismiss.
        var view = currentFocus

        if (view != null) {
            currentFocus?.clearFocus()
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

}
