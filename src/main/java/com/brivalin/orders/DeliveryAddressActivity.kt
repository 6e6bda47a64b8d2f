/*
 * Shows the signed-in user's saved customer addresses from Firestore, ten at a time, and lets the
 * user search them through an Algolia index, pick one to return to the caller, edit it or delete
 * it. readAddressBook attaches a live listener for the newest page when no paging cursor is held,
 * and otherwise runs a one-shot read of the next page. handleAddCustomerToAdapter turns each page
 * into rows and moves the cursor forward. A scroll listener asks for the next page near the
 * bottom, guarded by the isFetchAddressBookCalled flag that the load path sets and clears. Search
 * runs in a coroutine on the main dispatcher and fills a separate results list that takes the main
 * list's place while shown.
 */
package com.brivalin.orders

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.transport.RequestOptions
import com.brivalin.R
import com.brivalin.models.UserAddress
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import io.ktor.client.features.logging.LogLevel
import java.util.Date
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeliveryAddressActivity : AppCompatActivity() {
    val ref = Firebase.firestore
    /**
     * Holds the snapshot listeners this activity registers. All of them are removed before a new
     * first-page listener is attached and again in onDestroy, so updates stop reaching views that
     * are being replaced or destroyed.
     */
    val listenersArray = mutableListOf<ListenerRegistration>()
    private lateinit var savedAddressObj: UserAddress
    /**
     * Adapter of the main list. The live first-page listener swaps in a new empty one on each
     * change, so pages appended to the old adapter leave the screen until they are scrolled to
     * again.
     */
    var adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Last document of the most recent page. When both this and next are null, readAddressBook
     * treats the call as a fresh start.
     */
    var lastSnapshot: DocumentSnapshot? = null
    /**
     * Query for the page after lastSnapshot. It is rebuilt each time a page is handled and cleared
     * before a reload.
     */
    var next: Query? = null
    /**
     * Starts true, so the scroll listener can't request more before the first page has arrived.
     * readAddressBook sets it and handleAddCustomerToAdapter clears it.
     */
    var isFetchAddressBookCalled:Boolean = true


    /**
     * Adapter of the search results list. It is replaced with a new one for each search made while
     * a user is signed in.
     */
    var resultsAdapter = GroupAdapter<GroupieViewHolder>()

    /**
     * Search client built from an application ID and the key in HomeFragment.SEARCH_KEY, with
     * every request logged.
     */
    var client = ClientSearch(
        ApplicationID("YOUR_ALGOLIA_APP_ID"),
        APIKey(HomeFragment.SEARCH_KEY), LogLevel.ALL
    )
    /**
     * All searches go to the "customers" index of this client.
     */
    var index = client.initIndex(IndexName("customers"))

    private var timer = Timer()
    private val DELAY: Long = 700

    companion object {
        /**
         * Intent extra key with two uses. It passes a UserAddress to AddCustomerAddressActivity (a
         * blank one to add, an existing one to edit), and it carries the chosen address back in
         * this screen's result. Only this class can reassign it.
         */
        var ADDRESS: String = "ADDRESS_ITEM"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_address)

        supportActionBar!!.title = "Address"
        supportActionBar!!.elevation = 0F

        // Makes the toolbar run onPrepareOptionsMenu again, so the add item gets its label and
        // color.
        invalidateOptionsMenu()

        // This button is part of the empty state and opens the add screen with a blank
        // UserAddress.
        findViewById<TextView>(R.id.empty_add_address_btn).setOnClickListener {
            val intent = Intent(this@DeliveryAddressActivity, AddCustomerAddressActivity :: class.java)
            intent.putExtra(ADDRESS, UserAddress())
            startActivity(intent)
        }


        findViewById<SearchView>(R.id.search_bar).setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (!query.isNullOrEmpty()){
                    // A query runs only while the empty-state image is gone.
                    // handleAddCustomerToAdapter hides it once a page has loaded, and
                    // readAddressBook shows it when the first page is empty, so with no saved
                    // addresses a submit does nothing.
                    if (findViewById<ImageView>(R.id.empty_address_image).visibility == View.GONE){
                        findViewById<RecyclerView>(R.id.recyclerViewCustomersSearchResults).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerViewCustomers).visibility = View.GONE
                        findViewById<ProgressBar>(R.id.address_loading).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.empty_address_label).visibility = View.GONE

                        handleSearch(query)
                    }
                }

                // Returning false tells the SearchView the submit was not consumed, so it runs its
                // own default action.
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {

                // Clearing the text leaves search mode. The results list hides, any message is
                // removed and the address book list comes back.
                if (query.isNullOrEmpty()){
                    findViewById<ProgressBar>(R.id.address_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.empty_address_label).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerViewCustomersSearchResults).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerViewCustomers).visibility = View.VISIBLE
                }

                return false
            }
        })


        // Both cursors are still null here, so this first call attaches the live first-page
        // listener.
        readAddressBook()



        findViewById<RecyclerView>(R.id.recyclerViewCustomers).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val offset = findViewById<RecyclerView>(R.id.recyclerViewCustomers).computeVerticalScrollOffset()
                val extent = findViewById<RecyclerView>(R.id.recyclerViewCustomers).computeVerticalScrollExtent()
                val range = findViewById<RecyclerView>(R.id.recyclerViewCustomers).computeVerticalScrollRange()

                // Scroll position as a percentage of the scrollable distance. For example, offset
                // 900, extent 1000 and range 2000 give 100 * 900 / 1000 = 90, which is enough to
                // load more.
                val percent = (100.0f * offset / (range - extent)).toInt()

                // Repeated scroll callbacks near the bottom would otherwise start overlapping
                // loads. The flag is set inside readAddressBook and stays set until that load
                // ends.
                if (percent >= 90 && !isFetchAddressBookCalled){
                    readAddressBook()

                    findViewById<ProgressBar>(R.id.loading_more).visibility = View.VISIBLE
                }

            }
        })


    }






    fun handleSearch(query:String){

        // Only the query text is sent; no filters or paging are set.
        val algoliaQuery = com.algolia.search.model.search.Query(query = query)


        // The suspending search does not block the UI thread while it waits. The hits, or the
        // failure message, are applied on the main thread when it resumes.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = search(algoliaQuery)
                handleResults(response.hits, query)

            } catch (failure: Throwable) {
                // A failed search ends the wait with a message in place of the results.
                findViewById<ProgressBar>(R.id.address_loading).visibility = View.GONE
                findViewById<TextView>(R.id.empty_address_label).visibility = View.VISIBLE
                findViewById<TextView>(R.id.empty_address_label).text = "Couldn't search your customers at the moment"
            }
        }
    }


    /**
     * Suspends until the index answers. Any failure propagates to the catch block in handleSearch.
     */
    suspend fun search(
        query: com.algolia.search.model.search.Query = com.algolia.search.model.search.Query(),
        requestOptions: RequestOptions? = null
    ): ResponseSearch {
        // requestOptions is not forwarded to the index
        return index.search(query)
    }


    /**
     * Builds a fresh results adapter from the hits and shows it in place of the spinner. With no
     * hits, the message below is shown above an empty but visible list. With no signed-in user,
     * the previous resultsAdapter is attached again.
     */
    fun handleResults(results:List<ResponseSearch.Hit>, queryText:String){

        if (results.isEmpty()){
            findViewById<TextView>(R.id.empty_address_label).visibility = View.VISIBLE
            // The query is trimmed for display only. For example, " Ada " shows as No results
            // found for "Ada".
            findViewById<TextView>(R.id.empty_address_label).text = "No results found for \"${queryText.trim()}\""

        }

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser

        if (user != null) {

            resultsAdapter = GroupAdapter<GroupieViewHolder>()

            for (hit in results) {
                // Hits whose JSON body is null add no row.
                if (!hit.json.isNull) {
                    val gson = GsonBuilder().create()
                    // Gson maps the hit's fields onto UserAddress by name. If that yields null, a
                    // blank UserAddress is used instead.
                    val userAddress = gson.fromJson(hit.json.toString(), UserAddress::class.java) ?: UserAddress()
                    // The hit's objectID becomes address_id, and the delete below passes that
                    // value as the Firestore document ID.
                    userAddress.address_id = hit.json.getPrimitive("objectID").content

                    // The epoch number is passed to Date, whose constructor takes milliseconds, so
                    // 1500 becomes 1.5 seconds after the epoch. Zero or a negative value leaves t
                    // as Gson set it.
                    if (userAddress.time_stamp_epoch > 0) {
                        userAddress.t = Date(userAddress.time_stamp_epoch.toLong())
                    }

                    val customerRow = CustomerAddressRow(userAddress)

                    customerRow.addressClickListener =
                        object : CustomerAddressRow.AddressInterface {
                            override fun handleAddressSelected(userAddressData: UserAddress) {
                                // Choosing a row returns it to the caller under ADDRESS and closes
                                // this screen.
                                setResult(Activity.RESULT_OK, Intent().putExtra(ADDRESS, userAddressData))
                                finish()
                            }

                            override fun handleEditAddress(position: Int, userAddressData: UserAddress) {

                                val items =
                                    arrayOf<CharSequence>("Edit", "Delete")
                                AlertDialog.Builder(
                                    this@DeliveryAddressActivity
                                )
                                    .setTitle("Edit \"" + userAddressData.name + "\"")
                                    .setItems(
                                        items
                                    ) { di, i ->
                                        if (i == 0) {
                                            // Edit opens the editor with this address, then clears
                                            // both cursors and calls readAddressBook. That
                                            // replaces the live listener and reloads the list from
                                            // the first page.
                                            val intent = Intent(
                                                this@DeliveryAddressActivity,
                                                AddCustomerAddressActivity::class.java
                                            )
                                            intent.putExtra(ADDRESS, userAddressData)
                                            startActivity(intent)

                                            lastSnapshot = null
                                            next = null

                                            readAddressBook()

                                        } else {


                                            // Delete asks for confirmation first. Its positive
                                            // button removes
                                            // address_book/{uid}/customers/{address_id}. If that
                                            // document is in the first page, the live listener
                                            // rebuilds the main list; the results list is left as
                                            // it is.
                                            AlertDialog.Builder(
                                                this@DeliveryAddressActivity
                                            )
                                                .setTitle("Delete Address")
                                                .setMessage("Do you want to delete this customer's address? You will not be able to undo this action.")
                                                .setCancelable(true)
                                                .setNegativeButton(
                                                    "Cancel",
                                                    null
                                                )
                                                .setPositiveButton(
                                                    "Delete"
                                                ) { di, i ->
                                                    ref.collection("address_book")
                                                        .document(user.uid).collection("customers")
                                                        .document(userAddressData.address_id)
                                                        .delete().addOnSuccessListener {

                                                        }
                                                }
                                                .show().getButton(DialogInterface.BUTTON_POSITIVE)
                                                .setTextColor(
                                                    ContextCompat.getColor(
                                                        this@DeliveryAddressActivity,
                                                        R.color.customRed
                                                    )
                                                )

                                        }
                                    }
                                    .setCancelable(true).show()


                            }
                        }

                    resultsAdapter.add(customerRow)

                }
            }
        }

        // Ends the loading state and puts the results into their own list, leaving the main list
        // hidden.
        findViewById<ProgressBar>(R.id.address_loading).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewCustomersSearchResults).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerViewCustomersSearchResults).adapter = resultsAdapter

    }


    /**
     * Does nothing without a signed-in user, and in that case the flag keeps its current value.
     */
    fun readAddressBook() {
        val auth = FirebaseAuth.getInstance()
        val authUser = auth.currentUser

        if (authUser != null) {

            // Set before the request so scroll events can't start a second load while one is
            // pending. It is cleared only after rows are added or a page read fails.
            isFetchAddressBookCalled = true

            // Both cursors being null means a fresh start: on the first call, or after an edit has
            // reset them.
            if (next == null && lastSnapshot == null) {

                // Old registrations are removed first, so only one first-page listener delivers
                // snapshots.
                for (listener in listenersArray) {
                    listener.remove()
                }

                // Live query for the ten newest addresses ordered by t. It fires now and again on
                // each change to that result, and each time it rebuilds the main list from
                // scratch.
                val listener =
                    ref.collection("address_book").document(authUser.uid).collection("customers")
                        .orderBy("t", Query.Direction.DESCENDING)
                        .limit(10).addSnapshotListener(
                        EventListener<QuerySnapshot?> { snapshot, e ->
                            if (e != null) {

                                // A listener error leaves the list as it is and the flag
                                // unchanged.
                                return@EventListener
                            }

                            if (snapshot != null && !snapshot.isEmpty) {
                                adapter = GroupAdapter<GroupieViewHolder>()

                                handleAddCustomerToAdapter(snapshot, authUser.uid)

                                findViewById<RecyclerView>(R.id.recyclerViewCustomers).adapter =
                                    adapter


                            } else {

                                // An empty or null first page shows the empty state with its add
                                // button and removes the spinner.
                                findViewById<TextView>(R.id.empty_address_label).visibility =
                                    View.VISIBLE
                                findViewById<ImageView>(R.id.empty_address_image).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.empty_add_address_btn).visibility = View.VISIBLE
                                findViewById<ProgressBar>(R.id.address_loading).visibility =
                                    View.GONE
                            }
                        })

                // The registration is kept so a later reload or onDestroy can remove it.
                listenersArray.add(listener)

            } else {
                // A one-shot read, not a live listener. When the page comes back empty, the flag
                // stays true and scrolling no longer starts loads. A failed read clears it, so a
                // later scroll asks again. Either way the bottom spinner goes.
                next?.get()?.addOnSuccessListener { querySnapshot ->

                    if (!querySnapshot.isEmpty) {
                        // Appends to the adapter already attached to the main list, so new rows
                        // show up below the existing ones.
                        handleAddCustomerToAdapter(querySnapshot, authUser.uid)
                    } else {
                        findViewById<ProgressBar>(R.id.loading_more).visibility = View.GONE
                    }
                }?.addOnFailureListener {
                    findViewById<ProgressBar>(R.id.loading_more).visibility = View.GONE
                    isFetchAddressBookCalled = false
                }
            }
        }
    }



    /**
     * Expects a non-empty snapshot; both callers check this before calling. It clears the empty
     * state and both spinners, moves the cursor to this page's last document, and appends one row
     * per document that maps. It then releases the scroll guard after a delay.
     */
    fun handleAddCustomerToAdapter(snapshot: QuerySnapshot, userID:String){


        findViewById<TextView>(R.id.empty_address_label).visibility = View.GONE
        findViewById<ImageView>(R.id.empty_address_image).visibility = View.GONE
        findViewById<TextView>(R.id.empty_add_address_btn).visibility = View.GONE
        findViewById<ProgressBar>(R.id.loading_more).visibility = View.GONE
        findViewById<ProgressBar>(R.id.address_loading).visibility = View.GONE


        // The last document of the page becomes the cursor. On an empty snapshot the index would
        // be -1, which is why the callers check isEmpty first.
        lastSnapshot = snapshot.documents[snapshot.size() - 1]
        val nextQuery = ref.collection("address_book").document(userID)
            .collection("customers")
            .orderBy("t", Query.Direction.DESCENDING)
        // The next page uses the same ordering and starts after the cursor. After a page ending at
        // the 10th newest address, for example, it covers the 11th to 20th.
        next = nextQuery.startAfter(lastSnapshot!!).limit(10)

        for (document in snapshot.documents) {

            val userAddress = document.toObject(
                UserAddress::class.java
            )

            // Documents that don't map to UserAddress get no row, but they still count toward the
            // page and the cursor.
            if (userAddress != null) {

                // The Firestore document ID is stored as address_id, the key that edit and delete
                // rely on.
                userAddress.address_id = document.id

                val customerRow = CustomerAddressRow(userAddress)

                customerRow.addressClickListener = object : CustomerAddressRow.AddressInterface{
                    override fun handleAddressSelected(userAddressData: UserAddress) {
                        setResult(Activity.RESULT_OK, Intent().putExtra(ADDRESS, userAddressData))
                        finish()
                    }

                    override fun handleEditAddress(position: Int, userAddressData: UserAddress) {

                        val items =
                            arrayOf<CharSequence>("Edit", "Delete")
                        AlertDialog.Builder(
                            this@DeliveryAddressActivity
                        )
                            .setTitle("Edit \"" + userAddressData.name + "\"")
                            .setItems(
                                items
                            ) { di, i ->
                                if (i == 0) {
                                    // Same edit flow as for search results: open the editor, reset
                                    // both cursors and reload from the first page.
                                    val intent = Intent(
                                        this@DeliveryAddressActivity,
                                        AddCustomerAddressActivity::class.java
                                    )
                                    intent.putExtra(ADDRESS, userAddressData)
                                    startActivity(intent)

                                    lastSnapshot = null
                                    next = null

                                    readAddressBook()

                                } else {


                                    AlertDialog.Builder(
                                        this@DeliveryAddressActivity
                                    )
                                        .setTitle("Delete Address")
                                        .setMessage("Do you want to delete this customer's address? You will not be able to undo this action.")
                                        .setCancelable(true)
                                        .setNegativeButton(
                                            "Cancel",
                                            null
                                        )
                                        .setPositiveButton(
                                            "Delete"
                                        ) { di, i ->
                                            ref.collection("address_book")
                                                .document(userID).collection("customers")
                                                .document(userAddressData.address_id)
                                                .delete().addOnSuccessListener {

                                                }
                                        }
                                        .show().getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextColor(
                                            ContextCompat.getColor(
                                                this@DeliveryAddressActivity,
                                                R.color.customRed
                                            )
                                        )

                                }
                            }
                            .setCancelable(true).show()


                    }
                }

                adapter.add(customerRow)
            }
        }


        // For 100 ms the flag stays set, so scroll callbacks in that time, such as those from
        // laying out the new rows, start no load.
        Handler().postDelayed({
            isFetchAddressBookCalled = false

        }, 100)

    }


    /**
     * Removes each registered listener before the activity's views go away.
     */
    override fun onDestroy() {
        for (listener in listenersArray) {
            listener.remove()
        }

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates the toolbar menu whose save item serves here as the add button.
        menuInflater.inflate(R.menu.save_toolbar_btn, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The item's view is recolored only if it is a TextView. The title is set on every
        // preparation.
        val toolbarMenuItem = findViewById<View>(R.id.toolbar_save)

        if (toolbarMenuItem is TextView){
            toolbarMenuItem.setTextColor(ContextCompat.getColor(this, R.color.whatsapp_teal_dark))
        }

        menu?.findItem(R.id.toolbar_save)?.title = "+ ADD"



        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The toolbar item opens the add screen with a blank UserAddress, just like the empty-state
     * button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when(item.itemId){
            R.id.toolbar_save -> {

                val intent = Intent(this@DeliveryAddressActivity, AddCustomerAddressActivity :: class.java)
                intent.putExtra(ADDRESS, UserAddress())
                startActivity(intent)

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }



    /**
     * Sets the search bar's input type to TYPE_NULL and hides the keyboard before the default back
     * handling runs. A finish is also posted 30 ms later.
     */
    override fun onBackPressed() {
        findViewById<SearchView>(R.id.search_bar).inputType = InputType.TYPE_NULL
        handleKeyboardDismiss()
        Handler().postDelayed(Runnable { finish() }, 30)
        super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return super.onKeyDown(keyCode, event)
    }


    fun handleKeyboardDismiss() {
        // Clear focus and hide the keyboard if a view has focus
        val view = this.currentFocus
        if (view != null) {
            view.clearFocus()
            val inputManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Focuses the search bar and asks the input method to show the keyboard for it. SHOW_IMPLICIT
     * marks the request as not coming directly from the user.
     */
    fun handleShowKeyboard(){
        findViewById<SearchView>(R.id.search_bar).requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(findViewById(R.id.search_bar), InputMethodManager.SHOW_IMPLICIT)
    }


}
