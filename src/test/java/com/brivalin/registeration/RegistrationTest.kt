/*
 * Walks sign-up and login end to end under Robolectric, building each screen from the intent the
 * previous one started so that its extras carry over. Fixtures go to TestData.folder as file-name
 * and JSON pairs. Sent codes are read back from messages logged under the AuthStandIn tag.
 * Outcomes are checked in FirebaseAuth, in Firestore documents, in the shown error text and in the
 * next started intent. Every click goes through a helper that calls TestData.idle() before any
 * check runs.
 */
package com.brivalin.registeration

import android.app.Activity
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivalin.HomeActivity
import com.brivalin.R
import com.brivalin.TestData
import com.brivalin.models.NewUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    /**
     * Fixture for an existing account u1: its profile, its private phone document and its
     * phone_numbers entry, all holding +923001112223; returningAuth ties that same number to uid
     * u1 named Sam Lee.
     */
    private val returning = "firestore.json" to """{"users/u1": {"first_name": "Sam", "last_name": "Lee", "name": "Sam Lee"},
        "users/u1/private/details": {"phone_number": "+923001112223"}, "phone_numbers/u1": {"phone_number": "+923001112223"}}"""
    private val returningAuth = "auth.json" to """{"+923001112223": {"uid": "u1", "displayName": "Sam Lee"}}"""

    /** The screen the landing's button [id] opens, with a Pakistani SIM in the phone. */
    private fun <T : Activity> fromLanding(id: Int, screen: Class<T>): T {
        val landing = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        landing.findViewById<Button>(id).performClick()
        return next(landing, screen).also {
            // The SIM country is set after the screen is built but before anything is typed, so a
            // local number such as 0300 1112223 is read as Pakistani and becomes +923001112223.
            shadowOf(it.getSystemService(TelephonyManager::class.java)).setSimCountryIso("pk")
        }
    }

    private fun <T : Activity> next(from: Activity, screen: Class<T>): T {
        // Takes the oldest started intent not yet read and fails unless it targets screen; the
        // same intent then builds the screen, so its extras reach it.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); TestData.idle() }
    /**
     * Null while errorMsg is hidden, so assertNull and equality checks can tell a shown message
     * from none.
     */
    private fun error(a: Activity) = a.findViewById<TextView>(R.id.errorMsg).run { if (visibility == View.VISIBLE) text.toString() else null }
    /**
     * Every message under this tag, oldest first; the tests read the last one as text up to a
     * final colon followed by the code in its last six characters.
     */
    private fun codes() = ShadowLog.getLogsForTag("AuthStandIn").map { it.msg }
    /**
     * Splits the path at its last slash, so users/u1/private/details reads document details of
     * collection users/u1/private; result is read at once, so the get must already have finished.
     */
    private fun doc(path: String) = Firebase.firestore.collection(path.substringBeforeLast('/'))
        .document(path.substringAfterLast('/')).get().result!!

    @Test
    fun newUserSignsUpVerifiesAndIsOnboardedToHome() {
        TestData.folder()
        val signup = fromLanding(R.id.signup, SignupActivity::class.java)
        type(signup, R.id.f_name, "sam")
        type(signup, R.id.l_name, "lee")
        type(signup, R.id.phone, "0300 1112223")
        click(signup, R.id.register)
        // Lowercase names and a spaced local number go in; the log shows the code was sent to the
        // E.164 form.
        assertEquals("Verification code for +923001112223", codes().last().substringBeforeLast(':'))

        val verify = next(signup, VerifyPhoneActivity::class.java)
        assertEquals("A 6-digit code was sent to +923001112223", verify.findViewById<TextView>(R.id.subHead).text.toString())
        type(verify, R.id.phone, codes().last().takeLast(6))
        click(verify, R.id.register)

        // The code taken from the log signs the user in, and the resulting uid locates the three
        // documents checked below.
        val uid = FirebaseAuth.getInstance().uid!!
        assertEquals("Sam Lee", FirebaseAuth.getInstance().currentUser!!.displayName)
        // Names typed as sam and lee are stored capitalised and joined as Sam Lee.
        doc("users/$uid").let { assertEquals(listOf("Sam", "Lee", "Sam Lee"), listOf(it["first_name"], it["last_name"], it["name"])) }
        assertEquals("+923001112223", doc("users/$uid/private/details")["phone_number"])
        assertEquals("+923001112223", doc("phone_numbers/$uid")["phone_number"])

        val onboarding = next(verify, OnboardingActivity::class.java)
        assertEquals("Welcome, Sam!", onboarding.findViewById<TextView>(R.id.subHead).text.toString())
        val player = onboarding.findViewById<YouTubePlayerView>(R.id.youtube_player_view)
        val box = onboarding.findViewById<LinearLayout>(R.id.linearLayout)
        // Full screen pins the box's bottom to the parent layout; leaving it unsets that
        // constraint and puts the box back below promoHead.
        player.toggleFullScreen()
        assertTrue(player.isFullScreen())
        assertEquals(R.id.parentConstraintLayout, (box.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom)
        player.toggleFullScreen()
        (box.layoutParams as ConstraintLayout.LayoutParams).let {
            assertEquals(ConstraintLayout.LayoutParams.UNSET, it.bottomToBottom)
            assertEquals(R.id.promoHead, it.topToBottom)
        }

        click(onboarding, R.id.begin)
        next(onboarding, HomeActivity::class.java)
    }

    @Test
    fun returningUserLogsInWithTheCodeAndNotWithAWrongOne() {
        TestData.folder(returning, returningAuth)
        val login = fromLanding(R.id.login, LoginActivity::class.java)
        type(login, R.id.phone, "03001112223")
        click(login, R.id.register)
        val verify = next(login, VerifyPhoneActivity::class.java)
        val code = codes().last().takeLast(6)

        // Picks a six-digit code that always differs from the sent one: 654321 only when the real
        // code is 123456.
        type(verify, R.id.phone, if (code == "123456") "654321" else "123456")
        click(verify, R.id.register)
        // A wrong code must leave no user signed in, start no screen and keep the register button
        // enabled for another try.
        assertEquals("The verification code entered was invalid.", error(verify))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(verify).nextStartedActivity)
        assertTrue(verify.findViewById<Button>(R.id.register).isEnabled)

        type(verify, R.id.phone, code)
        click(verify, R.id.register)
        assertEquals("u1", FirebaseAuth.getInstance().uid)
        val home = shadowOf(verify).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // HomeActivity starts with NEW_TASK and CLEAR_TASK, which together empty the task first,
        // so back cannot return to the verification screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
        assertEquals("Sam", doc("users/u1")["first_name"])
    }

    @Test
    fun unknownNumberAtLoginShowsTheErrorAndSendsNoCode() {
        // Only the Firestore fixture is given, and 03334445556 has no phone_numbers entry in it,
        // so login must stop before sending a code and hide its spinner.
        TestData.folder(returning)
        val login = fromLanding(R.id.login, LoginActivity::class.java)
        type(login, R.id.phone, "03334445556")
        click(login, R.id.register)
        assertEquals("Err. An Account with this number doesn't exist.\nPlease create a new Account instead.", error(login))
        assertTrue(codes().isEmpty())
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_loading_bar).visibility)

        // Too short to be a number: the format message appears and still no code is sent.
        type(login, R.id.phone, "12")
        click(login, R.id.register)
        assertTrue(error(login)!!.startsWith("The phone number is invalid."))
        assertTrue(codes().isEmpty())
    }

    @Test
    fun loginLookupThatFailsStopsTheSpinnerAndSaysSo() {
        TestData.folder(returning, returningAuth)
        val login = fromLanding(R.id.login, LoginActivity::class.java)
        type(login, R.id.phone, "03001112223")
        // The property is set only around the click, and finally clears it even if the click
        // throws, so no later test sees it.
        System.setProperty("brivalin.firestore.denied", "phone_numbers")
        try { click(login, R.id.register) } finally { System.clearProperty("brivalin.firestore.denied") }
        assertEquals("Oops. Something went wrong. Please try again.", error(login))
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_loading_bar).visibility)
        assertTrue(codes().isEmpty())
    }

    @Test
    fun signUpTakesInternationalNumbersAndRefusesBadNumbersAndShortNames() {
        TestData.folder()
        val signup = fromLanding(R.id.signup, SignupActivity::class.java)
        type(signup, R.id.f_name, "Sam")
        type(signup, R.id.l_name, "Lee")
        // 12345 is refused as a phone number even with both names filled.
        type(signup, R.id.phone, "12345")
        click(signup, R.id.register)
        assertEquals("The phone number is invalid. Try in an international format (E.164) For example: +923001112223", error(signup))

        // An international number is taken as typed despite the Pakistani SIM, so the one-letter
        // last name is now what fails.
        type(signup, R.id.phone, "+44 20 7946 0958")
        type(signup, R.id.l_name, "L")
        click(signup, R.id.register)
        assertEquals("Oops. Please enter your full name.", error(signup))
        assertTrue(codes().isEmpty())
        assertNull(shadowOf(signup).nextStartedActivity)

        type(signup, R.id.l_name, "Lee")
        click(signup, R.id.register)
        // The parcelled NewUser carries the E.164 number with its spaces dropped, is marked new
        // and holds a non-empty verification ID.
        val user = shadowOf(signup).nextStartedActivity.getParcelableExtra<NewUser>(SignupActivity.USER_PH)!!
        assertEquals("+442079460958", user.phoneNumber)
        assertTrue(user.isNewUser)
        assertFalse(user.verificationID.isEmpty())
    }
}
