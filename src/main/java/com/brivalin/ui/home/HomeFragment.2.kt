package com.brivalin.ui.home

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.brivalin.FacebookShare
import com.brivalin.R
import com.brivalin.models.ShareData
import com.google.firebase.auth.FirebaseAuth
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

/**
 * Cleared at the start of every new download, so targets still loading from a previous share lose
 * their only strong reference.
 */
private val shareTargetsArray = mutableListOf<Target>() //Keeps strong references to the Picasso targets while the images load
/**
 * Kept at file level, so it lasts across calls for as long as the process lives.
 */
var previousShareID = ""
private var files: ArrayList<Uri> = arrayListOf()

fun downloadImage(
    context: Context,
    shareID: String,
    imageMap: HashMap<String, String>,
    downloadingDialog: AlertDialog,
    destination: String,
    description: String = ""
) {
    files = arrayListOf()
    var cnt = 0
    val sdCard = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    var directory = File("${sdCard!!.absolutePath}Pictures/BigSheikh")
    if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
        directory = File("${sdCard.absolutePath}BigSheikh")
    }
    // On Q and above this assignment wins over both earlier paths.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        directory = File(
            "${context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES
            )?.absolutePath}${File.separator}BigSheikh"
        )
    }
    if (!directory.exists()) {
        directory.mkdirs()
    }
    var shouldDownload = false
    // Only the keys are used here, and each maps to "<key>.png". A single missing file sets
    // shouldDownload and causes every image to be loaded again.
    for ((key) in imageMap) {
        cnt++
        val f = File(directory, "$key.png")
        // The authority must match a FileProvider declaration whose paths include this directory;
        // otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context, "${context.applicationContext.packageName}.brivalinProvider",
            f
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            files.add(uri)
        }

        if (!f.exists()) {
            shouldDownload = true
        }
    }
    // When the same shareID comes back and every file is already on disk, nothing is reloaded and
    // the earlier result is reused. Handler() with no argument binds to the calling thread's
    // looper, so this function must run on a thread that has one.
    if (previousShareID == shareID && !shouldDownload) {
        downloadingDialog.findViewById<TextView>(R.id.whatsapp_message)?.text = "Please wait..."
        Handler().postDelayed({
            when (destination) {
                HomeFragment.WHATSAPP_PACKAGE -> {
                    handleSharingToWhatsApp(context, files, downloadingDialog)
                }
                "com.facebook" -> {
                    handleSharingToFacebook(context, files, downloadingDialog, description)
                }
                "other" -> {
                    handleSharingToOther(context, files, downloadingDialog)
                }
                "download" -> {
                    downloadingDialog.dismiss()
                    Toast.makeText(context, "Image(s) downloaded to BigSheikh album", Toast.LENGTH_SHORT)
                        .show()
                }
                "download_plus_copy" -> {
                    downloadingDialog.dismiss()
                    Toast.makeText(context, "Downloaded + Copied", Toast.LENGTH_SHORT).show()
                }
            }
        }, 900)
    } else {
        shareTargetsArray.clear()
        previousShareID = shareID
        if (shouldDownload) {
            // cnt is reused here to count completed saves.
            cnt = 0
            // Each image gets its own Target, and loads can finish in any order. The destination
            // step runs only from the callback that brings cnt up to imageMap.size, so if any
            // image fails to load, no destination step runs.
            for ((key, value) in imageMap) {
                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        val f = File(directory, "$key.png")

                        var fos: FileOutputStream? = null
                        val collection =
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

                        // RELATIVE_PATH is only honoured on Q and above, and these values are only
                        // inserted on that branch.
                        val contentValues = contentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, "$key.png")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                            put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + File.separator + "BigSheikh"
                            )
                            put(MediaStore.Images.Media.WIDTH, bitmap.width)
                            put(MediaStore.Images.Media.HEIGHT, bitmap.height)

                        }

                        try {
                            // Below Q the PNG is written straight to f. On Q and above it goes
                            // only through MediaStore, and f is never written.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                fos = FileOutputStream(f)
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                                fos.flush()
                            } else {
                                val resolver = context.contentResolver

                                // insert returns null when the row can't be created. In that case
                                // nothing is written and no uri is added to files, but cnt still
                                // advances.
                                val uri = resolver.insert(collection, contentValues)

                                if (uri != null) {
                                    resolver.openOutputStream(uri).use {
                                        // A false result from compress is turned into an
                                        // IOException so it reaches the catch below; use() closes
                                        // the stream either way.
                                        if (!bitmap.compress(
                                                Bitmap.CompressFormat.PNG,
                                                100,
                                                it
                                            )
                                        ) {
                                            throw IOException("Couldn't save bitmap") //if unable to save the image
                                        }
                                    }
                                    files.add(uri)
                                }
                            }
                            cnt++
                            if (cnt == imageMap.size) {
                                downloadingDialog.findViewById<TextView>(R.id.whatsapp_message)?.text =
                                    "Please wait..."
                                when (destination) {
                                    HomeFragment.WHATSAPP_PACKAGE -> {
                                        handleSharingToWhatsApp(context, files, downloadingDialog)
                                    }
                                    "com.facebook" -> {
                                        handleSharingToFacebook(
                                            context,
                                            files,
                                            downloadingDialog,
                                            description
                                        )
                                    }
                                    "other" -> {
                                        handleSharingToOther(context, files, downloadingDialog)
                                    }
                                    "download" -> {
                                        downloadingDialog.dismiss()
                                        Toast.makeText(
                                            context,
                                            "Image(s) Downloaded to BigSheikh Album",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                    "download_plus_copy" -> {
                                        downloadingDialog.dismiss()
                                        Toast.makeText(
                                            context,
                                            "Downloaded + Copied",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        } catch (e: IOException) {
                            // hide() keeps the dialog instance, unlike the dismiss() calls on the
                            // success paths.
                            downloadingDialog.hide()
                            Toast.makeText(context, "Failed to download images", Toast.LENGTH_SHORT)
                                .show()
                            e.printStackTrace()
                        } finally {
                            fos?.close()
                        }
                        // Below Q the written file is registered with MediaStore by absolute path
                        // through the DATA column.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        {
                            val secondvalue = contentValues()
                            secondvalue.put(MediaStore.Images.Media.DATA, f.absolutePath)
                            context.contentResolver.insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                secondvalue
                            )
                        }

                    // Tell the media scanner about the new file so that it is immediately available to the user.

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Runs once for every loaded image.
                        MediaScannerConnection.scanFile(
                            context, arrayOf(directory.toString()),
                            arrayOf(directory.name), null
                        )
                    } else {
                        // Reached only below API 19.
                        val intent = Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://$directory")
                        )
                        context.sendBroadcast(intent)
                    }
                }

                    override fun onBitmapFailed(
                        e: java.lang.Exception,
                        errorDrawable: Drawable?
                    ) {
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }
                shareTargetsArray.add(target)
                // Picasso delivers onBitmapLoaded on the main thread.
                Picasso.get().load(value).into(target)
            }
        } else {
            downloadingDialog.findViewById<TextView>(R.id.whatsapp_message)?.text = "Please wait..."
            Handler().postDelayed({
                when (destination) {
                    HomeFragment.WHATSAPP_PACKAGE -> {
                        handleSharingToWhatsApp(context, files, downloadingDialog)
                    }
                    "com.facebook" -> {
                        handleSharingToFacebook(context, files, downloadingDialog, description)
                    }
                    "other" -> {
                        handleSharingToOther(context, files, downloadingDialog)
                    }
                    "download" -> {
                        downloadingDialog.dismiss()
                        Toast.makeText(context, "Image(s) downloaded to BigSheikh album", Toast.LENGTH_SHORT)
                            .show()
                    }
                    "download_plus_copy" -> {
                        downloadingDialog.dismiss()
                        Toast.makeText(context, "Downloaded + Copied", Toast.LENGTH_SHORT).show()
                    }
                }
            }, 900)

        }
    }
    // Tracked on every call for a signed-in user, whatever the share outcome. identify is called
    // before track so the event is attached to that user's profile.
    val user = FirebaseAuth.getInstance().currentUser
    if (user != null) {
        Log.d("share_event", "share event happening...")
        val mixPanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN")
        val obj = JSONObject()
        obj.put("Shared To", destination)
        mixPanel!!.people.identify(user.uid) //For people profiles

        mixPanel.track("Share", obj)

    }
    }


