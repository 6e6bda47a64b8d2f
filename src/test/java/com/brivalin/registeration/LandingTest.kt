/*
 * Drives the landing screen under Robolectric. It checks that the policy text holds exactly two
 * clickable spans, in order. It also checks that the first span and the two buttons each start the
 * expected activity, read one by one from the shadow's queue of started intents.
 */
package com.brivalin.registeration

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.TextView
import com.brivalin.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandingTest {

    @Test
    fun policyLinksAndButtonsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val policy = activity.findViewById<TextView>(R.id.policy)
        val text = policy.text as Spanned
        // Every ClickableSpan over the whole text, in order of position; links[0] is the Terms of
        // Service span only because the list check above passed.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(listOf("Terms of Service", "Privacy Policy"),
            links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        links[0].onClick(policy)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // Each nextStartedActivity call takes one intent off the queue, so each check must follow
        // its own click in this order.
        activity.findViewById<Button>(R.id.signup).performClick()
        assertEquals(SignupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.login).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
