/*
 * Shows the entry screen. It turns the phrases "Terms of Service" and "Privacy Policy" inside the
 * policy text into tappable, colored links that open a browser. It also starts an endless
 * up-and-down bounce on the sign-up button. The sign-up and login buttons open SignupActivity and
 * LoginActivity on top of this screen, so pressing back returns here.
 */
package com.brivalin.registeration

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brivalin.R

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val policyTextView = findViewById<TextView>(R.id.policy)
        val clickablePolicy: SpannableString = SpannableString(policyTextView.text.toString())
        // The policy text must contain both exact phrases. If one is missing, indexOf returns -1,
        // and the setSpan calls below would get a negative start.
        val tosStartIndex = clickablePolicy.indexOf("Terms of Service")
        val policyStartIndex = clickablePolicy.indexOf("Privacy Policy")

        // Without LinkMovementMethod, taps are not routed to the ClickableSpan objects, so their
        // onClick would never run.
        policyTextView.movementMethod = LinkMovementMethod.getInstance()

        val clickableTermsOfService: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/terms/en"))
                startActivity(browserIntent)
            }
        }

        val clickablePrivacyPolicy: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/privacy_policy"))
                startActivity(browserIntent)
            }
        }

        // The span covers the phrase itself. For example, a start of 10 gives the range 10 to 26,
        // because "Terms of Service" is 16 characters long.
        clickablePolicy.setSpan(clickableTermsOfService,
                tosStartIndex,
                tosStartIndex + "Terms of Service".length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        clickablePolicy.setSpan(clickablePrivacyPolicy,
                policyStartIndex,
                policyStartIndex + "Privacy Policy".length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        // The same color span is laid over both link ranges, on top of the clickable spans.
        clickablePolicy.setSpan(ForegroundColorSpan(Color.rgb(38, 138, 199)),
                tosStartIndex,
                tosStartIndex + "Terms of Service".length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        clickablePolicy.setSpan(ForegroundColorSpan(Color.rgb(38, 138, 199)),
                policyStartIndex,
                policyStartIndex + "Privacy Policy".length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        // All spans are attached before the string is handed to the TextView.
        policyTextView.text = clickablePolicy

        // create multijump animation
        val signUpNowButton = findViewById<Button>(R.id.signup)
        val animatorSet = AnimatorSet()

        val animatorList = mutableListOf<ObjectAnimator>()
        // Each single-value ObjectAnimator animates translationY from its current value to this
        // target. The -6 px target lifts the button above its resting place.
        val translations = floatArrayOf(0f, -6f)
        for (translation in translations) {
            val anim = ObjectAnimator.ofFloat(signUpNowButton, "translationY", translation).apply {
                duration = 800
                repeatCount = ObjectAnimator.INFINITE
                // REVERSE with INFINITE repeats makes each 800 ms leg run back and forth for as
                // long as the animation lives.
                repeatMode = ObjectAnimator.REVERSE
            }
            animatorList.add(anim)
        }
        // The cast picks the playTogether overload that takes a Collection, so both animators
        // start at the same moment.
        animatorSet.playTogether(animatorList as Collection<Animator>?)
        animatorSet.start()


        signUpNowButton.setOnClickListener {
            val signUpActivity = Intent(this, SignupActivity::class.java)
            startActivity(signUpActivity)
        }

        val loginBtn = findViewById<Button>(R.id.login)
        loginBtn.setOnClickListener {
            val loginActivity = Intent(this, LoginActivity::class.java)
            startActivity(loginActivity)
        }
    }
}