/**
 * DATE_ADDED is in seconds and DATE_TAKEN in milliseconds. For example, 1,700,000,000,123 ms
 * becomes 1,700,000,000 s.
 */
fun contentValues() : ContentValues {
    return ContentValues().apply  {
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

    }
}

/**
 * With a non-empty description, only the text is sent and files is ignored. The action is
 * SEND_MULTIPLE in both cases.
 */
fun handleSharingToWhatsApp(context: Context, files: ArrayList<Uri>, downloadingDialog: AlertDialog, description : String = "") {
    val packageManager: PackageManager = context.packageManager
    val share = Intent(Intent.ACTION_SEND)
    share.action = Intent.ACTION_SEND_MULTIPLE

    // Assigning flags replaces all existing flags, so it has to come before addFlags. NEW_TASK is
    // required because the activity is started from the application context.
    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (description.isEmpty()) {
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
        share.type = "image/*"

    } else {
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, description)
    }
    var app = HomeFragment.WHATSAPP_PACKAGE
    // Falls back to the other package name without checking that it is installed either.
    if (!context.isAppInstalled(app)) {
        app = if (app == "com.whatsapp.w4b") {
            "com.whatsapp"
        } else {
            "com.whatsapp.w4b"
        }
    }



    try {
        share.setPackage(app)
        // If nothing resolves, no activity starts, but the toast below still shows.
        if (share.resolveActivity(packageManager) != null) {
            context.applicationContext.startActivity(share)
        }
    } catch (e: Exception) {
        downloadingDialog.hide()
        e.printStackTrace()
    }
    if (description.isEmpty()) {
        Toast.makeText(context, "Sharing Images...", Toast.LENGTH_SHORT).show()
    } else {
        downloadingDialog.hide()
        Toast.makeText(context, "Sharing Description...", Toast.LENGTH_SHORT).show()
    }


}

