/*
 * Checks how catalogues and products are shared, downloaded and copied from the home feed, the
 * catalogue page and the product page. open() seeds one catalogue with two images and one product,
 * routes the first nine MediaStore image URIs into in-memory streams kept in gallery, and starts
 * HomeActivity, after which install() and grant() put sharing apps and the storage permission in
 * place. Each test reads the outcome through started(), saved(), clip() and the gallery streams.
 * started() takes launches off Robolectric's queue one at a time, so each read sees the launch
 * after the previous one.
 */
package com.brivalin

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.models.ShareData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The escaped sequence in the description is expected to come out as a line break in every
     * shared or copied text below.
     */
    private val catalogue = Home.catalog("c1", "Kurtas", """, "images": {"a": "${Home.png()}", "b": "${Home.png()}"},
        "products": {"a": "p1"}""", desc = "Cotton\\\\nSizes: S, M")

    /** What the gallery (MediaStore) received, by the content URI the app wrote to. */
    private val gallery = mutableMapOf<Int, ByteArrayOutputStream>()

    private fun open(user: String = ""): ActivityController<HomeActivity> {
        // Under Robolectric every test has its own external files folder, while FileProvider keeps the
        // roots it read first in a static cache: start it afresh, as a new process would.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // Each of the URIs ending in 1 to 9 gets a supplier that makes a fresh stream and stores
        // it under that number, so the last path segment of a written URI finds its bytes in
        // gallery.
        for (n in 1..9) shadowOf(app.contentResolver).registerOutputStreamSupplier(
            Uri.parse("${MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/$n")) { ByteArrayOutputStream().also { gallery[n] = it } }
        // The catalogue is placed in the home feed at position 1 with product p1, and user is
        // appended after the last document, so it must begin with a comma.
        return Home.open("""{$catalogue, "home_feed/f1": {"pos": 1, "feed": {"a": "c1"}},
        "product/p1": {"title": "Kurta", "price": 950.0, "desc": "Blue", "images": {"a": "${Home.png()}"}}$user}""")
    }

    /** An app on the phone that takes shared images and text. */
    private fun install(pkg: String) {
        val pm = shadowOf(app.packageManager)
        // Registers the package with the shadow package manager so that it is reported as
        // installed.
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val share = ComponentName(pkg, "$pkg.Share")
        pm.addActivityIfNotPresent(share)
        // The filter accepts SEND_MULTIPLE with either an image or a text MIME type, so both the
        // image share and the text share resolve to this app.
        pm.addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*"); addDataType("text/plain")
        })
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Each call takes the intent off the queue, so a second call gives the launch after it, or
     * null.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /** The names of the images saved to the gallery (MediaStore). */
    private fun saved() = shadowOf(app.contentResolver).insertStatements
        .map { it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) }.sorted()

    /**
     * Null when nothing has been copied, since each step of the chain is null-safe.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * The !! fails the test if the intent carries no stream list.
     */
    private fun streams(i: Intent) = i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!

    private fun card(home: ActivityController<HomeActivity>) =
        Home.row(home.get().findViewById(R.id.recyclerViewHome), "Kurtas")

    private fun cataloguePage(home: ActivityController<HomeActivity>): Pair<CatalogueActivity, View> {
        card(home).findViewById<View>(R.id.viewCatalogue).performClick()
        val page = Robolectric.buildActivity(CatalogueActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get()
        TestData.idle()
        // Home.rows lays the list out so that position 0, the catalogue's header holding its share
        // and download buttons, has a view holder.
        return page to page.findViewById<RecyclerView>(R.id.recyclerViewCatalogue).let { Home.rows(it); it.findViewHolderForAdapterPosition(0)!!.itemView }
    }

    @Test
    fun whatsAppGetsTheImagesThenTheTextFromAHomeCard() {
        val home = open()
        // The app is installed under whatever package HomeFragment.WHATSAPP_PACKAGE holds, and the
        // share below is expected at com.whatsapp.
        install(HomeFragment.WHATSAPP_PACKAGE); grant()
        card(home).findViewById<View>(R.id.share).performClick()
        TestData.idle()
        // The share is recorded under users/u1/shared with a Timestamp as soon as it starts.
        assertTrue(Home.doc("users/u1/shared", "c1")["time_stamp"] is Timestamp)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Sharing to WhatsApp (Personal)", dialog.findViewById<TextView>(R.id.whatsapp_type).text)

        val images = Home.until { started() }
        // The images are sent first, as one SEND_MULTIPLE intent aimed at the WhatsApp package.
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "com.whatsapp", "image/*"), listOf(images.action, images.`package`, images.type))
        assertEquals(2, streams(images).size)
        // Each image is also saved to the gallery, named by the catalogue id and a two-digit index
        // that starts at 01.
        assertEquals(listOf("c1_01.png", "c1_02.png"), saved())
        // Bytes 1 to 3 of any PNG file read "PNG", so every stream the intent points at must hold
        // a saved PNG image.
        assertEquals(listOf("PNG", "PNG"), streams(images).map { String(gallery[it.lastPathSegment!!.toInt()]!!.toByteArray(), 1, 3) })

        // The text is sent only when the app comes back to the foreground, as it would after
        // returning from the first share.
        home.pause().resume()
        val text = Home.until { started() }
        assertEquals(listOf("com.whatsapp", "text/plain"), listOf(text.`package`, text.type))
        // The title and the labels are wrapped in asterisks, and the description's escape has
        // become a real line break.
        assertEquals("*Kurtas*\n\n*Cotton\n\n*Sizes:* S, M", text.getStringExtra(Intent.EXTRA_TEXT))
        home.pause().resume()
        // The second return to the foreground closes the sharing dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun facebookGetsTheImagesThroughItsSheetFromTheCataloguePage() {
        val home = open()
        install("com.facebook.katana"); grant()
        val (page, desc) = cataloguePage(home)
        desc.findViewById<View>(R.id.share_cat_to_facebook).performClick()
        // The caption is copied to the clipboard before the share sheet opens.
        assertEquals("Confirm order via DM or WhatsApp: https://wa.me/+923001112223\n\nKurtas\n\nCotton\nSizes: S, M", clip())
        val sheet = Home.until { started() }
        assertEquals(FacebookShare::class.java.name, sheet.component!!.className)
        // The sheet receives both image files through a ShareData extra.
        assertEquals(2, sheet.getParcelableExtra<ShareData>(HomeFragment.MENU_ITEM)!!.files.size)

        val fb = Robolectric.buildActivity(FacebookShare::class.java, sheet).setup().get()
        // Messenger is not installed, so its option stays hidden.
        assertFalse("no Messenger on the phone", fb.findViewById<View>(R.id.fb_mess).isShown)
        fb.findViewById<View>(R.id.fb_wall).performClick()
        // The wall button sends the images and the text straight to the Facebook package, then
        // closes the sheet.
        val post = started()
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "com.facebook.katana"), listOf(post.action, post.`package`))
        assertEquals(2, streams(post).size)
        assertEquals("Kurtas\n\nCotton\nSizes: S, M", post.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(fb.isFinishing)
        assertTrue(Home.doc("users/u1/shared", "c1")["time_stamp"] is Timestamp)
        page.finish()
    }

    @Test
    fun otherAppsGetTheImagesFromTheProductPage() {
        val home = open()
        grant()
        val (page, _) = cataloguePage(home)
        val rows = Home.rows(page.findViewById(R.id.recyclerViewCatalogue))
        // The first row with a product title is the product card, and tapping its title opens
        // ProductActivity.
        rows.first { it.findViewById<View>(R.id.cat_prod_title) != null }.findViewById<View>(R.id.cat_prod_title).performClick()
        val product = Robolectric.buildActivity(ProductActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        TestData.idle()
        val first = Home.rows(product.findViewById(R.id.recyclerViewProduct))[0]
        first.findViewById<View>(R.id.share_prod_to_other).performClick()
        val sent = Home.until { started() }
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, null, "*/*"), listOf(sent.action, sent.`package`, sent.type))
        // Only the product's single image is saved, named by the product id.
        assertEquals(listOf("p1_01.png"), saved())
        assertEquals("Kurta\n\nBlue", clip())
        // A product share is still recorded against its catalogue, c1.
        assertTrue(Home.doc("users/u1/shared", "c1")["time_stamp"] is Timestamp)
    }

    @Test
    fun downloadKeepsTheImagesAndALongPressAlsoCopiesTheText() {
        val home = open()
        grant()
        val (_, desc) = cataloguePage(home)
        desc.findViewById<View>(R.id.download_cat).performClick()
        // The toast starting with "Image(s)" marks the end of the download, and a plain click is
        // expected to have copied nothing and started nothing.
        Home.until { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Image(s)") } }
        assertEquals(listOf("c1_01.png", "c1_02.png"), saved())
        assertNull(clip())
        assertNull(started())

        // A long press downloads the images and also copies the caption.
        desc.findViewById<View>(R.id.download_cat).performLongClick()
        Home.until { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Downloaded + Copied" } }
        assertEquals("Kurtas\n\nCotton\nSizes: S, M", clip())
        assertNull(started())
    }

    @Test
    fun withoutWhatsAppTheBusinessAppGetsTheShareAndWithNeitherNothingIsSent() {
        val home = open()
        grant()
        card(home).findViewById<View>(R.id.share).performClick()
        // With neither WhatsApp app installed, the sharing toast still appears, but no activity is
        // started.
        Home.until { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Sharing Images..." } }
        assertNull(started())

        // Two returns to the foreground with 300 ms between them start nothing either, so no text
        // share is left pending.
        home.pause().resume(); Home.later(300); home.pause().resume()
        assertNull(started())
        // Installing the business app alone is enough for the next share to go to it.
        install("com.whatsapp.w4b")
        card(home).findViewById<View>(R.id.share).performClick()
        assertEquals("com.whatsapp.w4b", Home.until { started() }.`package`)

        // with both apps, a reseller who chose Business in Settings shares to Business from the next start
        install("com.whatsapp")
        // A fresh HomeActivity reads the reseller's stored choice of the business app, which is
        // expected to win when both apps are installed.
        val chosen = open(""", "users/u1": {"whatsapp_package": "com.whatsapp.w4b"}""")
        card(chosen).findViewById<View>(R.id.share).performClick()
        assertEquals("com.whatsapp.w4b", Home.until { started() }.`package`)
    }

    @Test
    fun withoutStoragePermissionItIsAskedForAndNothingIsShared() {
        val home = open()
        install(HomeFragment.WHATSAPP_PACKAGE)
        // Without the permission, the share asks for it and goes no further.
        card(home).findViewById<View>(R.id.share).performClick()
        TestData.idle()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(home.get()).lastRequestedPermission.requestedPermissions.toList())
        Home.later(2000)
        // generateSequence drains every queued launch until started() returns null, and none of
        // them may be a share.
        assertFalse(generateSequence { started() }.any { it.action == Intent.ACTION_SEND_MULTIPLE })
        assertEquals(emptyList<String>(), saved())
    }
}
