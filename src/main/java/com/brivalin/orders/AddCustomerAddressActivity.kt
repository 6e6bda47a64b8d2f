/*
 * Lets a signed-in user create or edit a delivery address and writes it to Firestore under
 * address_book/{uid}/customers. The activity reads an optional UserAddress from its launch intent,
 * and fills the form only when that address already has an id. The city comes back from
 * CitySelectorActivity as an index into the top-level citiesList, and cityCodes is read at that
 * same index. Pressing the toolbar save item checks every field, shows one message for the first
 * field that fails, and otherwise copies the form into userAddressData and commits a Firestore
 * batch before finishing. selectedCityPos is the state that ties the city picker, the pre-fill and
 * the save step together.
 */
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

/**
 * Handles the address form and is also the province spinner's selection listener, so
 * onItemSelected below runs for customer_state_dropdown.
 */
class AddCustomerAddressActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Firestore handle, used both to build document references and to create the write batch on
     * save.
     */
    val ref = Firebase.firestore
    /**
     * Assigned at the end of onCreate. Save reaches it only from the options menu, after onCreate
     * has run.
     */
    lateinit var loadingDialog: CustomLoadingDialog
    /**
     * Holds the address being edited, or an empty one for a new entry. Save overwrites its form
     * fields in place and, for a new entry, also its id and epoch time.
     */
    var userAddressData = UserAddress()
    /**
     * Request code passed to startActivityForResult for the city picker. onActivityResult ignores
     * results that carry any other code.
     */
    val cityRequestCode = 112233
    /**
     * Index into citiesList and cityCodes for the chosen city. -1 means no city is chosen, and
     * save rejects it because save only reads the lists when this index is from 0 up to below
     * cityCodes.size.
     */
    var selectedCityPos = -1
    /**
     * Index 0 is a prompt, not a province. Save rejects a spinner still on it, and onItemSelected
     * shows it in gray.
     */
    val provinces = listOf("Select Province or State",
    "Azad Kashmir",
    "Balochistan",
    "Gilgit-Baltistan",
    "Khyber Pakhtunkhwa",
    "Punjab",
    "Sindh")
    /**
     * Kept as a field so the edit path can map the stored province text back to a spinner position
     * with getPosition.
     */
    lateinit var provinceAdapter: ArrayAdapter<String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_customer_address)
        supportActionBar!!.title = "New Address"
        // Asks for the options menu to be rebuilt, so onPrepareOptionsMenu runs and recolors the
        // save button.
        invalidateOptionsMenu()
        provinceAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, provinces.toTypedArray())
        customer_state_dropdown.adapter = provinceAdapter
        customer_state_dropdown.onItemSelectedListener = this
        // Tapping the city field opens the picker. Its answer arrives in onActivityResult, matched
        // by cityRequestCode.
        customer_city.setOnClickListener {
            val intent = Intent(this, CitySelectorActivity::class.java)
            startActivityForResult(intent, cityRequestCode)
        }

        // A missing extra falls back to an empty UserAddress, so the form opens in new-address
        // mode.
        userAddressData = intent.getParcelableExtra<UserAddress>(DeliveryAddressActivity.ADDRESS) ?: UserAddress()
        // A non-empty address_id marks an existing record. Only then is the form pre-filled, and
        // only then does save write to that same document instead of a new one.
        if (userAddressData.address_id.isNotEmpty()) {

            supportActionBar!!.title = "Edit Address"
            customer_name.setText(userAddressData.name)
            customer_phone.setText(userAddressData.phone)
            // Both address lines are shown in one field, joined by a comma when both are set. On
            // save, the whole trimmed text goes into primary and secondary is emptied.
            customer_plot.setText(listOf(userAddressData.primary, userAddressData.secondary).filter { it.isNotEmpty() }.joinToString(", "))
            customer_city_dropdown.text = userAddressData.city
            // Sets the same darker text color that onActivityResult applies after a city is
            // picked.
            customer_city_dropdown.setTextColor(ContextCompat.getColor(this, R.color.black_444))
            // getPosition looks for an exact match of the stored province text in the provinces
            // list.
            customer_state_dropdown.setSelection(provinceAdapter.getPosition(userAddressData.province))
            // Gets the city index back from the stored name. A name missing from citiesList gives
            // -1, so the user must pick a city again before save accepts the form. A name that
            // appears twice in citiesList resolves to its first position.
            selectedCityPos = citiesList.indexOf(userAddressData.city)
        }

        customer_name.requestFocus()

        // The dialog is shown only while the save batch is in flight, and it is hidden on both
        // success and failure.
        loadingDialog = CustomLoadingDialog(this, "SAVING ADDRESS")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates the menu that holds the toolbar_save item, which onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.save_toolbar_btn, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Looks up the save item as a view in the activity. The color changes only when that view
        // is a TextView; otherwise the item keeps its default look.
        val saveBtn = findViewById<View>(R.id.toolbar_save)
        if (saveBtn is TextView) {
            saveBtn.setTextColor(ContextCompat.getColor(this, R.color.whatsapp_teal_dark))
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.toolbar_save -> {
                // Clears focus and hides the keyboard before any message or dialog appears.
                handleKeyboardDismiss()

                val name = customer_name.text.toString().trim()
                // True when the name contains none of the listed characters. For example, "Ali2"
                // fails because of the digit, and "Ali Khan" passes.
                val hasNoDigits = !name.any { it in "/?1234567890!:;%" }

                val phone = customer_phone.text.toString().trim()
                // Only the trimmed length is checked. "+920000000000" (13 characters) passes,
                // while any 10-character string fails whatever it contains.
                val hasValidPhone = phone.length > 10

                // The text is trimmed before the length check, so spaces at either end do not
                // count toward the three-character minimum.
                val address = customer_plot.text.toString().trim()
                var cityName = ""
                var cityCode = ""
                // The bounds check keeps both list lookups in range. Position 0 passes it but
                // gives the empty code, which the checks below still reject.
                if (selectedCityPos < cityCodes.size && selectedCityPos > -1) {
                    cityName = citiesList[selectedCityPos]
                    cityCode = cityCodes[selectedCityPos]
                }
                // The spinner's adapter holds only Strings from provinces, so this cast matches
                // what it holds.
                val state = customer_state_dropdown.selectedItem as String

                // A single failing rule sends control to the error branch, and nothing is written
                // in that case.
                if (name.isEmpty() || name.length < 2 || !hasNoDigits ||
                    phone.isEmpty() || !hasValidPhone ||
                    address.isEmpty() || address.length < 3 ||
                    cityName.length < 2 || cityCode.isEmpty() ||
                    state == provinces[0]) {

                    // Show the message for the first field that fails validation
                    if (!(name.isEmpty() || name.length < 2 || !hasNoDigits)) {
                        if (!(phone.isEmpty() || !hasValidPhone)) {
                            if (!(address.isEmpty() || address.length < 3)) {
                                if (!(cityName.isEmpty() || cityName.length < 2 || cityCode.isEmpty())) {
                                    // This is reached only when name, phone, address and city all
                                    // pass, so the province is the field that failed.
                                    if (state.isEmpty() || state == provinces[0]) {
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
                    // The message text is set at once, but the error view becomes visible 250 ms
                    // later through a Handler on the current thread's looper.
                    Handler().postDelayed({
                        add_address_error.visibility = View.VISIBLE
                    }, 250)
                }


                else {
                    // Writes the checked values into the same object that onCreate loaded or
                    // created, so any other fields it already carried are kept.
                    userAddressData.name = name
                    userAddressData.phone = phone
                    userAddressData.primary = address
                    userAddressData.secondary = ""
                    userAddressData.city = cityName
                    userAddressData.city_code = cityCode
                    userAddressData.province = state

                    val auth = FirebaseAuth.getInstance()
                    val user = auth.currentUser
                    // With no signed-in user the block is skipped, so no dialog appears and
                    // nothing is written.
                    user?.let { _user ->

                        loadingDialog.showLoadingDialog()

                        // document() with no argument makes a reference with a new
                        // client-generated id. This reference is kept only for new addresses.
                        var addressRef = ref.collection("address_book").document(_user.uid)
                            .collection("customers").document()
                        val batch = ref.batch()
                        if (userAddressData.address_id.isNotEmpty()) {
                            // Edit mode targets the existing document, so the batch updates it in
                            // place.
                            addressRef = ref.collection("address_book").document(_user.uid)
                                .collection("customers").document(userAddressData.address_id)
                        }
                        else {
                            // The generated id is stored inside the object too, so later edits of
                            // this address reach the same document.
                            userAddressData.address_id = addressRef.id
                            // Epoch milliseconds from the device clock, stored as a Double. It is
                            // set only on creation, so edits keep the first value.
                            userAddressData.time_stamp_epoch = Date().time.toDouble()
                            // The server timestamp field t is written only for new documents.
                            // Because of merge, it sits beside the object fields written next.
                            batch.set(addressRef, mapOf("t" to FieldValue.serverTimestamp()), SetOptions.merge())
                        }
                        // Merge writes the object's fields and leaves other fields already in the
                        // document, such as t, as they are.
                        batch.set(addressRef, userAddressData, SetOptions.merge())
                        // Both sets commit together or not at all, so a new document never gets t
                        // without its address fields.
                        batch.commit()
                            .addOnSuccessListener {
                                loadingDialog.hideLoadingDialog()
                                // No setResult call comes before finish, so a caller that started
                                // this screen for a result receives the default result.
                                finish()
                            }
                            .addOnFailureListener {
                                loadingDialog.hideLoadingDialog()
                                // The form stays open with its contents, so the user can change
                                // them and save again.
                                add_address_error.text = "Something went wrong"
                                add_address_error.visibility = View.VISIBLE
                            }
                    }
                }
                // The save item is reported as handled in every case: failed checks, a started
                // write, or no signed-in user.
                return true
            }
        }
        // Menu items other than save fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Styles the view the spinner displays, which is its child at index 0. Every selection gets 16
     * sp text, and the placeholder at position 0 also gets gray text.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent != null) {
            (parent.getChildAt(0) as? TextView)?.textSize = 16f
        }
        if (position == 0) {
            (parent!!.getChildAt(0) as? TextView)?.setTextColor(Color.GRAY)
        }
    }

    /**
     * Nothing is needed here, because save reads selectedItem directly from the spinner.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Does nothing when no view has focus. Otherwise it clears that focus and hides the soft
     * keyboard using the focused view's window token.
     */
    fun handleKeyboardDismiss() {
        val currentView = this.currentFocus

        currentView?.let {
            it.clearFocus()
            val keyboard = getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            keyboard?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a different request code leaves selectedCityPos and the label
        // unchanged.
        if (requestCode == cityRequestCode && resultCode == Activity.RESULT_OK) {
            data?.let {
                // A missing MENU_ITEM extra falls back to 0, the "Select City" placeholder. Save
                // then rejects it because the code at index 0 is empty.
                selectedCityPos = data.getIntExtra(HomeFragment.MENU_ITEM, 0)
                // The label comes from citiesList at the same index that save uses for cityCodes,
                // so the name shown matches the code saved.
                customer_city_dropdown.text = citiesList[selectedCityPos]
                customer_city_dropdown.setTextColor(ContextCompat.getColor(this, R.color.black_444))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}

/**
 * City names read by index: the picker's result, the edit-mode lookup and save all index into this
 * list. Index 0 is the placeholder. Each index also selects the entry at the same position in
 * cityCodes, so the two lists must change together.
 */
val citiesList = listOf(
    "Select City", "68 Mori", "Abbas Pur", "Abdul Hakeem", "Abottabad", "Adilpur", "Ahmadpur Sial",
    "Ahmedpur East", "Ahmedpur Lamma", "Ajnianwala", "Akora Khattak", "Akri Choudgi", "Alhajri",
    "Alipur", "Alipur Chatha", "Allah Abad", "Aman Garh", "Aman Kot", "Arifwala", "Arija ", "Athara Hazari",
    "Attershshaan", "Attock", "Awan Sharif", "Badah ", "Badin", "Bafa", "Bagh", "Baghbana", "Bahawal Nagar",
    "Bahawalpur", "Bahrain", "Bahuman", "Bakrani", "Bakshapur ", "Balakot", "Balina Khattan", "Balkasar", "Bandhi",
    "Bannuu", "Bari Kot", "Barnala", "Basirpur", "Basti Shorekot", "Batkhela", "Batrasi", "Battagram", "Battal",
    "Beerkund Khaki", "Behal", "Bhagatwala", "Bhai Pheru", "Bhakkar", "Bhalwal", "Bhan Saeedabad", "Bharwana", "Bhera",
    "Bheria City (Nawabshah)", "Bhikhi", "Bhimber", "Bhitshah", "Bhone", "Bhurban", "Bikhari Kalan", "Bilot Sharif",
    "Bozdar Wada", "Buchal Kalan", "Buchari", "Bulri Shah Kareem", "Buner", "Burewala", "Chachoro", "Chak Dera",
    "Chak Jhumra", "Chaksawari", "Chakwal", "Changa Manga", "Char Bagh", "Charcheck", "Charsadda", "Chashma",
    "Chattar Plain", "Chatter Kalas", "Chaungh", "Chawinda", "Chella", "Chhori", "Chianri", "Chichawatni", "Chiniot",
    "Chishtian", "Chita Bata", "Chitral", "Chohr Cant", "Choti Zareen", "Chowk Azam", "Chowk Bahadur Pur", "Chowk Munda",
    "Chowk Qureshi", "Chowk Server Shaheed", "Chua Saidain Shah", "Chundiko", "Chunia", "College Dorha", "Dadu",
    "Dadyal Ak", "Daharki", "Dahranwala", "Daira Deen Panah", "Dajal", "Dandot", "Daraban", "Darbelo", "Dargai", "Daro",
    "Darra", "Darya Khan", "Daska", "Daud Khel", "Daulatpur", "Daur", "Dawood Khel", "Depalpur", "Dera Allah Yar",
    "Dera Ghazi Khan", "Dera Ismail Khan", "Dera Murad Jamali", "Dera Nawab", "Dhab Kalan", "Dhabeji", "Dheerkot",
    "Dhudial", "Digri", "Dijkot", "Dina", "Dinga", "Diplo", "Dokri", "Donga Bonga", "Doronaro", "Dour", "Duabba",
    "Dulywala", "Duniapur", "Dunya Pur", "Ellah Abbad", "Faisalabad", "Faqirwali", "Farooqabad", "Fateh Jang",
    "Fateh Pur Kamal", "Fatehpur", "Fazal Pur", "Fazilpur", "Feroza", "Feroze Wattwan", "Fort Abbass", "Fort Monroe",
    "Gadani", "Gadoon Amazai", "Gaggo Mandi", "Gahri Kapoora", "Gakhar Mandi", "Gambat", "Garhi Habibullah", "Garhmore",
    "Gari Yasin", "Gazgi", "Ghakhar", "Gharhi Mori", "Ghari Duptta", "Gharo", "Gharo", "Ghazi", "Ghazi Ghat", "Ghotki",
    "Gilgit", "Girot", "Gojra", "Golarchi", "Goth Machi", "Guddu", "Gujar Khan", "Gujranwala", "Gujrat", "Habiba Abad",
    "Hafizabad ", "Hajira", "Hala", "Halani", "Hangu", "Harappa", "Haripur", "Harnoli", "Haroonabad", "Hasilpur",
    "Hassan Abdal", "Hatoongo", "Hattain Bala", "Hattar", "Hattian", "Haveli Lakha", "Hawilian", "Hazara University",
    "Hazro ", "Head Baloki", "Head Faqeerian", "Head Marala", "Head Muhammad Wala", "Hindyari", "Hingorja", "Hub",
    "Hub Chowki", "Hujra Shah Mukeem", "Hyderabad", "Hyderabad Thal", "Isakhel", "Iskandarabad", "Islam Garh",
    "Islamabad", "Islamkot", "Issa Khel", "Jacobabad", "Jahangira", "Jahanian", "Jalalpur Jattan", "Jalalpur Pirwala",
    "Jam Sahib", "Jammbur", "Jampur", "Jamshoro", "Jand", "Jaranwala", "Jatlan", "Jatoi", "Jauharabad", "Jhaamkay",
    "Jhabran", "Jhandala Sher Khan", "Jhang", "Jhelum", "Jhok Mehar Shah", "Jhol", "Jilalpur Bhatian", "Jin Pur", "Johi",
    "Juddo", "K.N. Shah", "Kabal", "Kabirwala", "Kacha Khho", "Kahori Pull", "Kahuta", "Kakul ", "Kala Bagh",
    "Kala Shah Kaku", "Kalam", "Kallar Kahar", "Kallar Saddiyian", "Kaloorkot", "Kam?r", "Kamalia", "Kamber Ali Khan",
    "Kamer Mishani", "Kamoke", "Kamra ", "Kandh Kot", "Kandiari", "Kandiaro", "Kangan Pur", "Kanju Township", "Karachi",
    "Karak", "Karam Pur", "Karchak", "Karoondi", "Karoor Lalison", "Karor Pakka", "Kashmore", "Kasur", "Katlang", "Khadro",
    "Khair Pur Mahar ", "Khairpur", "Khairpur Mirs", "Khairpur Nathan Shah", "Khairpur Tamewali", "Khan Bela", "Khan Garh",
    "Khand", "Khanewal", "Khanka Dogran", "Khanpur", "Khanpur Dam", "Khansar", "Kharian", "Kharzan", "Khawaja Stop",
    "Khawaza Khela", "Khewra", "Khichiwala", "Khipro", "Khoi Ratta", "Khuddian", "Khurrianwala", "Khushab", "Khuzdar",
    "Khyber ", "Klaske", "Kohala", "Kohat", "Kolachi", "Komi Kot", "Kot Addu", "Kot Banglow", "Kot Chutta", "Kot Diji",
    "Kot Gullam Mohd", "Kot Momin", "Kot Qaisrani", "Kot Radha Kishan", "Kot Sabzil", "Kot Samaba", "Kot Sultan",
    "Kotla Arab Ali Khan", "Kotla Jam", "Kotli Ak", "Kotli Loharan", "Kotri", "Kotri Kabir", "Kumb", "Kundain", "Kunja City",
    "Kunri", "Lachi", "Lahore", "Lakki Marwat", "Lala Musa", "Laliyan", "Languar Pura", "Larkana", "Lasbela", "Lawa", "Layyah",
    "Liaqatpur", "Lodhran", "Lower Dir", "Madeji ", "Maidain", "Mailsi ", "Makhdoom Ali", "Makhdoom Rasheed", "Makli",
    "Malakand", "Malakwal ", "Malam Jabba", "Mamukanjin", "Mandi Bahauddin", "Mandi Faizabad", "Mandi Shah Jewna", "Mandra",
    "Manekra", "Manga Mandi", "Mangla", "Mangwal", "Mannanwala", "Mansehra", "Maqsoodo", "Mardan", "Mari Indus", "Marot ",
    "Matiari ", "Matiari", "Matli", "Matta", "Mcleodganj", "Mehar", "Mehmood Kot", "Mehrabpur", "Mian Channu", "Mian Wali",
    "Miani", "Minchinabad", "Mingora", "Mirpur Azad Kashmir", "Mirpur Bathoro", "Mirpur Khas", "Mirpur Mathelo", "Mirpur Sakro",
    "Mirwah", "Mithankot ", "Mithi", "Moola", "More Aimanabad", "More Khunda", "Moro", "Muhammadpur", "Mulhal Mughla", "Multan",
    "Munara", "Muridke", "Murred Air Base", "Murree", "Musafir Khana", "Muzaffarabad", "Muzaffargarh ", "Nakayal", "Nandi Pur",
    "Nankana Shahib", "Narang Mandi", "Narowal", "Naudero", "Naukot", "Nawab Shah", "Nawakalai", "Neela Dhulla", "New Saeedabad",
    "Nizampur", "Nooriabad", "Noorpur Nooranga", "Noshero Feroze", "Notak", "Nowshera", "Nowshera Virka", "Oghi", "Okara", "Other",
    "Oudherwal", "Pabbi", "Pacca Chang", "Padidan", "Paharpur", "Paigham ", "Painsara", "Pak Pattan Sharif", "Pallandri",
    "Paniyal", "Panj Garian", "Panjara", "Panno Aqil", "Parko", "Paroa", "Pasrur", "Pattika", "Pattoki", "Peshawar",
    "Pezo", "Phalia", "Phularwan", "Phulji Station", "Pind Dadan Khan", "Pindi Bhattian", "Pindi Gheb", "Piplan",
    "Pir Mahal", "Pir-Jo-Goth", "Piryalo", "Ponch", "Qaboola", "Qadirpur Rawan", "Qalanderabad", "Qalla Didar Singh",
    "Qasba Gujrat", "Qazi Ahmed", "Quaid Abad", "Quetta", "Rabwah", "Rahim Yar Khan", "Rahwali", "Raiwind", "Rajana",
    "Rajanpur", "Rangpur", "Ranipur", "Rashakae", "Rasoolabad", "Rato Dero", "Rawalakot", "Rawalpindi", "Rawat",
    "Renala Khurd", "Risalpur", "Rohri", "Rojhan", "Rukni", "Rustam", "Sadhokee", "Sadiqabad", "Safdra Abad", "Sahiwal",
    "Saidu Sharif", "Sajarpur", "Sakardu", "Sakhakot", "Sakhi Sarwar", "Sakrand", "Sakrand ", "Saleh Pat", "Samaro",
    "Samasatta", "Sambrial", "Samundri", "Samundri ", "Sanawaan", "Sandhoti", "Sanghar", "Sangla Hills", "Sanjarpur",
    "Sara-A Mahajar", "Sara-A-Naurang", "Sara-E-Alamgir", "Sargodha", "Sasol", "Satiayana", "Sawari", "Sehansa",
    "Sehwan Sharif", "Sekhat", "Setharja", "Shabqadar", "Shahbaz Khel", "Shahdadkot", "Shahdadpur", "Shahdara",
    "Shahjamal", "Shahkot", "Shahpur Chakar", "Shahpur Jahania", "Shahpur Saddar", "Shakargarh", "Shamki Bhattian",
    "Shehdadpur", "Sheikh Maltoon", "Sheikhupura", "Sher Garh", "Shersultan", "Shikarpur", "Shinkayare", "Shinkiarai",
    "Shorkot", "Shorkot Cantonment", "Shuja Abad", "Sialkot", "Sibi", "Sillanwali", "Sindhri", "Sinjhoro", "Sobhodero",
    "Sohawa", "Sui Gas", "Sujawal", "Sukhiky Mandi", "Sukkur", "Sun Chakra", "Sundar", "Swabi", "Swat", "Takht-I-Bahi",
    "Talagang", "Talhar", "Tall", "Tanda", "Tandlianwala", "Tando Adam", "Tando Allah Yar", "Tando Bago", "Tando Jaan Muhammad",
    "Tando Jam", "Tando Muhammad Khan", "Tank", "Tarar Khal", "Tarbela", "Tatlay Wali", "Tatta Pani", "Taunsa Sharif", "Taxila",
    "Tha Kot", "Thana", "Thari Mirwah", "Tharoshah", "Thatta", "Thheri", "Tibba Sultanpur", "Tibbi Qaisrani", "Timergara",
    "Toba Tek Singh", "Tootak", "Topi", "Tour Dair", "Tranda Muhammad Panah", "Tulamba", "Ubauro", "Uch Sharif", "Uggi",
    "Ugoke", "Umar Zai", "Umer Kot", "Upper Dir", "Usta Muhammad", "Uthal", "Vehari", "Wagan", "Wah Cantonment", "Wah Cantt",
    "Wan Bhachran", "Wapda Colony - Muzaffarabad", "Warbatun", "Wazirabad", "Winder", "Yazman", "Z?hir P?r", "Zafarwal", "Zeedi",
    "Zerina Khattan"
)

/**
 * Parallel to citiesList by position, because save takes the name and the code at the same index.
 * The empty string at index 0 is what makes the placeholder fail the city check.
 */
val cityCodes = listOf(
    "", "MOI", "ABP", "AKM", "ABT", "ADP", "APS", "APE", "APL", "AJN", "AKK", "ACD", "PIM",
    "APR", "APC", "ALB", "AMR", "ANK", "AFA", "ARJ", "ATH", "ATR", "ATT", "AAW", "BDH", "BDN",
    "BFF", "BAG", "BNA", "NGR", "BHV", "BHN", "BHM", "BKR", "LRK", "BLK", "BNK", "BKS", "BND",
    "BNP", "BRK", "BRN", "BSP", "BSK", "BTK", "BTR", "BGR", "BTT", "BKH", "BHL", "BTW", "BPR",
    "BKK", "BWL", "BSA", "BHR", "BRA", "BHC", "BHK", "BMR", "BTS", "BNH", "BRB", "BKL", "BSF",
    "BDW", "BCK", "BCH", "BRS", "BNR", "BRW", "CCR", "CKD", "CJM", "CHK", "CKL", "CGM", "CHR",
    "CCK", "CSD", "CMA", "CTP", "CTK", "CHG", "CWD", "CHL", "CHO", "CHI", "CCW", "IOT", "CHT",
    "CTB", "CJL", "CHC", "CZN", "CKA", "CBP", "CKM", "CHQ", "CHS", "CSS", "CNK", "CHN", "DHA",
    "DDU", "DDL", "DKI", "DRW", "SSP", "DJL", "DNT", "DRB", "DBO", "DRG", "DRO", "DAR", "DRK",
    "DSK", "DDK", "DLT", "DRU", "DKL", "DPR", "DAY", "DGK", "DIK", "DMJ", "DRN", "DBK", "DHJ",
    "DHR", "DHL", "DIG", "DJK", "DIN", "DNG", "DPO", "DKR", "DGB", "DNO", "DOR", "DOA", "DYW",
    "DUR", "DNP", "EHA", "LYP", "FRW", "FQR", "FTG", "FPK", "FTH", "FPR", "FZP", "FRZ", "FTN",
    "FAB", "FTM", "GDI", "GDA", "GMD", "GKP", "GKM", "GBT", "GHU", "GRM", "GRY", "GZG", "GKR",
    "GHM", "GHD", "GHR", "GMR", "GZI", "GHZ", "GTI", "GIL", "GIR", "RRA", "GLH", "GMI", "GDN",
    "GKN", "GUJ", "GRT", "HBA", "HZD", "HJR", "HLA", "HLI", "HNG", "HRP", "HRI", "HNL", "HRN",
    "HSL", "HSN", "HTG", "HTB", "HTR", "HTN", "HLK", "HVL", "HZU", "HAZ", "HDB", "HFR", "HDM",
    "HMW", "HND", "HJI", "HUB", "HKI", "HHM", "HDD", "HTL", "ESK", "ISK", "ISG", "ISB", "ILK",
    "IKL", "JCB", "JNG", "JNA", "JJT", "JPP", "JSB", "JMM", "JMR", "JSR", "JND", "JWA", "JTN",
    "JOT", "JRD", "JMK", "JHB", "JSK", "JHG", "JLM", "JMS", "JHL", "JPB", "JIN", "JHI", "JDU",
    "KNS", "KBL", "KBW", "KCK", "KOP", "KHT", "KKL", "KBG", "KSK", "KLM", "KKR", "KSD", "KLK",
    "KMR", "KML", "QAK", "KMS", "KMK", "KAM", "KKK", "KDI", "KDR", "KGP", "KTS", "KHI", "KRK",
    "KAP", "KAK", "KRD", "KRL", "KPC", "KSM", "KSR", "KTL", "KDO", "KPM", "KHP", "KHM", "KHN",
    "KPT", "NBA", "KNG", "KHA", "KWL", "KHD", "NPR", "KPD", "KHS", "KRN", "KRZ", "KJS", "KZW",
    "KEW", "KCI", "KIP", "KHR", "KDD", "KRW", "SAB", "KZR", "KYR", "KLS", "KOH", "OHT", "KLH",
    "KOK", "KOT", "KTW", "KOC", "KTD", "KGM", "KTM", "KQS", "KRS", "KSZ", "KSB", "KST", "KRB",
    "KTJ", "KOL", "KLA", "KTR", "KTK", "KMB", "KND", "KNJ", "KNI", "LCH", "LHE", "LKI", "LLM",
    "LLY", "LNG", "LAR", "LSB", "LAW", "LYY", "LQR", "LOD", "LDR", "MDJ", "MID", "MLS", "MDA",
    "MDR", "MKI", "MKN", "MKL", "MMJ", "MMK", "MBD", "MFD", "MSJ", "MND", "MNK", "MMD", "MGL",
    "MGW", "MNW", "MNA", "MQS", "MDN", "MIS", "MRT", "MIT", "MRI", "MTL", "MTA", "MLG", "MHR",
    "MKT", "MRB", "MCN", "MWI", "MNI", "MHN", "MNG", "QML", "MPB", "MPK", "MPM", "MRS", "MRW",
    "KMT", "MTH", "MOL", "MAD", "MKD", "MRO", "MDP", "MUL", "MUX", "MNR", "MRY", "MBA", "REE",
    "MSF", "MAK", "MZG", "NKL", "NDP", "NKS", "NRM", "NRL", "NRO", "NKT", "WNS", "NWK", "NLD",
    "NSA", "NMP", "NRD", "NPN", "NFZ", "NTK", "NOW", "NOV", "OGI", "OKR", "OTH", "ODW", "PBI",
    "PAC", "PDD", "PHR", "PGN", "PNS", "PPS", "PLN", "PNY", "PGR", "PNJ", "PNQ", "PRK", "PRV",
    "PRR", "PTK", "PTI", "PEW", "PZO", "PLA", "PHU", "PHS", "PDK", "PBT", "PGB", "PPN", "PML",
    "PJG", "PLO", "PNH", "QBL", "QPR", "QLS", "QDS", "QGT", "KZA", "QBD", "UET", "AWH", "RYK",
    "RHW", "RND", "RJA", "RJP", "RNG", "RNP", "RAS", "RLB", "RTD", "RKT", "RWP", "RWT", "RLK",
    "RSP", "RHI", "RJN", "RKN", "RUS", "SKE", "SQD", "SFD", "SWL", "SDF", "SAJ", "KDU", "SKK",
    "SIS", "SKD", "SKN", "SLT", "SMR", "SMS", "SBR", "SAM", "SML", "SNN", "SND", "SAN", "SHL",
    "SJP", "SMH", "SRG", "SIR", "SGD", "SSL", "STN", "SUR", "SNS", "SHN", "SKH", "STJ", "SBQ",
    "SBZ", "SDT", "SHP", "SHD", "SJL", "SHK", "SAP", "SPJ", "SPS", "SGR", "SHB", "SPR", "SMN",
    "SPA", "SHG", "SST", "SIP", "SNY", "SHY", "SQT", "SKC", "SHJ", "SKT", "SIB", "SLW", "SNR",
    "SJR", "SDO", "SOW", "SUG", "SUJ", "SKM", "SKZ", "SCK", "SDR", "SWB", "SWT", "TKB", "TLG",
    "TLH", "TAL", "TND", "TDW", "TDA", "TDY", "TBG", "TJD", "TDJ", "TMK", "TAN", "TRK", "TRB",
    "TTW", "TTP", "TNS", "TXL", "TAK", "THN", "TMW", "THS", "THT", "THR", "TSP", "TQS", "TMG",
    "TTS", "TOT", "TOP", "TDR", "TMP", "TUL", "UBR", "USR", "UGG", "UGI", "UMZ", "UMK", "UDR",
    "UST", "UTH", "VRI", "WGN", "WOW", "WAH", "WBN", "MZD", "WBT", "WZD", "WDR", "YZM", "ZPR",
    "ZFL", "ZED", "ZRK"
)

/**
 * Entry 0 is -1, at the position where citiesList keeps its placeholder. The other entries shown
 * range from 1 to 5.
 */
val deliveryETA = listOf(
    -1, 3, 4, 3, 2,
    2, 3, 1, 2, 2, 3, 3, 4, 4, 4,
    4, 4, 4, 1, 4, 3, 3, 2, 3, 3,
    3, 3, 2, 3, 1, 2, 2, 2, 3, 2,
    3, 3, 3, 3, 4, 3, 3, 3, 3, 4,
    3, 4, 3, 3, 3, 3, 4, 3, 2, 2,
    3, 2, 2, 3, 1, 2, 2, 3, 3, 3,
    3, 3, 3, 3, 3, 2, 3, 3, 3, 3,
    3, 3, 3, 3, 4, 2, 3, 3, 3, 3,
    3, 4, 3, 2, 2, 2, 2, 3, 4, 3,
    3, 3, 3, 3, 3, 4, 3, 3, 3, 4,
    5, 2, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 2, 3, 3, 3, 3, 3, 3, 2,
    2, 3, 3, 3, 3, 5, 3, 3, 3, 4,
    2, 3, 3, 3, 3, 3, 3, 3, 3, 2,
    3, 1, 3, 3, 2, 3, 2, 3, 3, 2,
    3, 3, 3, 3, 3, 3, 3, 2, 3, 4,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    2, 4, 3, 2, 3, 3, 3, 4, 1, 1,
    3, 2, 3, 2, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 2, 3, 2,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 2,
    3, 3, 3, 3, 1, 4, 3, 2, 3, 3,
    3, 3, 3, 3, 3, 2, 2, 2, 3, 1,
    2, 3, 3, 3, 2, 4, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 2,
    3, 3, 3, 3, 3, 3, 2, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    2, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 2, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    4, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
    3, 3, 3, 3, 3, 3, 3, 3
)