fun handleSharingToFacebook(
    context: Context,
    files: ArrayList<Uri>,
    downloadingDialog: AlertDialog,
    description: String
) {
    downloadingDialog.dismiss()
    val data = ShareData(files, description)
    val intent = Intent(context, FacebookShare::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(HomeFragment.MENU_ITEM, data)
    context.applicationContext.startActivity(intent)

    Toast.makeText(context, "Description copied to clipboard", Toast.LENGTH_SHORT).show()
}

fun handleSharingToOther(context: Context, files: ArrayList<Uri>, downloadingDialog: AlertDialog) {
    val share = Intent(Intent.ACTION_SEND)
    share.action = Intent.ACTION_SEND_MULTIPLE
    share.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    )
    share.putParcelableArrayListExtra(
        Intent.EXTRA_STREAM,
        files
    )
    share.type = "*/*"
    share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(share)
    } catch (e: Exception) {
        downloadingDialog.hide()
        e.printStackTrace()
    }

    downloadingDialog.dismiss()
    Toast.makeText(context, "Description copied to clipboard", Toast.LENGTH_SHORT).show()
}

fun Context.isAppInstalled(packageName: String): Boolean {
    return try {
        // Throws NameNotFoundException for packages that are absent or not visible to this app
        // under the platform's package-visibility rules.
        packageManager.getApplicationInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

// margin extension function
fun View.margin(left: Float? = null, top: Float? = null, right: Float? = null, bottom: Float? = null) {
    layoutParams<ViewGroup.MarginLayoutParams> {
        left?.run { leftMargin = dpToPx(this) }
        top?.run { topMargin = dpToPx(this) }
        right?.run { rightMargin = dpToPx(this) }
        bottom?.run { bottomMargin = dpToPx(this) }
    }
}

// generic type layout params
inline fun <reified T: ViewGroup.LayoutParams> View.layoutParams(block: T.() -> Unit) {
    // Does nothing when the params are null or not of type T.
    if (layoutParams is T) block(layoutParams as T)
}

// dp to pixels
fun View.dpToPx(dp: Float): Int = context.dpToPx(dp)

fun Context.dpToPx(dp: Float): Int {
    // The result is truncated toward zero. For example, 10 dp at density 1.5 gives 15 px, and 0.75
    // dp at density 2 gives 1.5, which becomes 1 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp, resources.displayMetrics).toInt()
}

fun parseNewLine(text: String?, doubleSpace: Boolean = false, isHtml: Boolean = false) : String? {
    val newLine = if(isHtml) "<br>" else "\n"
    return if (doubleSpace) {
        // Replaces the two-character sequence backslash followed by n, not a real newline. For
        // example, "a\nb" written literally becomes "a", a newline, then "b".
        text?.replace("\\n", "$newLine$newLine")
    } else {
        text?.replace("\\n", newLine)
    }
}

fun parseNewLineForWhatsApp(text: String?, doubleSpace: Boolean = false) : String? {
    return if (doubleSpace) {
        // For example, "Fare: 10\nTax: 2" with a literal \n becomes "Fare:* 10", two newlines,
        // then "*Tax:* 2".
        text?.replace(": ", ":* ")?.replace("\\n", "\n\n*")
    } else {
        text?.replace("\\n", "\n")
    }
}

fun convertPixelsToDp(px: Float, context: Context): Float {
    val resources = context.resources
    val metrics: DisplayMetrics = resources.displayMetrics
    // Not rounded. For example, 300 px at density 2.0 gives 150.0 dp.
    return px / (metrics.density )
}

fun convertDpToPixel(dp: Float, context: Context): Float {
    val resources: Resources = context.resources
    val metrics: DisplayMetrics = resources.displayMetrics
    return dp * (metrics.density )
}
