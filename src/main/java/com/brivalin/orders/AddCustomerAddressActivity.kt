package com.brivalin.orders

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brivalin.CitySelectorActivity
import com.brivalin.CustomLoadingDialog
import com.brivalin.R
import com.brivalin.models.UserAddress
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.android.synthetic.main.activity_add_customer_address.*
import java.util.Date

class AddCustomerAddressActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    val ref = Firebase.firestore
    lateinit var loadingDialog: CustomLoadingDialog
    var userAddressData = UserAddress()
    val cityRequestCode = 112233
    /**
     * Holds an index into citiesList and cityCodes, or -1 when no city is chosen.
     */
    var selectedCityPos = -1
    val items = listOf("Select Province or State",
    "Azad Kashmir",
    "Balochistan",
    "Gilgit-Baltistan",
    "Khyber Pakhtunkhwa",
    "Punjab",
    "Sindh")
    lateinit var provinceAdapter: ArrayAdapter<String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_customer_address)
        supportActionBar!!.title = "New Address"
        // This makes onPrepareOptionsMenu run again so the save button gets its colour.
        invalidateOptionsMenu()
        provinceAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items.toTypedArray())
        customer_state_dropdown.adapter = provinceAdapter
        customer_state_dropdown.onItemSelectedListener = this
        customer_city.setOnClickListener {
            val intent = Intent(this, CitySelectorActivity::class.java)
            startActivityForResult(intent, cityRequestCode)
        }

        // With no extra, or an extra whose address_id is empty, the screen creates a new address.
        // Otherwise it edits that one in place.
        userAddressData = intent.getParcelableExtra<UserAddress>(DeliveryAddressActivity.ADDRESS) ?: UserAddress()
        if (userAddressData.address_id.isNotEmpty()) {

            supportActionBar!!.title = "Edit Address"
            customer_name.setText(userAddressData.name)
            customer_phone.setText(userAddressData.phone)
            // Both address lines are shown in one field. On save, the whole trimmed text goes into
            // primary.
            customer_plot.setText("${userAddressData.primary}, ${userAddressData.secondary}")
            customer_city_dropdown.text = userAddressData.city
            customer_city_dropdown.setTextColor(ContextCompat.getColor(this, R.color.black_444))
            customer_state_dropdown.setSelection(provinceAdapter.getPosition(userAddressData.province))
            selectedCityPos = citiesList.indexOf(userAddressData.city)
        }

        customer_name.requestFocus()

        loadingDialog = CustomLoadingDialog(this, "SAVING ADDRESS")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save_toolbar_btn, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val saveBtn = findViewById<View>(R.id.toolbar_save)
        if (saveBtn is TextView) {
            saveBtn.setTextColor(ContextCompat.getColor(this, R.color.whatsapp_teal_dark))
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.toolbar_save -> {
                handleKeyboardDismiss()

                val name = customer_name.text.toString().trim()
                // A name holding any of these digits or symbols is rejected.
                val hasNoDigits = !name.any { it in "/?1234567890!:;%" }

                val phone = customer_phone.text.toString().trim()
                // This counts characters, not digits. "+920000000000" has 13 and passes, while any
                // 10-character entry fails.
                val hasValidPhone = phone.length > 10

                val address = customer_plot.text.toString().trim()
                var cityName = ""
                var cityCode = ""
                // -1 means no city has been picked yet. The upper bound keeps a stale position
                // from indexing past the city codes, which leaves cityName and cityCode empty and
                // fails validation.
                if (selectedCityPos < cityCodes.size && selectedCityPos > -1) {
                    cityName = citiesList[selectedCityPos]
                    cityCode = cityCodes[selectedCityPos]
                }
                val state = customer_state_dropdown.selectedItem as String

                // The checks run in field order: name, phone, address, city, then province. Only
                // the first failing field's message is shown.
                if (name.isEmpty() || name.length < 2 || !hasNoDigits ||
                    phone.isEmpty() || !hasValidPhone ||
                    address.isEmpty() || address.length < 3 ||
                    cityName.length < 2 || cityCode.isEmpty() ||
                    state == items[0]) {

                    // Show the message for the first field that fails validation
                    if (!(name.isEmpty() || name.length < 2 || !hasNoDigits)) {
                        if (!(phone.isEmpty() || !hasValidPhone)) {
                            if (!(address.isEmpty() || address.length < 3)) {
                                if (!(cityName.isEmpty() || cityName.length < 2 || cityCode.isEmpty())) {
                                    if (state.isEmpty() || state == items[0]) {
                                        add_address_error.text = "Please select a province or state"
                                    }
                                }
                                else {
                                    add_address_error.text = "Please select a city"
                                }
                            }
                            else {
                                add_address_error.text = "Please enter a valid address"
                            }
                        }
                        else {
                            add_address_error.text = "The phone number you entered is invalid. Try in an international format (E.164) For example: +920000000000"
                        }
                    }
                    else {
                        add_address_error.text = "Please enter a valid name"
                    }
                    // The message appears 250 ms after the keyboard is told to hide. Once shown,
                    // it stays visible; later failures only change its text.
                    Handler().postDelayed({
                        add_address_error.visibility = View.VISIBLE
                    }, 250)
                }


                else {
                    userAddressData.name = name
                    userAddressData.phone = phone
                    userAddressData.primary = address
                    userAddressData.city = cityName
                    userAddressData.city_code = cityCode
                    userAddressData.province = state

                    val auth = FirebaseAuth.getInstance()
                    val user = auth.currentUser
                    // With no signed-in user nothing is saved, no dialog shows and the screen
                    // stays open.
                    user?.let { _user ->

                        loadingDialog.showLoadingDialog()

                        var senderRef = ref.collection("address_book").document(_user.uid)
                            .collection("customers").document()
                        val batch = ref.batch()
                        if (userAddressData.address_id.isNotEmpty()) {
                            senderRef = ref.collection("address_book").document(_user.uid)
                                .collection("customers").document(userAddressData.address_id)
                        }
                        else {
                            // The generated id is written into the object before the batch is
                            // built, so the stored document carries its own id and a later edit
                            // can write back to the same path.
                            userAddressData.address_id = senderRef.id
                            userAddressData.time_stamp_epoch = Date().time
                            // Only new addresses get the server timestamp field "t"; with merge,
                            // an edit never overwrites it. Both writes go through one batch, so
                            // either both land or neither does.
                            batch.set(senderRef, mapOf("t" to FieldValue.serverTimestamp()), SetOptions.merge())
                        }
                        // Merge keeps any stored fields that this object does not set.
                        batch.set(senderRef, userAddressData, SetOptions.merge())
                        batch.commit()
                            .addOnSuccessListener {
                                loadingDialog.hideLoadingDialog()
                                finish()
                            }
                            .addOnFailureListener {
                                loadingDialog.hideLoadingDialog()
                                add_address_error.text = "Something went wrong"
                                add_address_error.visibility = View.VISIBLE
                            }
                    }
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent != null) {
            (parent.getChildAt(0) as? TextView)?.textSize = 16f
        }
        // Position 0 is the "Select Province or State" placeholder. It is greyed, and saving with
        // it selected fails validation.
        if (position == 0) {
            (parent!!.getChildAt(0) as? TextView)?.setTextColor(Color.GRAY)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    fun handleKeyboardDismiss() {
        val currentView = this.currentFocus

        currentView?.let {
            it.clearFocus()
            val keyboard = getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            keyboard?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == cityRequestCode && resultCode == Activity.RESULT_OK) {
            data?.let {
                // A missing extra falls back to 0, the first city.
                selectedCityPos = data.getIntExtra(HomeFragment.MENU_ITEM, 0)
                customer_city_dropdown.text = citiesList[selectedCityPos]
                customer_city_dropdown.setTextColor(ContextCompat.getColor(this, R.color.black_444))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
