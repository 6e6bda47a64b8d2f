/*
 * Collects and stores a signed-in user's bank or mobile-wallet payout details in Firestore under
 * users/{uid}/bank/details. onCreate loads any saved record into the form and wires up listeners.
 * Picking a bank from the spinner sets the required account-number length and the input hints. The
 * toolbar save action then validates the form and either writes the record with a loading dialog
 * or shows one error message. The spinner position is the shared key across the bank list, the
 * length table and the wallet checks at positions 12 and 19.
 */
package com.brivalin.account

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.brivalin.CustomLoadingDialog
import com.brivalin.R
import com.brivalin.models.BankData
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class BankDetailsActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * A single Firestore handle that both the load in fetchBankDetails and the save in
     * onOptionsItemSelected build their document paths from.
     */
    val ref: FirebaseFirestore = Firebase.firestore
    /**
     * Order matters: each index is also used in accountNumLengthList and in the hard-coded wallet
     * positions 12 (Easypaisa) and 19 (JazzCash). Reordering or inserting entries shifts every one
     * of those lookups.
     */
    val items = listOf(
        "Select Bank",
        "Al Baraka Bank",
        "Allied Bank",
        "Apna Microfinance Bank",
        "Askari Bank",
        "Bank Al Habib",
        "Bank AlFalah",
        "Bank Islami",
        "Bank of Khyber",
        "Bank of Punjab",
        "Citibank N.A.",
        "Dubai Islamic Bank",
        "Easypaisa",
        "Faysal Bank",
        "FINCA Microfinance Bank",
        "First Women Bank",
        "Habib Bank",
        "Habib Metropolitan Bank",
        "Industrial and Commercial Bank of China",
        "JazzCash",
        "JS Bank",
        "MCB",
        "MCB Islamic Bank",
        "Meezan Bank",
        "National Bank of Pakistan",
        "NRSP Microfinance Bank",
        "Samba Bank",
        "Silk Bank",
        "Sindh Bank",
        "Soneri Bank",
        "Standard Chartered",
        "Summit Bank",
        "The First Microfinance Bank",
        "U Microfinance Bank",
        "United Bank Limited"
    )
    /**
     * The required account-number length for the bank at the same index in items, with the same
     * count of 35 entries. Index 0, the placeholder, holds -1, which no input length can equal.
     * For example, index 23 (Meezan Bank) requires 14 digits, and indices 12 and 19 (the wallets)
     * hold 11.
     */
    val accountNumLengthList: List<Int> = listOf(
        -1, 13, 20, 16, 14, 17,
        14, 15, 16, 16, 16,
        10, 11, 16, 11, 20, 14,
        19, 16, 11, 10,
        16, 16, 14, 10, 13, 10,
        13, 14, 15, 16, 20,
        16, 11, 13
    )
    /**
     * Overwritten from accountNumLengthList on every spinner selection, so 16 only holds until the
     * first selection callback.
     */
    var accountNumLength: Int = 16
    lateinit var loadingDialog: CustomLoadingDialog
    /**
     * Kept as a field so fetchBankDetails can map a stored bank name back to its spinner position.
     */
    lateinit var dropdownAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_details)

        supportActionBar!!.setTitle("Bank Details")
        invalidateOptionsMenu()

        loadingDialog = CustomLoadingDialog(this, "SAVING DETAILS")
        dropdownAdapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            items
        )
        findViewById<Spinner>(R.id.bank_dropdown).adapter = dropdownAdapter
        findViewById<Spinner>(R.id.bank_dropdown).onItemSelectedListener = this

        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        // Saved details are only loaded for a signed-in user; otherwise the form starts empty.
        if (currentUser != null) {
            val uid = currentUser.uid
            fetchBankDetails(uid)
        }

        // The four focus listeners hide the shared error line as soon as the user returns to any
        // field. This clears a message left over from the last failed save.
        findViewById<Spinner>(R.id.bank_dropdown).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        findViewById<TextView>(R.id.bank_error).visibility = View.GONE
                    }
                }
            }
        findViewById<EditText>(R.id.account_holder_name).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        findViewById<TextView>(R.id.bank_error).visibility = View.GONE
                    }
                }
            }
        findViewById<EditText>(R.id.account_number).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        findViewById<TextView>(R.id.bank_error).visibility = View.GONE
                    }
                }
            }
        findViewById<EditText>(R.id.confirm_account_number).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        findViewById<TextView>(R.id.bank_error).visibility = View.GONE
                    }
                }
            }

        // Opens a fixed external guide document in whatever app handles ACTION_VIEW for that URI.
        findViewById<TextView>(R.id.banking_help).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse
                        ("https://www.mcb.com.pk/assets/documents/MCB-Mobile-IBFT-Guidelines-new.pdf")
                )
                startActivity(browserIntent)
            }
        })

        findViewById<Spinner>(R.id.bank_dropdown)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions 12 and 19 are mobile wallets identified by a phone number
                if (position == 12 || position == 19) {
                    findViewById<EditText>(R.id.account_number).hint = "03216543210"
                    findViewById<EditText>(R.id.confirm_account_number).hint = "03216543210"
                } else {
                    findViewById<EditText>(R.id.account_number).hint = "0000111122223333"
                    findViewById<EditText>(R.id.confirm_account_number).hint = "0000111122223333"
                }
                // Looks up the required length by the same position as the bank name, e.g.
                // position 5 (Bank Al Habib) sets 17.
                accountNumLength = accountNumLengthList[position]
                // This listener replaced the activity's own, which grays the placeholder.
                this@BankDetailsActivity.onItemSelected(parent, view, position, id)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Reads the single details document for the user asynchronously and fills the form only if the
     * document exists and maps to BankData. Only a success listener is attached.
     */
    fun fetchBankDetails(userID: String) {
        val docRef: DocumentReference = ref.collection("users").document(userID)
            .collection("bank").document("details")
        docRef.get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(docSnap: DocumentSnapshot) {
                    if (docSnap.exists()) {
                        val data: BankData? = docSnap.toObject(BankData::class.java)
                        if (data != null) {
                            // getPosition matches the stored name by equality against items.
                            // Setting the selection fires the spinner listener, which also updates
                            // accountNumLength and the hints for that bank.
                            findViewById<Spinner>(R.id.bank_dropdown).setSelection(
                                dropdownAdapter.getPosition(data.bank_name)
                            )
                            findViewById<EditText>(R.id.account_holder_name)
                                .setText(data.account_name)
                            findViewById<EditText>(R.id.account_number)
                                .setText(data.account)
                            findViewById<EditText>(R.id.confirm_account_number)
                                .setText(data.confirm_account)
                        }
                    }
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        //Inflating the toolbar menu
        menuInflater.inflate(R.menu.save_toolbar_btn, menu)
        // Returning true makes the inflated save button appear in the toolbar.
        return true
    }

    /**
     * Looks the save item's view up by id in the activity layout and tints it only when it is a
     * TextView. The safe call covers the case where the menu view does not exist yet;
     * invalidateOptionsMenu in onCreate asks for this method to run again.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        findViewById<View>(R.id.toolbar_save)
            ?.let {
                if (it is TextView) {
                    it.setTextColor(
                        ContextCompat.getColor(this, R.color.whatsapp_teal_dark)
                    )
                }
            }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.toolbar_save -> {
                // Dropping focus and the keyboard first means the focus listeners cannot hide the
                // error line set below.
                handleKeyboardDismiss()
                findViewById<TextView>(R.id.bank_error).visibility = View.GONE
                // Never empty, since every entry in items is a non-empty string, so the bankName
                // checks below always pass for that reason.
                val bankName = findViewById<Spinner>(R.id.bank_dropdown).selectedItem.toString()
                val accountName = findViewById<EditText>(R.id.account_holder_name).text.toString()
                // A name is rejected if it contains any digit or any of the characters / ? ! : ;
                // %. For example, "Ali 2" fails, while "Ali Khan" passes.
                var accountNameValid = true
                for (c in accountName) {
                    if (c in "0123456789/?!:;%")
                        accountNameValid = false
                }
                val accountNumber = findViewById<EditText>(R.id.account_number).text.toString()
                val confirmNumber = findViewById<EditText>(R.id.confirm_account_number)
                    .text.toString()
                // The save runs only if all of these hold: the name has at least 2 allowed
                // characters; the number is 11 to 14 digits for a wallet (positions 12, 19), or
                // exactly accountNumLength for any other position; and both number fields are
                // filled and equal. Example: JazzCash with 12 digits passes. Meezan Bank needs
                // exactly 14. The placeholder at position 0 requires -1 digits, so it always falls
                // to the error branch.
                if (bankName.isNotEmpty() && accountNameValid && accountName.length > 1
                    && (((findViewById<Spinner>(R.id.bank_dropdown)
                            .selectedItemPosition == 12) || (findViewById<Spinner>
                            (R.id.bank_dropdown).selectedItemPosition == 19))
                            && (accountNumber.length in 11..14)
                            || ((findViewById<Spinner>(R.id.bank_dropdown).selectedItemPosition != 12)
                            && (findViewById<Spinner>(R.id.bank_dropdown).selectedItemPosition != 19)
                            && (accountNumber.length == accountNumLength)))
                    && accountNumber.isNotEmpty()
                    && confirmNumber.isNotEmpty() && (accountNumber == confirmNumber)
                ) {
                    val mAuth = FirebaseAuth.getInstance()
                    val currentUser = mAuth.currentUser

                    if (currentUser != null) {
                        // The dialog is hidden in both the success and the failure listener.
                        loadingDialog.showLoadingDialog()
                        val docRef: DocumentReference = ref.collection("users")
                            .document(currentUser.uid)
                            .collection("bank").document("details")
                        // SetOptions.merge() writes the four BankData fields into the existing
                        // document and leaves any other fields on it untouched.
                        docRef.set(
                            BankData(
                                bankName,
                                accountName,
                                accountNumber,
                                confirmNumber
                            ),
                            SetOptions.merge()
                        )
                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                override fun onSuccess(aVoid: Void?) {
                                    loadingDialog.hideLoadingDialog()
                                    // Closing the activity on a successful write is the only way a
                                    // save leaves this screen.
                                    finish()
                                }
                            })
                            .addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    loadingDialog.hideLoadingDialog()
                                    // The error line is shown at once here, because this runs
                                    // asynchronously after the field was hidden at the start of
                                    // the save.
                                    findViewById<TextView>(R.id.bank_error).text =
                                        "Something went wrong. Please retry."
                                    findViewById<TextView>(R.id.bank_error).visibility = View.VISIBLE
                                }
                            })
                    }
                } else {
                    // Position 0 is the "Select Bank" placeholder, whose name is not empty.
                    if (bankName.isEmpty() || findViewById<Spinner>(R.id.bank_dropdown).selectedItemPosition == 0) {
                        findViewById<TextView>(R.id.bank_error).text =
                            "Please select your bank"
                    } else if (accountName.isEmpty() || accountName.length < 2
                        || !accountNameValid
                    ) {
                        findViewById<TextView>(R.id.bank_error).text =
                            "Please enter a valid account name"
                    } else if (accountNumber.isEmpty() || accountNumber.length < 11
                    || (findViewById<Spinner>(R.id.bank_dropdown).selectedItemPosition != 12)
                        && (findViewById<Spinner>(R.id.bank_dropdown).selectedItemPosition != 19)
                        && (accountNumber.length != accountNumLength)
                        || accountNumber.length > 14 && (findViewById<Spinner>(R.id.bank_dropdown).selectedItemPosition == 12
                        || findViewById<Spinner>(R.id.bank_dropdown).selectedItemPosition == 19)
                        || confirmNumber.isEmpty()
                    ) {
                        // accountNumLength is the value for the current selection. With a wallet
                        // selected it is 11, which matches the lower end of the accepted 11 to 14
                        // range; a wallet number longer than 14 digits gets this message too.
                        findViewById<TextView>(R.id.bank_error).text =
                            "Please enter a valid account or wallet number of at least $accountNumLength digits"
                    } else if (accountNumber != confirmNumber) {
                        findViewById<TextView>(R.id.bank_error).text =
                            "The account or wallet numbers you entered don't match"
                    }
                    // The error chosen above is made visible 250 ms after the tap, on the main
                    // thread's looper where this menu callback runs. The earlier hide keeps it
                    // invisible until then.
                    val handler = Handler()
                    handler.postDelayed(
                        object : Runnable {
                            override fun run() {
                                findViewById<TextView>(R.id.bank_error).visibility = View.VISIBLE
                            }
                        },
                        250
                    )
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Also reached through the spinner's anonymous listener. It restyles the collapsed spinner's
     * visible row: child 0 of the parent is that row. Every selection sets a 16sp text size, and
     * only the placeholder at position 0 is grayed.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent != null) {
            (parent.getChildAt(0) as TextView).textSize = 16F
        }
        if (position == 0) {
            (parent!!.getChildAt(0) as TextView).setTextColor(Color.GRAY)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Does nothing when no view has focus. Otherwise it clears that focus and hides the soft
     * keyboard using the focused view's window token.
     */
    fun handleKeyboardDismiss() {
        val view = currentFocus
        if (view != null) {
            view.clearFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
