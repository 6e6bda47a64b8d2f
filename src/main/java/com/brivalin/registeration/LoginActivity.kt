package com.brivalin.registeration

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brivalin.R
import com.brivalin.models.NewUser
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.concurrent.TimeUnit

/**
 * Login screen for existing accounts. The entered number is looked up in the Firestore
 * "phone_numbers" collection, and an SMS code is requested only when a match exists. The resulting
 * NewUser is then handed to VerifyPhoneActivity.
 */
class LoginActivity : AppCompatActivity() {
    var auth: FirebaseAuth = FirebaseAuth.getInstance()
    var storedVerificationId:String = ""
    var resendToken:String = ""
    var formattedPh:String = ""
    var userItem: NewUser = NewUser()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    // This callback will be invoked in two situations:
                    // 1 - Instant verification. In some cases the phone number can be instantly
                    //     verified without needing to send or enter a verification code.
                    // 2 - Auto-retrieval. On some devices Google Play services can automatically
                    //     detect the incoming verification SMS and perform verification without
                    //     user action.
                }
                // This handler always hides the spinner, shows the generic message and re-enables
                // the register button. The two exception types below only overwrite the message
                // text, so the text set last is the one shown.
                override fun onVerificationFailed(e: FirebaseException) {
                    // This callback is invoked in an invalid request for verification is made,
                    // for instance if the the phone number format is not valid.
                    val loading = findViewById<ProgressBar>(R.id.login_loading_bar)
                    loading.visibility = View.GONE
                    val errorMessageField = findViewById<TextView>(R.id.errorMsg)
                    errorMessageField.visibility = View.VISIBLE
                    errorMessageField.text = "Oops. Please try again. Make sure the phone number you're entering is valid."
                    val signupButton = findViewById<Button>(R.id.register)
                    signupButton.isEnabled = true
                    if (e is FirebaseAuthInvalidCredentialsException) {
                        errorMessageField.visibility = View.VISIBLE
                        errorMessageField.text = "Oops. Something went wrong."
                        signupButton.isEnabled = true
                    } else if (e is FirebaseTooManyRequestsException) {
                        errorMessageField.visibility = View.VISIBLE
                        errorMessageField.text = "Oops. Something went wrong on our end."
                        signupButton.isEnabled = true
                    }

                }
                // The verification ID is copied into userItem before navigating, because userItem
                // is what the next screen receives.
                override fun onCodeSent(
                        verificationId: String,
                        token: PhoneAuthProvider.ForceResendingToken,
                ) {
                    // The SMS verification code has been sent to the provided phone number, we
                    // now need to ask the user to enter the code and then construct a credential
                    // by combining the code with a verification ID.

                    storedVerificationId = verificationId
                    // Only the token's string form is kept here; the ForceResendingToken object
                    // itself is not stored.
                    resendToken = token.toString()

                    userItem.verificationID = storedVerificationId

                    goToVerificationPage()


                }
            }

        val registerBtn = findViewById<Button>(R.id.register)
        registerBtn.setOnClickListener {
                val phoneNum = findViewById<EditText>(R.id.phone).text.toString()
                // The region comes from the SIM country ISO code. Below Lollipop, "pk" is used as
                // a fixed fallback.
                val regionCode: String =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) (this.getSystemService(
                                Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso else
                            "pk"
                // The region is uppercased to the two-letter ISO form, e.g. "pk" -> "PK". For
                // example, "03001112223" with "PK" gives "+923001112223". The result is null when
                // the number can't be formatted for that region.
                val formattedPhNum = PhoneNumberUtils.formatNumberToE164(phoneNum, regionCode.toUpperCase())
                if (formattedPhNum == null) {
                    val errorField = findViewById<TextView>(R.id.errorMsg)
                    errorField.visibility = View.VISIBLE
                    errorField.text = "The phone number is invalid. Try in an international format (E.164) " +
                            "For example: +923001112223"
                } else {
                    val errorField = findViewById<TextView>(R.id.errorMsg)
                    errorField.visibility = View.GONE
                    // The number is kept in a field because the Firestore listener and the
                    // verification callbacks read it later, after this click handler has returned.
                    formattedPh = formattedPhNum

                    val db = Firebase.firestore
                    Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show()
                    val loadingBar = findViewById<ProgressBar>(R.id.login_loading_bar)
                    loadingBar.visibility = View.VISIBLE
                    // No second lookup while this one is pending; a lookup that finds nothing or fails
                    // turns the button back on.
                    registerBtn.isEnabled = false

                    // get soft keyboard dismissed
                    handleKeyboardDismiss()

                    // This is an exact string match, so stored numbers must be in the same E.164
                    // form, e.g. "+923001112223".
                    val query = db.collection("phone_numbers").whereEqualTo("phone_number", formattedPh)
                    query.get().addOnSuccessListener { result ->
                        if (result.isEmpty) {
                            // No account has this number. The register button is turned back on.
                            registerBtn.isEnabled = true
                            loadingBar.visibility = View.GONE
                            errorField.visibility = View.VISIBLE
                            errorField.text = "Err. An Account with this number doesn't exist.\nPlease create a new Account instead."
                            handleKeyboardDismiss()
                        } else{
                            // The user is flagged as existing, not new, before being passed on.
                            userItem.isNewUser = false
                            userItem.phoneNumber = formattedPh
                            Toast.makeText(this, "Sending your verification code", Toast.LENGTH_LONG).show()
                            // The button is disabled so repeated taps can't request more codes
                            // while one is pending. onVerificationFailed and goToVerificationPage
                            // turn it back on.
                            registerBtn.isEnabled = false

                            // The code request times out after 60 seconds. The callbacks are bound
                            // to this activity through setActivity.
                            val options = PhoneAuthOptions.newBuilder(auth)
                                    .setPhoneNumber(formattedPh)
                                    .setTimeout(60L, TimeUnit.SECONDS)
                                    .setActivity(this)
                                    .setCallbacks(callbacks)
                                    .build()
                            PhoneAuthProvider.verifyPhoneNumber(options)
                            handleKeyboardDismiss()}
                        }.addOnFailureListener {
                            // The lookup itself failed, e.g. offline: stop the spinner and say so.
                            registerBtn.isEnabled = true
                            loadingBar.visibility = View.GONE
                            errorField.visibility = View.VISIBLE
                            errorField.text = "Oops. Something went wrong. Please try again."
                        }

                }
        }

    }

    /**
     * Clears focus and hides the soft keyboard. Does nothing when no view holds focus.
     */
    fun handleKeyboardDismiss(){
        val view = this.currentFocus
        if (view != null) {
            view.clearFocus()
            val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The spinner and button are reset before leaving, so the screen is usable if the user comes
     * back. userItem travels under SignupActivity.USER_PH, the same key OnboardingActivity reads.
     */
    fun goToVerificationPage(){
        val loading = findViewById<ProgressBar>(R.id.login_loading_bar)
        loading.visibility = View.GONE
        val signupButton = findViewById<Button>(R.id.register)
        signupButton.isEnabled = true
        val intent = Intent(this, VerifyPhoneActivity::class.java)
        intent.putExtra(SignupActivity.USER_PH, userItem)
        startActivity(intent)
    }
}
