/*
 * Shows the signed-in user's saved senders from the Firestore subcollection users/{uid}/sender as
 * a live list, and lets the user mark one as selected, edit it, delete it or add another. onCreate
 * reads the current user's uid and calls readSenderInfo, which registers a snapshot listener that
 * rebuilds the whole list on every change. Each row's callbacks write the isSelected flags or
 * delete documents, and those writes come back through the same listener to refresh the screen.
 * onDestroy removes the listener, and both add entry points open AddSenderActivity.
 */
package com.brivalin.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.brivalin.models.SenderInfo
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class SenderActivity : AppCompatActivity() {
    /**
     * Assigned only when a user is signed in, so onDestroy checks isInitialized before removing
     * it.
     */
    lateinit var refListener: ListenerRegistration
    val ref = Firebase.firestore
    /**
     * Passed to AddSenderActivity under HomeFragment.MENU_ITEM by both add entry points; the
     * senderInfo built for each document inside readSenderInfo is a separate local.
     */
    var senderInfo: SenderInfo = SenderInfo()
    /**
     * Replaced by a new adapter on every snapshot, so rows from the previous snapshot never pile
     * up.
     */
    private var adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Id of the document marked isSelected in the latest snapshot, or empty if none is;
     * handleSelectSender uses it to choose between a two-document batch and a single update.
     */
    var prevSelectedSenderID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sender)

        this.supportActionBar!!.title = "Seller Info"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.invalidateOptionsMenu()

        val fAuth = FirebaseAuth.getInstance()
        // With no signed-in user no listener is set, so the loader stays visible and the list
        // stays empty.
        fAuth.currentUser?.let { readSenderInfo(it.uid) }

        // Goto Add Sender Page
        val btnAddFirstSender = findViewById<TextView>(R.id.empty_add_sender_btn)
        btnAddFirstSender.setOnClickListener {
            val intent = Intent(this, AddSenderActivity::class.java)
            intent.putExtra(HomeFragment.MENU_ITEM, senderInfo)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        if(::refListener.isInitialized)
            refListener.remove()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // "MenuInflator" takes our menu layout.xml and add it to Toolbar
        menuInflater.inflate(R.menu.save_toolbar_btn, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // invalidateOptionsMenu in onCreate makes this run again; the view is only recoloured if
        // the toolbar action is drawn as a TextView.
        val view = findViewById<View>(R.id.toolbar_save)
        if (view is TextView) {
            // "Save" button color
            view.setTextColor(ContextCompat.getColor(this, R.color.whatsapp_teal_dark))
        }
        // "Save" button text
        val mSave: MenuItem? = menu?.findItem(R.id.toolbar_save)
        mSave?.title = "+ ADD"

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                finish()
                return true
            }
            // The toolbar "save" item is retitled "+ ADD" in onPrepareOptionsMenu and does the
            // same as the empty-list add button.
            item.itemId == R.id.toolbar_save -> {
                val intent = Intent(this, AddSenderActivity::class.java)
                intent.putExtra(HomeFragment.MENU_ITEM, senderInfo)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun readSenderInfo(userID: String) {
        // The listener fires once with the current documents and then after every change,
        // including this screen's own selection writes and deletes, so the list redraws itself
        // after each action.
        refListener = ref.collection("users").document(userID)
            .collection("sender").addSnapshotListener { result, error ->
                // On Loading Completed
                val loadingPB = findViewById<ProgressBar>(R.id.sender_loading)
                loadingPB.visibility = View.GONE
                // Cleared before the scan so that a deleted selected sender does not leave a stale
                // id behind.
                prevSelectedSenderID = ""

                adapter = GroupAdapter()
                val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewSender)
                recyclerView.adapter = adapter

                // On error the loader is hidden, the list is left empty and a message says so.
                if (error != null) {
                    Toast.makeText(applicationContext, "Oops. Something went wrong.", Toast.LENGTH_LONG).show()
                    return@addSnapshotListener
                }

                // Sender list not empty
                if (null != result && !result.isEmpty) {
                    // Toggle empty list VISIBLE and GONE
                    findViewById<TextView>(R.id.empty_sender_label).visibility = View.GONE
                    findViewById<ImageView>(R.id.empty_sender_image).visibility = View.GONE
                    findViewById<TextView>(R.id.empty_add_sender_btn).visibility = View.GONE

                    result.documents.forEach {
                        val senderInfo = it.toObject(SenderInfo::class.java)
                        if (senderInfo != null){
                            senderInfo.senderID = it.id
                            // If several documents have isSelected true, the last one in the
                            // snapshot order wins; for example, with a and b both true,
                            // prevSelectedSenderID ends as b.
                            if(senderInfo.isSelected)
                                prevSelectedSenderID = it.id

                            val row = SavedSenderRow(senderInfo)
                            row.setSenderRowClickListener(object: SavedSenderRow.SenderRowInterface {
                                override fun handleSelectSender(senderID: String) {
                                    // With a previous selection, both writes go in one batch so
                                    // the old flag is cleared and the new one set together; for
                                    // example, with a selected and b tapped, a gets false and b
                                    // gets true, each merged into its existing fields.
                                    if (prevSelectedSenderID.isNotEmpty()) {
                                        val batch = ref.batch()
                                        val mSetFalse = hashMapOf("isSelected" to false)
                                        val mSetTrue = hashMapOf("isSelected" to true)

                                        batch.set(
                                            ref.collection("users").document(userID)
                                                .collection("sender").document(prevSelectedSenderID),
                                            mSetFalse,
                                            SetOptions.merge()
                                        )
                                        // When the tapped row is already selected, both writes
                                        // target the same document, and the later one in the batch
                                        // leaves it true.
                                        batch.set(
                                            ref.collection("users").document(userID)
                                                .collection("sender").document(senderID),
                                            mSetTrue,
                                            SetOptions.merge()
                                        )
                                        batch.commit().addOnSuccessListener {
                                            Toast.makeText(
                                                applicationContext,
                                                "Sender Updated Successfully!",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    } else {
                                        // Only taken when no sender is selected yet; update fails
                                        // if the document no longer exists, and on success the
                                        // screen closes, unlike the batch branch.
                                        ref.collection("users").document(userID)
                                            .collection("sender").document(senderID)
                                            .update("isSelected", true)
                                            .addOnSuccessListener {
                                                Toast.makeText(applicationContext, "Sender Updated Successfully!", Toast.LENGTH_LONG).show()
                                                finish()
                                            }
                                        // Set at once rather than on success; the next snapshot
                                        // recomputes it from the stored flags anyway.
                                        prevSelectedSenderID = senderID
                                    }
                                }

                                /**
                                 * Handle the row Edit and Delete action using AlertDialog
                                 */
                                override fun handleEditSender(senderInfo: SenderInfo, position: Int) {
                                    val editActivity = Intent(this@SenderActivity, AddSenderActivity::class.java)
                                    // The index passed to the item listener follows this array: 0
                                    // opens the editor and any other index starts the delete
                                    // confirmation.
                                    val arrayEdit = arrayOf<CharSequence>("Edit", "Delete")
                                    AlertDialog.Builder(this@SenderActivity)
                                        .setTitle("Edit \"${senderInfo.name}\"")
                                        .setItems(arrayEdit) {
                                                _, which ->
                                            if(which == 0){
                                                // The row's own senderInfo, with senderID filled in
                                                // from the document id, is sent so the editor can
                                                // target that document.
                                                editActivity.putExtra(HomeFragment.MENU_ITEM, senderInfo)
                                                this@SenderActivity.startActivity(editActivity)
                                            }
                                            else{
                                                AlertDialog.Builder(this@SenderActivity)
                                                    .setTitle("Delete Sender")
                                                    .setMessage("Do you want to delete this sender info?")
                                                    .setCancelable(true)
                                                    .setNegativeButton("Cancel", null)
                                                    .setPositiveButton("Delete") {
                                                            _, _ ->
                                                        ref.collection("users").document(userID)
                                                            .collection("sender").document(senderInfo.senderID)
                                                            .delete().addOnSuccessListener {
                                                                Toast.makeText(applicationContext, "Sender Deleted Successfully!", Toast.LENGTH_LONG).show()
                                                            }
                                                    }
                                                    .show()
                                                    .getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this@SenderActivity, R.color.customRed))
                                            }
                                        }.setCancelable(true)
                                        .show()

                                }
                            })
                            // Documents that fail toObject are skipped and get no row.
                            adapter.add(row)
                        }
                    }
                }
                // Sender list is empty
                else {
                    // Toggle empty list VISIBLE
                    findViewById<TextView>(R.id.empty_sender_label).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.empty_sender_image).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.empty_add_sender_btn).visibility = View.VISIBLE
                }
            }
    }
}
