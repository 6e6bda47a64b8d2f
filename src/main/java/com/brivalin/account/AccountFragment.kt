/*
 * Builds the account tab: a list of settings rows, toolbar shortcuts to other screens, a live
 * total of this month's earnings, and an invitation share to WhatsApp. onViewCreated fills the
 * Groupie adapter in a fixed order, then handleFetchAccountDetails clears the user's new_account
 * flag and starts Firestore snapshot listeners. handleShowEarnings adds the listeners that update
 * the earnings total. Every listener goes into one list that onDestroy empties. The invite row
 * calls handleShareToOther, which checks the storage permission, shows the loading dialog, and
 * only then runs handleShare, which relies on that dialog already existing.
 */
package com.brivalin.account

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.brivalin.R
import com.brivalin.SearchActivity
import com.brivalin.models.OrderData
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.isAppInstalled
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale

class AccountFragment : Fragment() {

    /**
     * The Firestore handle used by the bank-details and receipts listeners; the other calls use
     * Firebase.firestore directly, which gives the same default instance.
     */
    val ref = Firebase.firestore
    /**
     * Rows are read back by adapter position later, so the order in which onViewCreated adds them
     * is part of how the bank-details listener finds its row.
     */
    var adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Assigned only in handleShareToOther; handleShare hides and dismisses it, so handleShare must
     * not run before that assignment or the lateinit access throws.
     */
    lateinit var loadingDialog: AlertDialog
    /**
     * Request code that onActivityResult matches to tell the settings screen's result apart from
     * other results.
     */
    var settingsRequestCode = 45678
    // The live listeners below, removed with the tab: they read its view.
    val listeners = ArrayList<ListenerRegistration>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A zero delay still posts to the main looper, so requestLayout runs after onViewCreated
        // returns and the view is attached, forcing one more layout pass.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                view.requestLayout()
            }
        }, 0)


        requireView().findViewById<ConstraintLayout>(R.id.userEarningContainer).setOnClickListener {
            val intent = Intent(activity, UserPaymentAccountActivity::class.java)
            startActivity(intent)
        }


        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_account)
        val menuItem = toolbar.menu.findItem(R.id.account_toolbar_notify)
        // The notify item uses an action view, and clicks on an action view go to the view itself
        // rather than to the toolbar's menu item listener below, so it needs its own click
        // handler.
        menuItem.actionView.setOnClickListener {
            val intent = Intent(activity, NotificationActivity::class.java)
            startActivity(intent)
        }

        // Returning true marks help and search as handled; any other item id returns false and is
        // left to the default handling.
        requireView().findViewById<Toolbar>(R.id.toolbar_account).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.account_toolbar_help -> {
                    val intent = Intent(activity, HelpActivity::class.java)
                    startActivity(intent)
                    true
                }
                R.id.account_toolbar_search -> {
                    val intent = Intent(activity, SearchActivity::class.java)
                    startActivity(intent)
                    true
                }
                else -> false
            }
        }


        // The profile row opens settings for a result, so changes made there can redraw the rows
        // through onActivityResult.
        val profileRow = UserProfileRow()
        profileRow.setUserProfileClickListener(object : UserProfileRow.UserProfileInterface{
            override fun handleOpenSettingsPage() {
                val intent = Intent(activity, SettingsActivity::class.java)
                startActivityForResult(intent, settingsRequestCode)
            }
        })
        // Order here fixes positions: profile 0, Earnings 1, Bank Details 2, and so on; the bank
        // listener casts position 2 to SettingsRow, provided each earlier row takes one adapter
        // position.
        adapter.add(profileRow)
        adapter.add(SettingsRow("Earnings","Payout, payments, bank details"))
        adapter.add(SettingsRow("Bank Details","Your bank account used for payments to you"))
        adapter.add(SettingsRow("Seller Information","Business details to show on customer receipts"))
        adapter.add(SettingsRow("Help","FAQ, contact us, privacy policy"))
        // Only this row gets a click listener; its handleInvite callback starts the share flow.
        val inviteRow = SettingsRow("Invite a Friend","Invite friends and family")
        inviteRow.setSettingsRowClickListener(object: SettingsRow.SettingsRowInterface{
            override fun handleInvite() {
                handleShareToOther()
            }
        })
        adapter.add(inviteRow)
        adapter.add(SettingsRow("Rate Resellio", "Leave a star rating on Google Play"))
        adapter.add(UserAccountLastRow())
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewAccount)
        recyclerView.adapter = adapter

        // Called after the adapter is attached and filled, because the bank-details listener reads
        // the row at position 2 as soon as its first snapshot arrives.
        handleFetchAccountDetails()

    }

    /**
     * Removing each registration stops further snapshot callbacks, which would otherwise keep
     * calling requireView on this fragment.
     */
    override fun onDestroy() {
        listeners.forEach { it.remove() }
        super.onDestroy()
    }

    /**
     * Only an OK result from the settings screen triggers a redraw; other request codes or a
     * cancelled result only reach the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == settingsRequestCode && resultCode == Activity.RESULT_OK) {
            adapter.notifyDataSetChanged()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This runs when the fragment is shown or hidden through a transaction. On becoming visible it
     * redraws the rows and deletes the new_account field again, as handleFetchAccountDetails does
     * on first view.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden){
            adapter.notifyDataSetChanged()
            val fAuth = FirebaseAuth.getInstance()
            val user = fAuth.currentUser
            if (user != null) {
                val data =
                    hashMapOf(
                        "new_account" to FieldValue.delete()
                    )
                // FieldValue.delete removes the field. update, unlike set, does not create the
                // user document if it is missing, so in that case the write fails and nothing is
                // created.
                Firebase.firestore.collection("users").document(user.uid)
                    .update(data)
            }
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * The first path, with a context and the storage permission granted, shows the dialog and
     * returns. Otherwise it either explains how to grant the permission or asks for it, and no
     * share happens in either case.
     */
    fun handleShareToOther(){
        val context = context
        if (context != null) {
            if (context.applicationContext != null) {
                // The permission is checked on the application context, so a granted permission is
                // the only case that reaches handleShare.
                if (ContextCompat.checkSelfPermission(context.applicationContext , Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    val builder = AlertDialog.Builder(requireContext())
                    builder
                        .setView(layoutInflater.inflate(R.layout.loading_dialog, null))
                    builder.setCancelable(true)
                    loadingDialog = builder.create()
                    loadingDialog.show()
                    val handler = Handler()
                    // Posting with a 50 ms delay lets the dialog be drawn before handleShare does
                    // its file and MediaStore work on the main thread.
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            handleShare()
                        }
                    }, 50)
                    return
                }
            }
        }
        // The fragment's context is cast to Activity because both ActivityCompat calls need an
        // Activity; this holds while the fragment is attached to its host activity.
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireContext() as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            val button = android.app.AlertDialog.Builder(requireContext())
                .setTitle("Allow Resellio to download images to your phone")
                .setMessage("Go to Settings > Apps > Resellio > Permissions and allow Resellio to write to your phone")
                .setCancelable(true)
                .setPositiveButton("okay") { dialogInterface, i ->  }
                .show()
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE)
            // The button is recoloured after show, because getButton only returns it once the
            // dialog has been shown.
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.whatsapp_teal_dark))
        } else {
            // Request code 1 is passed with the request; the outcome is not read anywhere in this
            // fragment.
            ActivityCompat.requestPermissions(requireContext() as Activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }

    }

    /**
     * Writes the invitation image once, registers it with the media store, then sends it with a
     * text message to WhatsApp. The loading dialog is dismissed at the end whether or not a share
     * activity starts.
     */
    fun handleShare(){
        val context = context
        var imageProviderUri: Uri? = null
        val root = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val myDir = File("${root!!.absolutePath}/Resellio")
        if (!myDir.exists()) {
            myDir.mkdirs()
        }
        val fname = "invitation.jpg"
        val image = File(myDir, fname)
        // The bitmap is written only when the file is missing, so later shares reuse the file
        // already written; the toast appears only on that first write.
        if (!image.exists()) {
            val bmp = BitmapFactory.decodeResource(resources, R.drawable.invitation)
            val out = FileOutputStream(image)
            Toast.makeText(context, "Preparing to Share. Please wait...", Toast.LENGTH_LONG).show()
            try {
                // Quality 100 is ignored for PNG, which is lossless, so the bytes are PNG even
                // though the file name ends in .jpg.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            } catch (e: IOException) {
                loadingDialog.hide()
                e.printStackTrace()
            } finally {
                out.close()
            }
        }




        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = contentValues()
            // The entry is inserted as pending, the invitation image is written into it, and then it
            // is marked not pending, so other apps only see it once it is complete.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Resellio/brivalin.invitation.png")
            values.put(MediaStore.Images.Media.IS_PENDING, true)
            // RELATIVE_PATH and IS_PENDING are introduced in API 29.

            val uri: Uri? = context?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                // The copy fills the pending entry from the file written above; use closes both
                // streams even if copyTo throws.
                context?.contentResolver?.openOutputStream(uri)?.use { out -> image.inputStream().use { it.copyTo(out) } }
                values.put(MediaStore.Images.Media.IS_PENDING, false)
                context?.contentResolver?.update(uri, values, null, null)
            }
        } else {
            // Before Q the row points at the file by absolute path instead of copying bytes into a
            // new entry.
            val values = contentValues()
            values.put(MediaStore.Images.Media.DATA, image.absolutePath)
            // .DATA is deprecated in API 29
            context?.contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }



        // Scans the whole Resellio folder rather than the single image; the second array gives the
        // folder's name where a MIME type is expected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, arrayOf(myDir.toString()), arrayOf(myDir.name),
                null)
        } else {
            val intent = Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.parse("file://$myDir"));
            context?.sendBroadcast(intent);
        }



        val shareIntent = Intent("android.intent.action.SEND")
        shareIntent.apply {
            action = "android.intent.action.SEND_MULTIPLE"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            type = "*/*"
        }

        val shareBody = "Ghar behtay kamaein *Rs 25,000* mahana! Join me today!" +
                "\n\nOnline fashion products baich kar. No investment. No delivery handling." +
                "\n\nJoin karein mujhay aur 10,000+ dosray Resellers ko aur apna online business shuru karein." +
                "\n\n*Download the Resellio App Now:* https://resellio.example/gettheapp" +
                "\n\n*Resellio App kesay kaam karti hai?:* https://resellio.example/how-it-works"

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        if (context != null) {
            // The authority must match the FileProvider declared for this package with the
            // ".brivalinProvider" suffix, or getUriForFile throws.
            imageProviderUri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".brivalinProvider", image)
        }
        // SEND_MULTIPLE reads EXTRA_STREAM as a list, so the single provider URI is wrapped in
        // one; it is null when the context was null.
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(imageProviderUri))
        // Fall back to the other WhatsApp variant when the preferred one is not installed
        var whatsAppPackage = HomeFragment.WHATSAPP_PACKAGE
            // Example: if WHATSAPP_PACKAGE is "com.whatsapp" and that app is absent, the business
            // package "com.whatsapp.w4b" is tried, and the reverse also applies. Only one swap is
            // made, and the result is not checked again.
            if (!isAppInstalled(requireContext(), whatsAppPackage)){
                 if (whatsAppPackage == "com.whatsapp.w4b"){
                     whatsAppPackage ="com.whatsapp"
                 }else{
                     whatsAppPackage ="com.whatsapp.w4b"
                 }
        }
        try {
            shareIntent.setPackage(whatsAppPackage)
            // With a package set, resolveActivity returns null when that package has no matching
            // activity; then nothing starts and the method goes straight on to the dismiss.
            if (shareIntent.resolveActivity(requireContext().packageManager) != null) {
                requireContext().applicationContext.startActivity(shareIntent)
            }
        } catch (e: Exception) {
            loadingDialog.hide()
            e.printStackTrace()
        }
        // Runs after either outcome, including after the catch has already hidden the dialog.
        loadingDialog.dismiss()
    }

    /**
     * DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so the same clock value is divided
     * by 1000 only for the first; for example, 1,700,000,000,123 ms gives 1,700,000,000.
     */
    private fun contentValues(): ContentValues {
        return ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        }
    }

    /**
     * Does nothing without a signed-in user. Otherwise it clears the new_account flag, starts the
     * bank-details listener, and starts the earnings listeners for the same uid.
     */
    fun handleFetchAccountDetails(){
        val fAuth = FirebaseAuth.getInstance()
        val user = fAuth.currentUser
        if (user != null) {
            val data =
                hashMapOf(
                    "new_account" to FieldValue.delete()
                )
            Firebase.firestore.collection("users").document(user.uid)
                .update(data)

            // Fires once with the current state and again on every change to
            // users/{uid}/bank/details. An error leaves the row as it was.
            listeners += ref.collection("users").document(user.uid).collection("bank").document("details").addSnapshotListener(object :
                EventListener<DocumentSnapshot> {
                override fun onEvent(
                    snapshot: DocumentSnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    if (e != null) {
                        return
                    }
                    if (snapshot != null && snapshot.exists()) {
                        // A document that exists keeps the default description. A missing document
                        // switches the row to a prompt, and the row turns back if the document
                        // appears later.
                        val bankDetails =  adapter.getGroupAtAdapterPosition(2) as SettingsRow
                        bankDetails.description = "Your bank account used for payments to you"
                        bankDetails.notifyChanged()
                    }else{
                        val bankDetails =  adapter.getGroupAtAdapterPosition(2) as SettingsRow
                        bankDetails.description = "Add your bank details to receive your payments"
                        bankDetails.notifyChanged()
                    }
                }
            })

            handleShowEarnings(user.uid)
        }
    }

    /**
     * Registers two listeners that share the three totals below. Each recomputes paid plus pending
     * plus commission into one text field, so whichever fires last shows the newest sum.
     */
    fun handleShowEarnings(userID:String){
        //WORK OUT DATES
        val currentDateTime = Calendar.getInstance()
        val currentMonthInt = currentDateTime[Calendar.MONTH]
        // The start and end bounds are the first moment of the month's first day and the last
        // moment of its last day, so every receipt of the month counts whatever the time now.
        val timeOfDay = listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
        // Resetting the day to its minimum and the time fields to their minimums gives the first
        // day at 00:00:00.000.
        currentDateTime[Calendar.DAY_OF_MONTH] = currentDateTime.getActualMinimum(Calendar.DAY_OF_MONTH)
        for (field in timeOfDay) currentDateTime[field] = currentDateTime.getActualMinimum(field)
        val startOfMonth = currentDateTime.time
        // Example: in a non-leap February the maximum day is 28, and the time fields go to
        // 23:59:59.999, so the end bound is the 28th at that time.
        val lastDayofMonth = currentDateTime.getActualMaximum(Calendar.DAY_OF_MONTH)
        currentDateTime[Calendar.DAY_OF_MONTH] = lastDayofMonth
        for (field in timeOfDay) currentDateTime[field] = currentDateTime.getActualMaximum(field)
        val endOfMonth = currentDateTime.time
        var pendingEarnings = 0.0
        var paidEarnings = 0.0
        var commissionEarnings = 0.0
        // Captured by the receipts listener and kept across its callbacks. Without it, each new
        // snapshot would add every margin again.
        val countedReceiptIds = ArrayList<String>()


        val listOfMonths = listOf("January","February","March","April","May","June","July","August","September","October","November","December")
        // Calendar.MONTH is zero-based, which matches this list: 0 gives JANUARY after
        // uppercasing.
        requireView().findViewById<TextView>(R.id.current_week).text =  listOfMonths[currentMonthInt].uppercase(Locale.getDefault())


        // Earnings from this month's receipts
        listeners += ref.collection("receipts")
            .whereIn("status",listOf("pending","booked","in transit","out for delivery","received","delivered","cancelled"))
            .whereEqualTo("reseller_id", userID)
            .whereLessThanOrEqualTo("time_stamp", endOfMonth).whereGreaterThanOrEqualTo("time_stamp", startOfMonth)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    if (e != null) {
                        return
                    }
                    if (snapshot != null) {
                        for (doc in snapshot.documents) {
                            val orderData = doc.toObject(OrderData::class.java)
                            if (orderData != null){
                                // The listener gets the whole matching set on every change, so
                                // counted receipt ids are kept to avoid adding a margin twice. A
                                // receipt already counted that later becomes "cancelled" has its
                                // margin taken back off pendingEarnings and its id removed.
                                if (!countedReceiptIds.contains(doc.id) && orderData.status != "cancelled") {
                                    // Receipts with reseller_payout set are added to paidEarnings;
                                    // the others are added to pendingEarnings.
                                    if (orderData.reseller_payout){
                                        paidEarnings =  paidEarnings+ orderData.margin
                                    }else{
                                        pendingEarnings = pendingEarnings + orderData.margin
                                    }

                                    countedReceiptIds.add(doc.id)
                                }else if (countedReceiptIds.contains(doc.id) && orderData.status == "cancelled"){
                                    // Example: a pending receipt with margin 500 first adds 500,
                                    // and when a later snapshot shows it cancelled, 500 is taken
                                    // back off pending. A receipt first seen as cancelled is never
                                    // added.
                                    pendingEarnings =  pendingEarnings - orderData.margin
                                    countedReceiptIds.remove(doc.id)
                                }
                            }
                        }
                        // The pattern shows no decimals, so the sum is rounded to a whole number
                        // using DecimalFormat's half-even rounding. For example, 12345.6 is shown
                        // as Rs12,346.
                        val formatter  = DecimalFormat("#,###,###");
                        val totalEarningsString = formatter.format(paidEarnings+pendingEarnings+commissionEarnings)
                        if (requireView().findViewById<TextView>(R.id.earnings_weekly) != null){
                            requireView().findViewById<TextView>(R.id.earnings_weekly).text = "Rs$totalEarningsString"
                        }
                    }
                }
            })

        // Reads referral_earnings/{uid}. It updates the shared commission total and redraws the
        // same text field as the receipts listener.
        listeners += Firebase.firestore.collection("referral_earnings").document(userID).addSnapshotListener(object :
            EventListener<DocumentSnapshot> {
            override fun onEvent(
                snapshot: DocumentSnapshot?,
                e: FirebaseFirestoreException?
            ) {
                if (e != null) {
                    return
                }
                if (snapshot != null && snapshot.exists()) {
                    // A missing or non-numeric "sales" field counts as zero. A document that does
                    // not exist leaves the last commission value and the text unchanged.
                    commissionEarnings = snapshot.getDouble("sales") ?: 0.00
                    val formatter  = DecimalFormat("#,###,###");
                    val totalEarningsString = formatter.format(paidEarnings+pendingEarnings+commissionEarnings)
                    requireView().findViewById<TextView>(R.id.earnings_weekly).text = "Rs$totalEarningsString"
                }
            }
        })

    }

    /**
     * Days 11 to 13 are checked first so they get "th" rather than the ending of their last digit.
     * For example, 12 gives "th", 22 gives "nd" and 31 gives "st".
     */
    private fun getDateSuffix(day: Int): String? {
        return if (day in 11..13) {
            "th"
        } else when (day) {
            1, 21, 31 -> "st"
            2, 22 -> "nd"
            3, 23 -> "rd"
            else -> "th"
        }
    }


}
