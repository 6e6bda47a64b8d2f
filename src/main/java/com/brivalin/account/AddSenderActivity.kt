/*
 * Lets the user create or edit a seller entry in the signed-in user's Firestore sender collection.
 * onCreate reads an optional SenderInfo extra to choose between add and edit mode, and pre-fills
 * the fields when editing. The toolbar save action validates the name and phone, writes them, and
 * closes the screen on success. Errors appear in add_sender_error, which is hidden again when
 * either field gains focus. The keyboard is dismissed before saving and on back.
 */
package com.brivalin.account

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brivalin.CustomLoadingDialog
import com.brivalin.R
import com.brivalin.models.SenderInfo
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.android.synthetic.main.activity_add_sender.*

class AddSenderActivity : AppCompatActivity() {

    val ref = Firebase.firestore
    // Created in onCreate, so it exists before the save action shows or hides it.
    lateinit var loadingDialog: CustomLoadingDialog
    // Stays an empty SenderInfo in add mode; its senderID later picks the document to write.
    var senderInfo = SenderInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sender)

        supportActionBar!!.title = "Add Seller"
        // Makes onPrepareOptionsMenu run again, so the save button gets its colour.
        invalidateOptionsMenu()

        biz_name.requestFocus()

        loadingDialog = CustomLoadingDialog(this@AddSenderActivity,"SAVING SENDER")

        // Without the extra, the default SenderInfo keeps the screen in add mode.
        senderInfo = intent.getParcelableExtra<SenderInfo>(HomeFragment.MENU_ITEM) ?: SenderInfo()

        // An existing sender ID means an entry is being edited
        if (senderInfo.senderID.isNotEmpty()) {
            biz_name.setText(senderInfo.name)
            biz_phone.setText(senderInfo.phone)
            supportActionBar!!.title = "Edit Seller"
        }

        biz_name.setOnFocusChangeListener { _, focus ->
            when (focus) {
                true -> add_sender_error.visibility = View.GONE
                else -> {}
            }
        }

        biz_phone.setOnFocusChangeListener { _, focus ->
            when (focus) {
                true -> add_sender_error.visibility = View.GONE
                else -> {}
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_toolbar_btn, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The save item is looked up as a view, and the colour is applied only when it renders as
        // a TextView.
        val toolbarSave = findViewById<View>(R.id.toolbar_save)
        if (toolbarSave is TextView) {
            toolbarSave.setTextColor(ContextCompat.getColor(this, R.color.whatsapp_teal_dark))
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.toolbar_save -> {
                handleKeyboardDismiss()

                val bizPhone = biz_phone.text.trim()
                val bizName = biz_name.text

                // The untrimmed name needs at least 2 characters and the trimmed phone at least
                // 11, so a 10-character phone is rejected.
                if (bizName.isNotEmpty() && bizName.length > 1 && bizPhone.isNotEmpty() && bizPhone.length > 10) {
                    val user = FirebaseAuth.getInstance().currentUser

                    if (user != null) {
                        loadingDialog.showLoadingDialog()

                        // document() with no argument makes a new auto-ID reference, which is used
                        // in add mode.
                        var senderRef =
                            ref.collection("users").document(user.uid).collection("sender")
                                .document()

                        if (senderInfo.senderID.isNotEmpty()) {
                            senderRef =
                                ref.collection("users").document(user.uid).collection("sender")
                                    .document(senderInfo.senderID)
                        }

                        val senderEntry = HashMap<String, String>()

                        senderEntry["name"] = bizName.toString()
                        senderEntry["phone"] = bizPhone.toString()

                        // Merge keeps any other fields an existing sender document has and
                        // overwrites only name and phone.
                        senderRef.set(senderEntry, SetOptions.merge()).addOnSuccessListener {
                            loadingDialog.hideLoadingDialog()
                            finish()
                        }.addOnFailureListener {
                            loadingDialog.hideLoadingDialog()

                            add_sender_error.text = "Something went wrong."
                            add_sender_error.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // The name is checked first, so when both fields are invalid only the name
                    // message is shown.
                    when {
                        bizName.isNullOrEmpty() || bizName.length < 2 -> add_sender_error.text =
                            "Please enter a valid sender name."
                        bizPhone.isNullOrEmpty() || bizPhone.length < 11 -> add_sender_error.text =
                            "The phone number you entered is invalid."
                    }

                    // The message becomes visible 250 ms later on this thread's looper.
                    Handler().postDelayed({
                        add_sender_error.visibility = View.VISIBLE
                    }, 250)
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        handleKeyboardDismiss()
        super.onBackPressed()
    }

    // Clears focus and hides the soft keyboard for the focused view; does nothing when no view has
    // focus.
    fun handleKeyboardDismiss() {
        val view = currentFocus
        if (view != null) {
            view.clearFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
