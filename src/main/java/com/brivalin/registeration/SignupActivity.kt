/*
 * Collects a first name, last name and phone number, normalizes the number, and starts a Firebase
 * phone verification for it. The register click handler validates the input, fills the shared
 * userItem, disables the controls and passes the callbacks object to PhoneAuthProvider. When
 * verification fails, the callbacks re-enable the controls and show an error. When the code is
 * sent, they store the verification id in userItem and call goToVerificationPage, which hands
 * userItem to VerifyPhoneActivity under the USER_PH key.
 */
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

import java.util.concurrent.TimeUnit

class SignupActivity : AppCompatActivity() {

    private var auth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Set only in onCodeSent and copied into userItem right before the hand-off.
     */
    var storedVerificationId:String = ""
    /**
     * Receives the string form of the resend token in onCodeSent.
     */
    var resendToken:String = ""

    /**
     * The normalized number from the last accepted submission; it is also copied into
     * userItem.phoneNumber.
     */
    var formattedPh:String = ""

    /**
     * One NewUser instance that is changed by the register handler and by onCodeSent and then sent
     * as the intent extra, so a second submission overwrites the fields of the first.
     */
    var userItem: NewUser = NewUser()

    companion object {
        // Extra key under which goToVerificationPage stores userItem; the private setter keeps it
        // read-only outside this class.
        var USER_PH = "USER_PH"
            private set
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        // Built once per onCreate and reused by every verifyPhoneNumber call that the register
        // button makes.
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // With an empty body, automatic verification does not move the flow on; only
            // onCodeSent opens the next screen.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                }

            // The generic message is shown first, and the two branches below only replace its text
            // for known exception types, so any other exception keeps the generic text.
            override fun onVerificationFailed(e: FirebaseException) {

                findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorMsg).text = "Oops. Please try again. Make sure the phone number you're entering is valid."

                findViewById<Button>(R.id.register).isEnabled = true
                findViewById<TextView>(R.id.login_instead).isEnabled = true
                // Only this part hides the progress bar; the branches below leave it as set here.
                findViewById<ProgressBar>(R.id.login_loading).visibility = View.GONE


                if (e is FirebaseAuthInvalidCredentialsException) {
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorMsg).text = "Oops. Please try again. Make sure the phone number you're entering is valid. Try in an international format (E.164) For example: +923001112223"

                    handleKeyboardDismiss()

                    findViewById<Button>(R.id.register).isEnabled = true
                    findViewById<TextView>(R.id.login_instead).isEnabled = true
                } else if (e is FirebaseTooManyRequestsException) {
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorMsg).text = "Oops. Something went wrong on our end."

                    findViewById<Button>(R.id.register).isEnabled = true
                    findViewById<TextView>(R.id.login_instead).isEnabled = true
                }
            }

            // Runs after the code has been sent and performs the hand-off to the next screen.
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {

                storedVerificationId = verificationId
                resendToken = token.toString()

                // Must be set before goToVerificationPage, because that method puts userItem into
                // the intent.
                userItem.verificationID = storedVerificationId
                goToVerificationPage()
            }
        }

        findViewById<Button>(R.id.register).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                val fName:String = findViewById<EditText>(R.id.f_name).text.toString()
                val lName:String = findViewById<EditText>(R.id.l_name).text.toString()
                // Declared as var because the code below replaces it with its normalized form.
                var phone:String = findViewById<EditText>(R.id.phone).text.toString()

                // On API 23 and above, the platform formatter uses the SIM's country, uppercased
                // because simCountryIso is reported in lowercase ISO form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val simCountry = telephonyManager.simCountryIso
                    val phNumberE164 = PhoneNumberUtils.formatNumberToE164(phone, simCountry.uppercase())

                    // A null result means the number could not be formatted for that country, so
                    // the handler stops before the name check and before any verification.
                    if(phNumberE164 == null) {
                        findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorMsg).text = "The phone number is invalid. Try in an international format (E.164) For example: +923001112223"
                        handleKeyboardDismiss()
                        return
                    }else {
                        phone = phNumberE164
                    }
                }else {
                    // Below API 23, a number starting with "03" has its leading 0 replaced by +92,
                    // so "03001112223" becomes "+923001112223", and the field is updated to show
                    // it.
                    if (phone.take(2) == "03"){
                        phone = "+92"+phone.substring(1)
                        findViewById<EditText>(R.id.phone).setText(phone)
                    }

                    // This is only a length check: anything shorter than 13 characters is
                    // rejected, and "+923001112223" is exactly 13.
                    if(phone.length < 13) {
                        findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorMsg).text = "The phone number is invalid. Try in an international format (E.164) For example: +923001112223"
                        handleKeyboardDismiss()
                        return
                    }
                }

                // Each name needs at least two characters; because the phone is checked first, a
                // phone error appears before a name error.
                if(fName.length > 1 && lName.length > 1){
                    findViewById<TextView>(R.id.errorMsg).visibility = View.GONE

                    formattedPh = phone
                    userItem.isNewUser = true

                    //capitalizing first letter of both
                    userItem.firstName = fName.capitalize()
                    userItem.lastName = lName.capitalize()
                    userItem.phoneNumber = formattedPh

                    Toast.makeText(this@SignupActivity, "Please wait...", Toast.LENGTH_SHORT).show()
                    // Both controls stay disabled while the request is in flight and are enabled
                    // again by onVerificationFailed or goToVerificationPage.
                    findViewById<Button>(R.id.register).isEnabled = false
                    findViewById<TextView>(R.id.login_instead).isEnabled = false
                    findViewById<ProgressBar>(R.id.login_loading).visibility = View.VISIBLE

                    handleKeyboardDismiss()

                    // Firebase waits up to 60 seconds, and results arrive through the callbacks
                    // bound to this activity.
                    val options = PhoneAuthOptions.newBuilder(auth)
                        .setPhoneNumber(formattedPh)       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(this@SignupActivity)                 // Activity (for callback binding)
                        .setCallbacks(callbacks)          // OnVerificationStateChangedCallbacks
                        .build()
                    PhoneAuthProvider.verifyPhoneNumber(options)

                    // verifyPhoneNumber is asynchronous, so this toast appears before onCodeSent
                    // has confirmed anything.
                    Toast.makeText(this@SignupActivity, "Sending verification code to $phone",  Toast.LENGTH_LONG).show()

                }else {
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorMsg).text = "Oops. Please enter your full name."
                }

            }
        })

        findViewById<TextView>(R.id.login_instead).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@SignupActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })

    }

    /**
     * Clears focus from the focused view and hides the soft keyboard for its window; when no view
     * has focus, it does nothing.
     */
    fun handleKeyboardDismiss(){
        var view = this.currentFocus
        if (view != null) {
            view.clearFocus()
            val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Re-enables the controls so they work if the user comes back to this screen, then starts
     * VerifyPhoneActivity with userItem as the USER_PH extra.
     */
    fun goToVerificationPage(){

        findViewById<Button>(R.id.register).isEnabled = true
        findViewById<TextView>(R.id.login_instead).isEnabled = true
        findViewById<ProgressBar>(R.id.login_loading).visibility = View.GONE

        val intent = Intent(this@SignupActivity, VerifyPhoneActivity::class.java)
        intent.putExtra(USER_PH, userItem)
        startActivity(intent)
    }
}
