/*
 * Shows and edits the signed-in user's account settings: name, email, phone, profile picture and
 * WhatsApp sharing choice, plus the legal links and sign-out. Saved values go two ways: to the
 * Firebase Auth profile (display name, photo URI) and, through merge writes, to the Firestore
 * document users/{uid} or its private/details subdocument. Text edits reach the save code through
 * a one-second debounce. The isUserAction flag holds back saves until a field is tapped, the email
 * watcher has run once, or the email fetch finds nothing. A picked image flows from
 * onActivityResult through a Storage upload into handleSaveProfilePicture.
 */
package com.brivalin.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brivalin.R
import com.brivalin.RoundCornersTransform
import com.brivalin.registeration.MainActivity
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.squareup.picasso.Picasso
import java.util.UUID

/**
 * Every setResult call here passes RESULT_OK. All Firestore, Auth and Storage callbacks update
 * views directly through findViewById.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Last image picked from the gallery; set in onActivityResult before its upload starts.
     */
    var selectedPhotoUri: Uri? = null
    /**
     * Upload currently running, kept so a newer pick can cancel it before starting another.
     */
    var uploadTask: UploadTask? = null
    val ref: FirebaseFirestore = Firebase.firestore
    /**
     * Captured once when the activity is built, so later reads of the phone number or profile use
     * this same object. When it is null, every user?.let block does nothing.
     */
    val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Gate for the debounced watchers. It is set true by a tap on a text field, by the email
     * watcher's first run, or 150 ms after handleFetchEmail finds no stored email.
     */
    var isUserAction = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar!!.title = "Account Settings"

        user?.let {
            // The display name is split on single whitespace characters: the first piece fills the
            // first name and the second fills the last name, and later pieces are not shown.
            // Example: "Ada Lovelace King" gives "Ada" and "Lovelace". "Ada  Lovelace", with two
            // spaces, gives an empty second piece, so the last name stays empty.
            it.displayName?.let { name ->
                val split = name.split("\\s".toRegex()).toTypedArray()
                if (split.isNotEmpty()) {
                    findViewById<EditText>(R.id.f_name).setText(
                        split[0].trim())
                }

                if (1 < split.size) {
                    findViewById<EditText>(R.id.l_name).setText(split[1].trim())
                }

            }
            findViewById<TextView>(R.id.phone).text = user.phoneNumber

            if (user.photoUrl != null) {
                Picasso.get().load(user.photoUrl)
                    .transform(RoundCornersTransform())
                    .into(findViewById<ImageView>(R.id.imagePicker))
            }

            // Runs after the name fields are filled. Its result decides when isUserAction turns on
            // if no email is stored.
            handleFetchEmail()

        }

        findViewById<EditText>(R.id.f_name).setOnClickListener { isUserAction = true }
        // Runs one second after the last edit. Both parts must be at least two characters long, so
        // "Al" with "Bo" saves, while "A" shows the error. The values are read again from both
        // fields rather than from the callback argument, so either watcher saves the pair.
        findViewById<EditText>(R.id.f_name).afterTextChangedDelayed {
            if (findViewById<EditText>(R.id.f_name).text.length > 1 && findViewById<EditText>(
                    R.id.l_name
                ).text.length > 1 && isUserAction
            ) {
                handleSaveName(
                    findViewById<EditText>(R.id.f_name).text.toString().trim(),
                    findViewById<EditText>(R.id.l_name).text.toString().trim())
            } else {
                findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorMsg).text = "Please enter your full name."
            }
        }

        findViewById<EditText>(R.id.l_name).setOnClickListener { isUserAction = true }
        // Same check as the first-name watcher, so editing only the last name also saves both
        // names.
        findViewById<EditText>(R.id.l_name).afterTextChangedDelayed {
            if (findViewById<EditText>(R.id.f_name).text.length > 1 && findViewById<EditText>(
                    R.id.l_name
                ).text.length > 1 && isUserAction
            ) {
                handleSaveName(
                    findViewById<EditText>(R.id.f_name).text.toString().trim(),
                    findViewById<EditText>(R.id.l_name).text.toString().trim())
            } else {
                findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorMsg).text = "Please enter your full name."
            }
        }

        findViewById<EditText>(R.id.email).setOnClickListener { isUserAction = true }
        // The first run with the flag still false only turns the flag on and saves nothing. This
        // absorbs the run caused by the email that handleFetchEmail fills in.
        findViewById<EditText>(R.id.email).afterTextChangedDelayed {
            if (!isUserAction) {
                isUserAction = true
            } else {
                // Valid addresses are merged into users/{uid}/private/details rather than the main
                // user document, so only the email key there changes.
                if (isValidEmail(findViewById<EditText>(R.id.email).text.toString())) {
                    findViewById<TextView>(R.id.errorMsg).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.errorMsg).text = "Oops. Something went wrong."
                    val fields = hashMapOf(
                        "email" to findViewById<EditText>(R.id.email).text.toString(),
                    )
                    val uid = FirebaseAuth.getInstance().uid ?: ""
                    ref.collection("users").document(uid).collection("private").document("details")
                        .set(fields, SetOptions.merge())
                        .addOnSuccessListener { Toast.makeText(applicationContext, "Saved Successfully!", Toast.LENGTH_LONG).show()}

                } else {
                    findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorMsg).text = "Please enter a valid email address."
                }
            }
        }
        // The check state is set before the listener below is attached, so this prefill does not
        // write the preference back to Firestore.
        if (HomeFragment.WHATSAPP_PACKAGE == "com.whatsapp") {
            findViewById<RadioButton>(R.id.whatsapp_personal).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.whatsapp_business).isChecked = true
        }

        // Any checked id other than the personal button selects the business package. The choice
        // is stored in the shared HomeFragment field first, then merged into users/{uid} as
        // whatsapp_package.
        findViewById<RadioGroup>(R.id.whatsapp_sharing_options).setOnCheckedChangeListener { group, id ->
            when (id) {
                R.id.whatsapp_personal -> {
                    HomeFragment.WHATSAPP_PACKAGE = "com.whatsapp"
                }
                else -> HomeFragment.WHATSAPP_PACKAGE = "com.whatsapp.w4b"
            }

            val uid = FirebaseAuth.getInstance().uid ?: ""
            val fields = hashMapOf(
                "whatsapp_package" to HomeFragment.WHATSAPP_PACKAGE,
            )
            ref.collection("users").document(uid)
                .set(fields, SetOptions.merge())
                .addOnSuccessListener { Toast.makeText(applicationContext, "WhatsApp Preference Updated!", Toast.LENGTH_LONG).show() }

        }

        findViewById<TextView>(R.id.terms).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/terms/en")))
        }

        findViewById<TextView>(R.id.privacy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy_policy")))
        }

        // The new, cleared task removes this activity and the rest of the back stack, so Back
        // cannot return to signed-in screens. The intent is only sent if sign-out left no current
        // user.
        findViewById<TextView>(R.id.signOut).setOnClickListener {
            FirebaseAuth.getInstance().signOut()

            if (FirebaseAuth.getInstance().currentUser == null) {
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }

        findViewById<ImageView>(R.id.imagePicker).setOnClickListener {
            handleSelectImage()
        }

        findViewById<ImageView>(R.id.add_btn).setOnClickListener {
            handleSelectImage()
        }

        // Request code 321 is matched in onActivityResult to reload the phone number when that
        // screen returns.
        findViewById<TextView>(R.id.phone).setOnClickListener {
            val intent = Intent(this, UpdatePhoneActivity::class.java)
            startActivityForResult(intent, 321)
        }

        findViewById<TextView>(R.id.changePhone).setOnClickListener {
            // Forwards to the phone view's click listener, so both views open the same screen.
            findViewById<TextView>(R.id.phone).performClick()
        }

    }

    /**
     * Together with onResume, this makes the result RESULT_OK whenever the caller reads it,
     * whether or not anything was saved.
     */
    override fun onDestroy() {
        setResult(RESULT_OK)
        super.onDestroy()
    }

    override fun onResume() {
        setResult(RESULT_OK)
        super.onResume()
    }


    // PROFILE PICTURE IMAGE PICKER
    private fun handleSelectImage() {
        // Request code 0 is the one onActivityResult treats as an image pick.
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A canceled pick or missing data leaves the current picture and any running upload
        // untouched.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            selectedPhotoUri = data.data
            if (selectedPhotoUri != null) {
                // Cancels an earlier upload that is still running, so only the newest pick reaches
                // handleSaveProfilePicture. The preview then loads from the local Uri at once,
                // before the upload ends.
                uploadTask?.cancel()
                handleImageUpload(selectedPhotoUri)
                Picasso.get().load(selectedPhotoUri)
                    .transform(RoundCornersTransform())
                    .into(findViewById<ImageView>(R.id.imagePicker))
            }
        } else if (requestCode == 321) {
            // Runs for any result code under 321, so the shown number is refreshed even when the
            // phone screen closes without a change.
            if (user != null) {
                findViewById<TextView>(R.id.phone).text = user.phoneNumber
            }
        }
    }

    private fun handleImageUpload(imgUri: Uri?) {
        if (imgUri == null) return
        val fileName = createFileName()
        // This local ref is a Storage reference and hides the Firestore field of the same name for
        // the rest of this method.
        val ref = FirebaseStorage.getInstance().getReference("/profile_images/$fileName")
        uploadTask = ref.putFile(imgUri)

        var imgUrl = ""

        // Success needs a second call to fetch the download URL. Only that remote URL, not the
        // local Uri, is passed on for saving.
        uploadTask?.addOnSuccessListener {
            // Get the URL
            ref.downloadUrl.addOnSuccessListener {
                imgUrl = it.toString()
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                handleSaveProfilePicture(imgUrl)
            }
        }?.addOnProgressListener { taskSnapshot ->
            val progress: Double =
                (100.0 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount
            // Example: 512 of 2048 bytes gives 25.0 and a bar value of 25. Before the size is
            // known, 0 of 0 gives NaN, which toInt turns into 0.
            findViewById<ProgressBar>(R.id.progressBar).progress = progress.toInt()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }?.addOnFailureListener {
            // On failure the spinner is hidden and the error text is shown, and neither the Auth
            // profile nor Firestore is touched.
            findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.errorMsg).text =
                "Something went wrong while uploading you profile picture."
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            // delete the uploaded file
            if (imgUrl.isNotEmpty()) {
                imgUrl = ""
                ref.delete()
            }
        }
    }

    private fun handleSaveName(first_name: String, last_name: String) {

        // capitalize upper-cases only the first character and keeps the rest, so "ada" and "mcKay"
        // become "Ada McKay".
        val capitalized_first_name = first_name.capitalize()
        val capitalized_last_name = last_name.capitalize()

        val name = "$capitalized_first_name $capitalized_last_name"
        findViewById<TextView>(R.id.errorMsg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.errorMsg).text = "Oops. Something went wrong."

        Toast.makeText(applicationContext, "Saving...", Toast.LENGTH_SHORT).show()

        // Two independent writes follow: the Auth display name and the merged Firestore fields.
        // Each shows its own success toast, so a full save can show two, and a failure in one does
        // not stop the other.
        user?.let {
            val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .build()

            it.updateProfile(profileUpdates)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(applicationContext, "Saved Successfully!", Toast.LENGTH_LONG)
                            .show()
                    }
                }

            val uid = FirebaseAuth.getInstance().uid ?: ""
            val fields = hashMapOf(
                "first_name" to capitalized_first_name,
                "last_name" to capitalized_last_name,
                "name" to name,
            )
            ref.collection("users").document(uid)
                .set(fields, SetOptions.merge())
                .addOnSuccessListener {
                    Toast.makeText(applicationContext, "Saved Successfully!", Toast.LENGTH_LONG).show()
                    // Sets the result again once the Firestore name is stored.
                    setResult(RESULT_OK)
                }
        }

    }

    /**
     * The URL is saved as the auth photo URI, then, once the profile takes it, as profile_picture in
     * the user document.
     */
    internal fun handleSaveProfilePicture(imgURL: String) {

        findViewById<TextView>(R.id.errorMsg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.errorMsg).text =
            "Please enter your full name."

        user?.let {
            val profileUpdates = UserProfileChangeRequest.Builder()
                .setPhotoUri(Uri.parse(imgURL))
                .build()

            it.updateProfile(profileUpdates)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        findViewById<TextView>(R.id.errorMsg).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorMsg).text = "Something went wrong while uploading you profile picture."
                        return@addOnCompleteListener
                    }

                    val uid = FirebaseAuth.getInstance().uid ?: ""
                    val fields = hashMapOf(
                        "profile_picture" to imgURL,
                    )
                    ref.collection("users").document(uid).set(fields, SetOptions.merge())
                        .addOnSuccessListener { Toast.makeText(applicationContext, "Saved Successfully!", Toast.LENGTH_LONG).show() }
                    // Runs right after the Firestore write is started, without waiting for it to
                    // succeed.
                    setResult(RESULT_OK)
                }
        }

    }

    private fun createFileName(): String {
        val foods = arrayOf(
            "FAJITAS",
            "SALMON",
            "CHIPS",
            "POPCORN",
            "WAFFLES",
            "PIE",
            "NACHOS",
            "CHEESEBURGER",
            "MASALA-DOSA",
            "SOM-TAM",
            "CHICKEN-RICE",
            "TACOS",
            "STINKY-TOFU",
            "MARZIPAN",
            "HUMMUS",
            "CHILI-CRAB",
            "ANKIMO",
            "GOI-CUON",
            "RENDANG",
            "CROISSANT",
            "SHISH-KEBAB",
            "KEBABS",
            "DONUTS",
            " ICE-CREAM",
            "HAMBURGER",
            "PEKING-DUCK",
            "SUSHI",
            "CHOCOLATE",
            "NEAPOLITAN-PIZZA",
            "GULAB-JAMUN",
            "BIRYANI",
            "APPLES",
            "FONDANT",
            "QUENELLE",
            "SOUS-VIDE",
            "STAR-ANISE",
            "RAVIOLO",
            "MASHED-POTATO",
            "DIM-SUMS",
            "TOFU",
            "CHICKEN-CURRY",
            "GHEE"
        )
        // The random UUID keeps file names unique. The food word is decoration only. Example
        // result: "brivalin-dp-<uuid>-tacos", all in lower case.
        val uuid = UUID.randomUUID().toString()
        return (("brivalin-dp-" + uuid) + "-" + foods.random()).toLowerCase()
    }

    private fun handleFetchEmail() {
        val uid = FirebaseAuth.getInstance().uid ?: ""
        // A missing document, or a document without an email, skips the prefill and falls through
        // to the delayed flag below.
        ref.collection("users").document(uid).collection("private").document("details")
            .get().addOnSuccessListener { document ->
            if (document.exists()) {
                val email = document.getString("email")
                // The prefilled email runs the email watcher once, after its delay; that run sets
                // isUserAction itself and saves nothing, so the flag is not set early here.
                email?.let { findViewById<EditText>(R.id.email).setText(it); return@addOnSuccessListener }
            }

            // Treat later edits as user actions
            Handler().postDelayed({
                isUserAction = true
            }, 150)

        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /**
     * Debounces text changes for this view: each edit cancels the pending timer and starts a new
     * one, so the callback runs once, about a second after the last edit. Example: typing three
     * letters 200 ms apart runs it once, roughly one second after the third letter.
     */
    fun TextView.afterTextChangedDelayed(afterTextChanged: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            // One timer per watcher, so each view debounces on its own.
            var timer: CountDownTimer? = null

            override fun afterTextChanged(editable: Editable?) {
                timer?.cancel()
                // With a 1000 ms total and a 1500 ms interval, no interval ends before the total,
                // so onTick is not called and only onFinish matters.
                timer = object : CountDownTimer(1000, 1500) { // delay
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        afterTextChanged.invoke(editable.toString())
                    }
                }.start()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

}
