/*
 * Exercises HomeActivity's Account tab and each screen it opens, for reseller u1, under
 * Robolectric. Each test first calls data(), which writes the documents a new sign-up leaves plus
 * any extras into a fresh data folder, then usually opens the tab with accountTab() and walks from
 * row to row with next(), which builds each screen from the exact Intent the previous one started.
 * rows() forces a RecyclerView through measure and layout, so only the rows that fit the given
 * height get views. Delayed saves and session age are driven by pass(), which moves the main
 * looper's clock forward instead of sleeping. Results are checked on screen and by reading stored
 * documents back with doc().
 */
package com.brivalin.account

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.HomeActivity
import com.brivalin.R
import com.brivalin.SearchActivity
import com.brivalin.TestData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Calendar

/** The Account tab of HomeActivity and the screens it opens, for the reseller u1 (Sam Lee). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /** The documents sign-up wrote for a new reseller, plus [more] ("path": {fields}). */
    private fun data(vararg more: String) = TestData.folder(TestData.signedIn(), "firestore.json" to """{
        "users/u1": {"first_name": "Sam", "last_name": "Lee", "name": "Sam Lee", "new_account": true},
        "users/u1/private/details": {"phone_number": "+923001112223"},
        "phone_numbers/u1": {"phone_number": "+923001112223"}${more.joinToString("") { ", $it" }}}""")

    /**
     * Splits the path at its last slash, so "users/u1/private/details" reads document details of
     * collection users/u1/private. The Task's result is taken without waiting, so the read must
     * already be complete when this runs.
     */
    private fun doc(path: String) = Firebase.firestore.collection(path.substringBeforeLast('/'))
        .document(path.substringAfterLast('/')).get().result!!

    /**
     * Moves the main looper's clock forward by ms and runs everything that falls due in that span,
     * so delayed posts fire without real waiting.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Kept so that a test can destroy the tab's activity when it is done with it.
     */
    private lateinit var homeScreen: org.robolectric.android.controller.ActivityController<HomeActivity>

    /** HomeActivity with its Account tab chosen from the bottom bar. */
    private fun accountTab(): HomeActivity {
        // setup() takes the activity through create, start and resume, and the idle after it lets
        // the first reads land before the tab is chosen.
        homeScreen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = homeScreen.get()
        TestData.idle()
        home.findViewById<View>(R.id.nav_account).performClick()
        TestData.idle()
        return home
    }

    /** The list's row views, laid out [height] pixels high. */
    private fun rows(rv: RecyclerView, height: Int = 5000): List<View> {
        // Both dimensions are exact, 1080 wide and height high. Positions below that height get no
        // view holder and mapNotNull drops them, so a 300-pixel list yields fewer views than its
        // adapter holds.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, height)
        return (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun rows(a: Activity, id: Int) = rows(a.findViewById(id))
    private fun accountRows(home: Activity) = rows(home, R.id.recyclerViewAccount)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The screen [from] started last, built from that very Intent. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Reading the next started intent consumes it, so each call checks the launch that
        // followed the previous read.
        val intent = shadowOf(from).nextStartedActivity
        // Fails the test when the last launch was of another screen or had no component.
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { TestData.idle() }
    }

    /**
     * Throws if the activity is not an AppCompatActivity or has no support action bar.
     */
    private fun title(a: Activity) = (a as AppCompatActivity).supportActionBar!!.title.toString()

    /**
     * Clicks the field before typing, as a user focusing it would.
     */
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).run { performClick(); setText(text) }

    /**
     * Goes back monthsBack months from now, then moves to the first day at 00:00:01.
     * startOfMonth(0) is therefore a moment just inside the current month, and startOfMonth(1)
     * lies in the previous one.
     */
    private fun startOfMonth(monthsBack: Int) = Calendar.getInstance().apply {
        add(Calendar.MONTH, -monthsBack); set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 1)
    }.timeInMillis

    /**
     * Builds one receipts entry, with time written as a {"_timestamp": ms} object and paid filling
     * reseller_payout.
     */
    private fun receipt(id: String, status: String, margin: Double, time: Long, paid: Boolean = false, reseller: String = "u1") =
        """"receipts/$id": {"reseller_id": "$reseller", "status": "$status", "margin": $margin,
            "reseller_payout": $paid, "time_stamp": {"_timestamp": $time}}"""

    /**
     * Installs the WhatsApp package with one activity whose filter matches the given action, plus
     * the MIME type or URI scheme when one is given, so the app's intents to it resolve.
     */
    private fun installWhatsApp(a: Activity, action: String, type: String? = null, scheme: String? = null) {
        val pm = shadowOf(a.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val chat = ComponentName("com.whatsapp", "com.whatsapp.Main")
        pm.addActivityIfNotPresent(chat)
        pm.addIntentFilterForActivity(chat, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT); type?.let { addDataType(it) }; scheme?.let { addDataScheme(it) }
        })
    }

    // ---- Account tab ----

    @Test
    fun accountTabShowsProfileBankWarningEarningsAndToolbar() {
        val now = System.currentTimeMillis()
        // r1 is a 300 margin from this month, and referral_earnings adds 200 in sales.
        data(receipt("r1", "pending", 300.0, now), """"referral_earnings/u1": {"sales": 200.0}""")
        val home = accountTab()

        val rows = accountRows(home)
        assertEquals("Sam Lee", rows[0].text(R.id.userName))
        assertEquals("+923001112223", rows[0].text(R.id.userPhone))
        // Rows 1 to 6 are menu entries whose titles sit in the same view id as the profile name.
        assertEquals(listOf("Earnings", "Bank Details", "Seller Information", "Help", "Invite a Friend", "Rate Resellio"),
            rows.subList(1, 7).map { it.text(R.id.userName) })
        // With no bank document, the bank row asks for details and shows the warning icon.
        assertEquals("Add your bank details to receive your payments", rows[2].text(R.id.userPhone))
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.account_warning).visibility)
        val month = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.ENGLISH)!!
        // The heading is the current month's full English name in upper case.
        assertEquals(month.uppercase(), home.findViewById<TextView>(R.id.current_week).text)
        // The month's total is r1's 300 margin plus the 200 referral sales: Rs500.
        assertEquals("Rs500", home.findViewById<TextView>(R.id.earnings_weekly).text)
        // Opening the tab removes the new_account flag from the user document.
        assertNull(doc("users/u1").get("new_account"))

        rows[6].findViewById<View>(R.id.settings_container).performClick()
        // The last row opens the store listing through a market URI for the app's own package.
        assertEquals(Uri.parse("market://details?id=com.brivalin"), shadowOf(home).nextStartedActivity.data)
        val toolbar = home.findViewById<Toolbar>(R.id.toolbar_account)
        // The notify item uses an action view, so the click goes to that view rather than through
        // the menu.
        toolbar.menu.findItem(R.id.account_toolbar_notify).actionView!!.performClick()
        assertEquals(NotificationActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        toolbar.menu.performIdentifierAction(R.id.account_toolbar_help, 0)
        assertEquals(HelpActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        toolbar.menu.performIdentifierAction(R.id.account_toolbar_search, 0)
        assertEquals(SearchActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun monthsEarningsCountTheWholeMonthLeaveOutCancelledAndTakeBackACancellation() {
        val now = System.currentTimeMillis()
        // r1 300 + r2 1200 + r3 100 (stamped at the very start of this month) = 1600. r4 is
        // cancelled, r5 falls in last month and r6 belongs to u2, so none of them count.
        data(receipt("r1", "pending", 300.0, now), receipt("r2", "delivered", 1200.0, now, paid = true),
            receipt("r3", "pending", 100.0, startOfMonth(0)), receipt("r4", "cancelled", 999.0, now),
            receipt("r5", "delivered", 700.0, startOfMonth(1)), receipt("r6", "pending", 5000.0, now, reseller = "u2"))
        val home = accountTab()
        val total = home.findViewById<TextView>(R.id.earnings_weekly)
        assertEquals("Rs1,600", total.text)

        // Cancelling r1 while the tab listens takes its 300 off: 1600 − 300 = 1300.
        Firebase.firestore.collection("receipts").document("r1").update(mapOf("status" to "cancelled"))
        TestData.idle()
        assertEquals("Rs1,300", total.text)
    }

    // ---- Invite ----

    @Test
    fun inviteAsksForStorageThenSharesTheInvitationToWhatsApp() {
        data()
        val home = accountTab()
        // WhatsApp is registered for SEND_MULTIPLE with any MIME type, so the invite share
        // resolves to it.
        installWhatsApp(home, "android.intent.action.SEND_MULTIPLE", type = "*/*")
        val invite = accountRows(home)[5].findViewById<View>(R.id.settings_container)
        invite.performClick()
        // The first click only requests the storage permission, and that request shows up as the
        // permission activity being started.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).nextStartedActivity.action)

        shadowOf(home.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val gallery = java.io.ByteArrayOutputStream()
        // The media store's first entry, as the app writes it
        shadowOf(home.contentResolver).registerOutputStream(Uri.parse("${android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        // With the permission granted, the second click writes the invitation image and shares it.
        invite.performClick()
        // Gives the image write and the share 100 ms of looper time.
        pass(100)
        val share = shadowOf(home.application).nextStartedActivity
        assertEquals("android.intent.action.SEND_MULTIPLE", share.action)
        assertEquals("com.whatsapp", share.`package`)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Download the Resellio App Now"))
        val image = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        // The image is shared as a content URI under the app's own provider authority, not as a
        // file path.
        assertEquals("com.brivalin.brivalinProvider", image.authority)
        // The copy kept in the app's external Pictures folder must hold exactly the bytes written
        // to the media store entry.
        val saved = File(home.getExternalFilesDir("Pictures"), "Resellio/invitation.jpg")
        assertTrue(saved.length() > 0)
        assertEquals(saved.length(), gallery.size().toLong())
        assertTrue(saved.readBytes().contentEquals(gallery.toByteArray()))
    }

    // ---- Settings ----

    @Test
    fun settingsSaveNameEmailPhotoAndWhatsAppChoiceThenSignOut() {
        // dir is kept so the picked photo can be written into the same data folder.
        val dir = data()
        // Sets the static WhatsApp choice so the Business switch below starts from a known value.
        HomeFragment.WHATSAPP_PACKAGE = "com.whatsapp"
        val home = accountTab()
        accountRows(home)[0].findViewById<View>(R.id.account_container).performClick()
        // peek leaves the intent on the queue for next(), and the intent is kept so that Settings'
        // result can be delivered to the tab later.
        val settingsIntent = shadowOf(home).peekNextStartedActivityForResult().intent
        val settings = next(home, SettingsActivity::class.java)
        assertEquals("Sam", settings.findViewById<EditText>(R.id.f_name).text.toString())
        assertEquals("+923001112223", settings.findViewById<TextView>(R.id.phone).text)

        // Typing "ada" should save "Ada" as the first name, keep "Lee" and rebuild the full name,
        // checked only after 1100 ms of looper time.
        type(settings, R.id.f_name, "ada")
        pass(1100)
        assertEquals("Ada Lee", FirebaseAuth.getInstance().currentUser!!.displayName)
        assertEquals(listOf("Ada", "Lee", "Ada Lee"), listOf("first_name", "last_name", "name").map { doc("users/u1").get(it) })
        type(settings, R.id.email, "sam@example.com")
        pass(1100)
        assertEquals("sam@example.com", doc("users/u1/private/details").get("email"))

        // A small file of fixed bytes in the data folder serves as the picked photo.
        val picked = File(dir, "me.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        settings.findViewById<View>(R.id.add_btn).performClick()
        val pick = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The pick result hands back the file's URI, as a gallery picker would.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        TestData.idle()
        val url = doc("users/u1").getString("profile_picture")!!
        // The upload lands under storage/profile_images with a brivalin-dp- name, and the file
        // behind the stored URL must hold the picked bytes.
        assertTrue(url.contains("/storage/profile_images/brivalin-dp-"))
        assertEquals(picked.readBytes().toList(), File(Uri.parse(url).path!!).readBytes().toList())
        // The same URL becomes the signed-in user's photo.
        assertEquals(url, FirebaseAuth.getInstance().currentUser!!.photoUrl.toString())

        settings.findViewById<View>(R.id.whatsapp_business).performClick()
        TestData.idle()
        // The Business switch updates both the static package used for sharing and the stored
        // whatsapp_package.
        assertEquals("com.whatsapp.w4b", HomeFragment.WHATSAPP_PACKAGE)
        assertEquals("com.whatsapp.w4b", doc("users/u1").get("whatsapp_package"))

        // Delivering Settings' RESULT_OK to the tab makes it show the new name in the profile row.
        shadowOf(home).receiveResult(settingsIntent, Activity.RESULT_OK, null)
        assertEquals("Ada Lee", accountRows(home)[0].text(R.id.userName))

        settings.findViewById<View>(R.id.signOut).performClick()
        // Sign-out clears the signed-in user and opens MainActivity in a new, cleared task.
        assertNull(FirebaseAuth.getInstance().currentUser)
        val landing = shadowOf(settings).nextStartedActivity
        assertEquals(com.brivalin.registeration.MainActivity::class.java.name, landing.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, landing.flags)
        // The cleared task takes the tab with it: its listeners must not outlive it (a referral credited later).
        homeScreen.destroy()
        // A merge write to referral_earnings after the tab is destroyed, and the idle delivers
        // whatever snapshot a listener still holds.
        Firebase.firestore.collection("referral_earnings").document("u1").set(mapOf("sales" to 100.0), SetOptions.merge())
        TestData.idle()
    }

    @Test
    fun settingsPrefillTheStoredEmailWithoutSavingItAgain() {
        data()
        // The email is stored before Settings opens, so the field is filled from the document.
        Firebase.firestore.collection("users/u1/private").document("details").update("email", "sam@example.com")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        pass(1100)
        assertEquals("sam@example.com", settings.findViewById<EditText>(R.id.email).text.toString())
        // No toast follows, so filling the field from the document does not count as an edit to
        // save.
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast())
        settings.findViewById<EditText>(R.id.email).setText("ada@example.com")
        pass(1100)
        // A real edit is still saved after the same wait.
        assertEquals("ada@example.com", doc("users/u1/private/details").get("email"))
    }

    @Test
    fun changePhoneVerifiesTheCodeThenWritesTheNumberAndReturns321() {
        data()
        val home = accountTab()
        accountRows(home)[0].findViewById<View>(R.id.account_container).performClick()
        val settings = next(home, SettingsActivity::class.java)
        settings.findViewById<View>(R.id.changePhone).performClick()
        val phoneIntent = shadowOf(settings).peekNextStartedActivityForResult().intent
        val update = next(settings, UpdatePhoneActivity::class.java)

        // Submitting the unchanged number is refused with an on-screen error.
        update.findViewById<View>(R.id.register).performClick()
        assertEquals("You entered the same number as before", update.findViewById<TextView>(R.id.errorMsg).text)
        // A number typed in local form is expected to be stored in its international form,
        // +923001112299.
        type(update, R.id.phone, "03001112299")
        update.findViewById<View>(R.id.register).performClick()
        TestData.idle()
        assertEquals(View.VISIBLE, update.findViewById<View>(R.id.otp).visibility)
        // The code typed is the last six characters of the latest message logged under the tag
        // read here.
        type(update, R.id.otp, org.robolectric.shadows.ShadowLog.getLogsForTag("AuthStandIn").last().msg.takeLast(6))
        update.findViewById<View>(R.id.verify).performClick()
        TestData.idle()

        assertEquals("+923001112299", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        assertEquals("+923001112299", doc("users/u1/private/details").get("phone_number"))
        assertEquals("+923001112299", doc("phone_numbers/u1").get("phone_number"))
        // Success finishes the screen with result code 321, which Settings handles by showing the
        // new number.
        assertEquals(321, shadowOf(update).resultCode)
        assertTrue(update.isFinishing)
        shadowOf(settings).receiveResult(phoneIntent, 321, null)
        assertEquals("+923001112299", settings.findViewById<TextView>(R.id.phone).text)
    }

    @Test
    fun changePhoneLongAfterSignInOffersTheSignInAgain() {
        data()
        // The current user is read before six minutes of looper time pass, after which verifying
        // leaves the phone number unchanged.
        FirebaseAuth.getInstance().currentUser
        pass(6 * 60_000L)
        val update = Robolectric.buildActivity(UpdatePhoneActivity::class.java).setup().get()
        type(update, R.id.phone, "03001112299")
        update.findViewById<View>(R.id.register).performClick()
        TestData.idle()
        type(update, R.id.otp, org.robolectric.shadows.ShadowLog.getLogsForTag("AuthStandIn").last().msg.takeLast(6))
        update.findViewById<View>(R.id.verify).performClick()
        TestData.idle()
        assertEquals("+923001112223", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        // The dialog's positive button offers to sign in again and opens LoginActivity.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()
        assertEquals(com.brivalin.registeration.LoginActivity::class.java.name, shadowOf(update).nextStartedActivity.component!!.className)
    }

    // ---- Earnings ----

    @Test
    fun earningsOverviewAndDrillDownToTheWeeksMargins() {
        val now = System.currentTimeMillis()
        // r1 is 300 pending now, r2 is 1200 paid at this month's start, and r3 is 500 paid two
        // months back.
        data(receipt("r1", "pending", 300.0, now), receipt("r2", "delivered", 1200.0, startOfMonth(0), paid = true),
            receipt("r3", "delivered", 500.0, startOfMonth(2), paid = true),
            """"earnings/u1/year/2024": {"orders": 3.0, "paid": 1500.0, "pending": 500.0}""",
            """"earnings/u1/year/2024/month/2": {"orders": 2.0, "paid": 900.0, "pending": 0.0}""",
            """"earnings/u1/year/2024/month/2/week/2": {"orders": 1.0, "paid": 400.0, "pending": 0.0}""",
            """"earnings/u1/year/2024/month/2/week/2/margin/m1": {"t": {"_timestamp": 1710151200000}, "margin": 400.0}""")
        val home = accountTab()
        accountRows(home)[1].findViewById<View>(R.id.settings_container).performClick()
        val overview = next(home, UserPaymentAccountActivity::class.java)

        val rows = rows(overview, R.id.recyclerViewEarnings)
        // The first row's bill shows the pending 300 with no currency prefix.
        assertEquals("300", rows[0].text(R.id.bill))
        // Overall: 300 + 1200 + 500 = Rs2,000 across 3 orders, of which 1200 + 500 = Rs1,700 is
        // paid and Rs300 is pending.
        assertEquals(listOf("Rs2,000", "3", "Rs1,700", "Rs300"), listOf(R.id.total, R.id.totalOrders, R.id.minAmount, R.id.pendingAmount).map { rows[1].text(it) })
        assertEquals("MONTHLY EARNINGS", rows[2].text(R.id.amountLabel))
        // This month only counts r1 and r2: 300 + 1200 = Rs1,500 over 2 orders.
        assertEquals(listOf("Rs1,500", "2"), listOf(R.id.total, R.id.totalOrders).map { rows[2].text(it) })
        // Four rows: the bill, the overall totals, the month, and the last row with the payout and
        // promo links.
        assertEquals(4, rows.size)

        rows[2].findViewById<View>(R.id.view_more_earnings).performClick()
        val years = next(overview, EarningsYearActivity::class.java)
        val year = rows(years, R.id.recyclerViewEarningsYear).single()
        // The year row adds the stored paid and pending, 1500 + 500 = Rs2,000, and shows the
        // stored count of 3 orders.
        assertEquals(listOf("Year 2024", "Rs2,000", "3 Orders"), listOf(R.id.recordDate, R.id.recordTotal, R.id.recordOrders).map { year.text(it) })
        year.performClick()
        val months = next(years, EarningsMonthActivity::class.java)
        assertEquals("2024", title(months))
        val month = rows(months, R.id.recyclerViewEarningsMonth)
        assertEquals("YOUR YEAR 2024", month[0].text(R.id.earningPeriod))
        // The stored month key 2 appears as March, so month keys count from zero as
        // java.util.Calendar's do.
        assertEquals("March", month[1].text(R.id.recordDate))
        month[1].performClick()
        val weeks = next(months, EarningsWeekActivity::class.java)
        assertEquals("March", title(weeks))
        // Row 0 is the heading, and row 1 is the stored week with its paid 400.
        val week = rows(weeks, R.id.recyclerViewEarningsWeek)[1]
        assertEquals("Rs400", week.text(R.id.recordTotal))
        week.performClick()
        val detail = next(weeks, EarningsDetailActivity::class.java)
        assertTrue(title(detail).endsWith("Mar"))
        val margins = rows(detail, R.id.recyclerViewEarningsDetail)
        assertEquals("MARGIN EARNED:", margins[1].text(R.id.label))
        // The margin document's 400 is shown as a gain, +Rs400.
        assertEquals("+Rs400", margins[2].text(R.id.value))
    }

    @Test
    fun earningsScreensWhoseReadIsRefusedStopLoadingAndSaySo() {
        data()
        // Reads under earnings/u1 are to be refused while this property is set, and finally clears
        // it so later tests in the same JVM read normally.
        System.setProperty("brivalin.firestore.denied", "earnings/u1")
        try {
            for ((screen, loading) in listOf(EarningsWeekActivity::class.java to R.id.earnings_week_loading,
                    EarningsMonthActivity::class.java to R.id.earnings_month_loading, EarningsYearActivity::class.java to R.id.earnings_year_loading)) {
                // Clears earlier toasts so that each screen's own message is the one checked.
                org.robolectric.shadows.ShadowToast.reset()
                val a = Robolectric.buildActivity(screen).setup().get()
                TestData.idle()
                // On a refused read, each screen hides its spinner and shows the generic error
                // toast.
                assertEquals(View.GONE, a.findViewById<View>(loading).visibility)
                assertEquals("Oops. Something went wrong.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
            }
        } finally {
            System.clearProperty("brivalin.firestore.denied")
        }
    }

    @Test
    fun payoutHistoryPagesFiveAtATimeNewestFirst() {
        // Seven payouts, p1 to p7, each a day after the one before and worth its number times 100,
        // so p7 is both the newest and Rs 700.
        data(*(1..7).map { """"users/u1/payouts/p$it": {"id": "p$it", "info": "Payout $it", "amount": ${it * 100}.0,
            "time_stamp": {"_timestamp": ${1700049600000L + it * 86_400_000L}}}""" }.toTypedArray())
        val home = accountTab()
        accountRows(home)[1].findViewById<View>(R.id.settings_container).performClick()
        val overview = next(home, UserPaymentAccountActivity::class.java)
        rows(overview, R.id.recyclerViewEarnings).last().findViewById<View>(R.id.payoutHistoryLabel).performClick()
        val history = next(overview, PaymentHistoryActivity::class.java)

        val rv = history.findViewById<RecyclerView>(R.id.recyclerViewEarnings)
        // A 300-pixel list shows only the rows that fit, yet the adapter already holds the first
        // page of 5.
        val first = rows(rv, 300)
        assertEquals(5, rv.adapter!!.itemCount)
        assertEquals(listOf("Payout 7", "Rs 700"), listOf(R.id.payoutInfo, R.id.payoutValue).map { first[0].text(it) })
        assertEquals("22 NOV, 2023", first[0].text(R.id.payout_time).substringBeforeLast(','))
        // Scrolling past the end loads the next page, the remaining 2: 5 + 2 = 7.
        rv.scrollBy(0, 10_000)
        TestData.idle()
        assertEquals(7, rv.adapter!!.itemCount)
    }

    // ---- Bank details ----

    /** Fills the bank form and saves it; the error shown, or null. */
    private fun saveBank(bank: BankDetailsActivity, position: Int, name: String, number: String, confirm: String = number): String? {
        // Picks the bank by its position in the dropdown, and the 50 ms let the selection callback
        // run before typing.
        bank.findViewById<android.widget.Spinner>(R.id.bank_dropdown).setSelection(position)
        pass(50)
        type(bank, R.id.account_holder_name, name)
        type(bank, R.id.account_number, number)
        type(bank, R.id.confirm_account_number, confirm)
        shadowOf(bank).clickMenuItem(R.id.toolbar_save)
        // Gives the validation or the write 300 ms. A visible error is returned, and a clean save
        // gives null.
        pass(300)
        val error = bank.findViewById<TextView>(R.id.bank_error)
        return if (error.visibility == View.VISIBLE) error.text.toString() else null
    }

    @Test
    fun bankDetailsSavedFromTheTabClearTheWarningAndLoadBack() {
        data()
        val home = accountTab()
        accountRows(home)[2].findViewById<View>(R.id.settings_container).performClick()
        val intent = shadowOf(home).peekNextStartedActivity()
        val bank = next(home, BankDetailsActivity::class.java)

        // Position 23 saves under the bank name checked below, with a 14-digit number.
        assertNull(saveBank(bank, 23, "Sam Lee", "01234567890123"))
        // A valid save closes the form.
        assertTrue(bank.isFinishing)
        assertEquals(listOf("Meezan Bank", "Sam Lee", "01234567890123", "01234567890123"),
            listOf("bank_name", "account_name", "account", "confirm_account").map { doc("users/u1/bank/details").get(it) })
        // The tab's listener then updates the bank row and hides its warning.
        TestData.idle()
        val row = accountRows(home)[2]
        assertEquals("Your bank account used for payments to you", row.text(R.id.userPhone))
        assertEquals(View.GONE, row.findViewById<View>(R.id.account_warning).visibility)

        // The same intent opens a second form, which loads the saved details back into the spinner
        // and the fields.
        val again = Robolectric.buildActivity(BankDetailsActivity::class.java, intent).setup().get()
        TestData.idle()
        assertEquals("Meezan Bank", again.findViewById<android.widget.Spinner>(R.id.bank_dropdown).selectedItem)
        assertEquals("01234567890123", again.findViewById<EditText>(R.id.account_number).text.toString())
    }

    @Test
    fun bankAccountNumbersFollowEachBanksLength() {
        data()
        val bank = Robolectric.buildActivity(BankDetailsActivity::class.java).setup().get()
        // Position 0 is the prompt, not a bank.
        assertEquals("Please select your bank", saveBank(bank, 0, "Sam Lee", "0123456789012345"))
        // Position 21 needs 16 digits and gets 15, and position 23 needs 14 and gets 16, so a
        // number longer than its bank's length is refused too.
        assertEquals("Please enter a valid account or wallet number of at least 16 digits", saveBank(bank, 21, "Sam Lee", "012345678901234"))
        assertEquals("Please enter a valid account or wallet number of at least 14 digits", saveBank(bank, 23, "Sam Lee", "0123456789012345"))
        // Numbers of the right length that differ are refused.
        assertEquals("The account or wallet numbers you entered don't match", saveBank(bank, 23, "Sam Lee", "01234567890123", "01234567890124"))
        // A digit in the account name is refused.
        assertEquals("Please enter a valid account name", saveBank(bank, 23, "Sam 2", "01234567890123"))
        // None of the refused saves wrote the document.
        assertFalse(doc("users/u1/bank/details").exists())
        // Position 12 accepts an 11-digit number.
        assertNull(saveBank(bank, 12, "Sam Lee", "03001112223"))
        assertEquals("Easypaisa", doc("users/u1/bank/details").get("bank_name"))
    }

    // ---- Sender info ----

    private fun senderRow(sender: Activity, name: String) =
        rows(sender, R.id.recyclerViewSender).single { it.text(R.id.sender_name) == name }

    private fun addSender(from: Activity, name: String, phone: String) {
        val add = next(from, AddSenderActivity::class.java)
        type(add, R.id.biz_name, name)
        type(add, R.id.biz_phone, phone)
        shadowOf(add).clickMenuItem(R.id.toolbar_save)
        TestData.idle()
        assertTrue(add.isFinishing)
    }

    /**
     * Maps each sender's name to its isSelected field, where null means the field was never
     * written.
     */
    private fun senders() = Firebase.firestore.collection("users/u1/sender").get().result!!.documents
        .associate { it.getString("name") to it.get("isSelected") }

    @Test
    fun senderInfoAddSelectEditAndDelete() {
        data()
        val home = accountTab()
        accountRows(home)[3].findViewById<View>(R.id.settings_container).performClick()
        val sender = next(home, SenderActivity::class.java)
        assertEquals(View.VISIBLE, sender.findViewById<View>(R.id.empty_sender_label).visibility)

        sender.findViewById<View>(R.id.empty_add_sender_btn).performClick()
        addSender(sender, "Sam's Shop", "03001112223")
        // The list's toolbar save item opens the add form for the second sender.
        shadowOf(sender).clickMenuItem(R.id.toolbar_save)
        addSender(sender, "Ali Traders", "03211234567")
        assertEquals("03211234567", senderRow(sender, "Ali Traders").text(R.id.sender_phone))
        assertEquals(View.GONE, sender.findViewById<View>(R.id.empty_sender_label).visibility)

        // Choosing a row selects it and closes the list, and the other sender has no isSelected
        // field yet.
        senderRow(sender, "Sam's Shop").performClick()
        TestData.idle()
        assertEquals(mapOf("Sam's Shop" to true, "Ali Traders" to null), senders())
        assertTrue(sender.isFinishing)
        // Choosing the other sender flips both flags.
        senderRow(sender, "Ali Traders").performClick()
        TestData.idle()
        assertEquals(mapOf("Sam's Shop" to false, "Ali Traders" to true), senders())

        senderRow(sender, "Ali Traders").findViewById<View>(R.id.sender_edit).performClick()
        // Item 0 of the row's dialog opens the form with the sender as its MENU_ITEM extra.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val edit = shadowOf(sender).peekNextStartedActivity()
        assertEquals("Ali Traders", edit.getParcelableExtra<com.brivalin.models.SenderInfo>(HomeFragment.MENU_ITEM)!!.name)
        // Saving the edit changes the same document, which keeps its selection.
        addSender(sender, "Ali & Sons", "03211234567")
        assertEquals(mapOf("Sam's Shop" to false, "Ali & Sons" to true), senders())

        senderRow(sender, "Sam's Shop").findViewById<View>(R.id.sender_edit).performClick()
        // Item 1 asks to delete, and the positive button confirms it.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()
        assertEquals(mapOf("Ali & Sons" to true), senders())
        assertEquals(1, rows(sender, R.id.recyclerViewSender).size)
    }

    // ---- Promo code ----

    private fun applyPromo(promo: Activity, code: String): String {
        // Returns the visible error text, or an empty string when none is shown.
        promo.findViewById<EditText>(R.id.editText).setText(code)
        promo.findViewById<View>(R.id.apply).performClick()
        TestData.idle()
        return promo.findViewById<TextView>(R.id.errorMsg).run { if (visibility == View.VISIBLE) text.toString() else "" }
    }

    @Test
    fun promoCodeFromEarningsAddsItsAmountToTheDiscount() {
        data(""""promos/welcome": {"amount": 200.0}""")
        val home = accountTab()
        accountRows(home)[1].findViewById<View>(R.id.settings_container).performClick()
        val overview = next(home, UserPaymentAccountActivity::class.java)
        rows(overview, R.id.recyclerViewEarnings).last().findViewById<View>(R.id.promoLabel).performClick()
        val promo = next(overview, PromoCodeActivity::class.java)
        // An accepted code shows no error and closes the screen.
        assertEquals("", applyPromo(promo, "WELCOME"))
        assertTrue(promo.isFinishing)
        // The code's 200 goes to discounts/u1 and is also recorded under users/u1/promos.
        assertEquals(200.0, doc("discounts/u1").get("amount"))
        assertEquals(200.0, doc("users/u1/promos/welcome").get("amount"))
    }

    @Test
    fun promoCodeCountsOncePerUserAndUnknownCodesAreRefused() {
        data(""""promos/welcome": {"amount": 200.0}""", """"promos/eid50": {"amount": 50.0}""",
            """"users/u1/promos/welcome": {"amount": 200.0}""", """"discounts/u1": {"amount": 200.0}""")
        val promo = Robolectric.buildActivity(PromoCodeActivity::class.java).setup().get()
        // "Welcome" matches the stored welcome, so codes are compared without regard to case, and
        // this one has already been used.
        assertEquals("Oops. You've already used this promo code.", applyPromo(promo, "Welcome"))
        // "nope" and "ab" are both unknown, yet each gets its own message.
        assertEquals("Please enter a valid promo code.", applyPromo(promo, "nope"))
        assertEquals("Oops. The promo code you entered is invalid.", applyPromo(promo, "ab"))
        // Refused codes leave the discount at 200.
        assertEquals(200.0, doc("discounts/u1").get("amount"))
        assertEquals("", applyPromo(promo, "EID50"))
        // EID50 adds its 50 to the existing 200, giving 250.
        assertEquals(250.0, doc("discounts/u1").get("amount"))
    }

    // ---- Help ----

    @Test
    fun helpOpensWhatsAppChatEmailAndVideos() {
        val thumb = "file:///nonexistent/thumb.png"
        // v2 has an empty video id and is expected to be left out of the list.
        data(""""help_videos/v1": {"id": "dQw4w9WgXcQ", "thumb": "$thumb", "title": "How to share"}""",
            """"help_videos/v2": {"id": "", "thumb": "$thumb", "title": "Broken"}""")
        HomeFragment.WHATSAPP_PACKAGE = "com.whatsapp"
        val home = accountTab()
        // WhatsApp is registered for https VIEW intents, so the chat link resolves to it.
        installWhatsApp(home, Intent.ACTION_VIEW, scheme = "https")
        accountRows(home)[4].findViewById<View>(R.id.settings_container).performClick()
        val help = next(home, HelpActivity::class.java)

        help.findViewById<View>(R.id.whatsapp).performClick()
        val chat = shadowOf(help).nextStartedActivity
        assertEquals("com.whatsapp", chat.`package`)
        // The chat opens through a send link that names a support phone number.
        assertTrue(chat.dataString!!.startsWith("https://api.whatsapp.com/send?phone=+15550100000"))
        help.findViewById<View>(R.id.email).performClick()
        // The email button starts a chooser whose wrapped EXTRA_INTENT carries the support
        // address.
        val email = shadowOf(help).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("help@support.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        val video = rows(help, R.id.recyclerViewHelp).single()
        assertEquals("How to share", video.text(R.id.videoTitle))
        video.findViewById<View>(R.id.thumbnailHelp).performClick()
        // Tapping the thumbnail opens the player with the video id in MENU_ITEM.
        val play = next(help, com.brivalin.CatalogVideoActivity::class.java)
        assertEquals("dQw4w9WgXcQ", play.intent.getStringExtra(HomeFragment.MENU_ITEM))
    }

    // ---- Notifications ----

    @Test
    fun notificationsScreenListsThePostedNotificationsOrSaysNone() {
        data()
        val home = accountTab()
        val notify = home.findViewById<Toolbar>(R.id.toolbar_account).menu.findItem(R.id.account_toolbar_notify).actionView!!
        notify.performClick()
        val none = next(home, NotificationActivity::class.java)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.emptyNotification).visibility)

        // buildService(...).create() gives the messaging service directly, which then handles a
        // data message on the order-tracking channel.
        val service = Robolectric.buildService(com.brivalin.MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(com.google.firebase.messaging.RemoteMessage.Builder("u1@fcm.googleapis.com")
            .addData("channel_id", "work_lunch_order_tracking").addData("title", "Order booked")
            .addData("body", "Your order R1 is on its way").build())
        // A NotificationActivity started after the message lists it as a single row showing its
        // title and body.
        notify.performClick()
        val list = next(home, NotificationActivity::class.java)
        assertEquals(View.GONE, list.findViewById<View>(R.id.emptyNotification).visibility)
        val row = rows(list, R.id.recyclerViewNotification).single()
        assertEquals(listOf("Order booked", "Your order R1 is on its way"), listOf(android.R.id.text1, android.R.id.text2).map { row.text(it) })
    }
}
