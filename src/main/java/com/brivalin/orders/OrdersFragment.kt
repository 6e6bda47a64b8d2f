/*
 * Shows the signed-in reseller's receipts from Firestore as a live, paged list, with status chips
 * and an Algolia search that fill a second list instead. fetchNewOrders listens to the three
 * newest receipts, adds them as rows and builds the cursor query that handleFetchMoreOrders
 * follows when the main list is scrolled near its end. orderIDs mirrors the main adapter's row
 * order, so snapshot updates can find the row to refresh. Each chip switch and each search swaps
 * in a fresh resultsAdapter, and fetch replies that captured an older one are dropped. Flags such
 * as fetchOnce, isFetchOrdersCalled and calledFromFinishSearch coordinate these callbacks.
 */
package com.brivalin.orders

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.search.Query as AlgoliaQuery
import com.algolia.search.transport.RequestOptions
import com.brivalin.BookmarkedActivity
import com.brivalin.R
import com.brivalin.account.HelpActivity
import com.brivalin.models.OrderData
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import io.ktor.client.features.logging.LogLevel
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OrdersFragment : Fragment() {
    /**
     * Shared Firestore instance for the live listener, the paging query, the filter queries and
     * the users update.
     */
    val ref = Firebase.firestore

    /**
     * Gates paging: the scroll listener only loads a page while this is false. It starts true, so
     * no page is requested before the first rows arrive.
     */
    var isFetchOrdersCalled = true
    /**
     * Query for the next page after lastSnapshot. It stays null until the first non-empty
     * snapshot, and handleFetchMoreOrders does nothing while it is null.
     */
    var next: Query? = null
    /**
     * The last receipt shown in the main list so far, used as the startAfter point of next.
     */
    var lastSnapshot: DocumentSnapshot? = null
    /**
     * Marks the first load. While it is true, ADDED changes are appended as rows; afterwards they
     * only set appendToZero.
     */
    var fetchOnce = true

    /**
     * Main list of live and paged receipts, kept in the same order as orderIDs.
     */
    var adapter: GroupAdapter<GroupieViewHolder> = GroupAdapter()
    /**
     * Backs the second RecyclerView for chip filters and search hits. It is replaced for each chip
     * switch and each search result set, and the fetch callbacks compare against that identity to
     * drop late replies.
     */
    var resultsAdapter: GroupAdapter<GroupieViewHolder> = GroupAdapter()

    /**
     * The chip currently chosen. It is set to show_all in onViewCreated before any listener can
     * read it, and only changed at the end of handleShow.
     */
    lateinit var previousSelection: TextView
    /**
     * Set just before the empty-query handler re-clicks previousSelection, so handleShow runs for
     * the chip that is already selected instead of returning early; handleShow clears it again.
     */
    var calledFromFinishSearch = false

    /**
     * Search client for the orders index; onHiddenChanged builds a new one each time the fragment
     * is shown again.
     */
    var client = ClientSearch(
        ApplicationID("YOUR_ALGOLIA_APP_ID"),
        APIKey(HomeFragment.SEARCH_KEY),
        LogLevel.NONE
    )
    var index = client.initIndex(IndexName("orders"))

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the search and chip listeners are attached, since previousSelection is
        // lateinit and they read it.
        previousSelection = requireView().findViewById(R.id.show_all)
        // Posted 25 ms later on this thread's looper, so the layout request and the badge refresh
        // happen after onViewCreated returns. The badge refresh also deletes the user's new_order
        // field.
        Handler().postDelayed({
            view.requestLayout()
            handleUpdateCartBadge()
        }, 25)
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_orders)

        val menuItem = toolbar.menu.findItem(R.id.home_toolbar_cart)
        // The cart item uses its own action view, whose taps are handled here and not by the
        // toolbar's menu listener below.
        menuItem.actionView.setOnClickListener {
            val intent = Intent(activity, CartActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar_orders)
            .setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.home_toolbar_fav -> {
                        val intent = Intent(activity, BookmarkedActivity::class.java)
                        startActivity(intent)
                        true
                    }

                    R.id.home_toolbar_help -> {
                        val intent = Intent(activity, HelpActivity::class.java)
                        startActivity(intent)
                        true
                    }
                    else -> false
                }
            }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders)
        recyclerView.adapter = adapter

        // Starts the live listener. Until its first rows arrive isFetchOrdersCalled stays true, so
        // scrolling cannot page yet.
        fetchNewOrders()

        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val offset =
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).computeVerticalScrollOffset()
                    val extent =
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).computeVerticalScrollExtent()
                    val range =
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).computeVerticalScrollRange()

                    // Share of the scrollable distance already travelled. Example: range 2000,
                    // extent 800 and offset 1080 give 100 * 1080 / 1200 = 90, which loads a page.
                    // When the content fits on screen, range - extent is 0; at offset 0 the float
                    // division gives NaN, which fails the check below.
                    val percentage = 100.0f * offset / (range - extent)

                    // Load the next page once the list is scrolled 90% of the way down
                    if (percentage >= 90) {
                        // Only one page request runs at a time: handleFetchMoreOrders sets the
                        // flag, and it is cleared 250 ms after a row is added. An empty page
                        // leaves it set, so further scrolling requests nothing more.
                        if (!isFetchOrdersCalled) {
                            handleFetchMoreOrders()
                            requireView()
                                .findViewById<ProgressBar>(R.id.orders_loading_more).visibility =
                                View.VISIBLE
                        }
                    }
                }
            })

        requireView().findViewById<SearchView>(R.id.orders_search_bar)
            .setOnQueryTextFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    handleFilterUnSelected(previousSelection)
                } else {
                    val searchBar = requireView().findViewById<SearchView>(R.id.orders_search_bar)
                    if (searchBar.query.toString().isEmpty()) {
                        handleFilterSelected(previousSelection)
                    }
                }
            }
        requireView().findViewById<SearchView>(R.id.orders_search_bar)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Empty submissions are ignored. Returning false in every case lets the
                    // SearchView carry on with its own submit handling.
                    if (query == null || query.isEmpty()) {
                        return false
                    }

                    val emptyImage = requireView().findViewById<ImageView>(R.id.empty_orders_image)
                    // empty_orders_image is only visible after the live listener found no
                    // receipts, so a user with no orders cannot search. Otherwise both lists are
                    // hidden and the spinner stays up until handleSearch ends.
                    if (emptyImage.visibility == View.GONE) {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrdersSearchResults).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).visibility =
                            View.GONE
                        requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.empty_orders_label).visibility =
                            View.GONE

                        handleSearch(query)
                        handleFilterUnSelected(previousSelection)
                    }
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Clearing the query, by the user or by handleShow, restores the chosen chip:
                    // its highlight comes back, and the chip is clicked again so its list is
                    // loaded anew.
                    if (newText == null || newText.isEmpty()) {
                        handleFilterSelected(previousSelection)
                        requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.empty_orders_label).visibility =
                            View.GONE
                        // Only the all chip shows the main list here; the other chips get their
                        // list back when the click below reruns their fetch.
                        if (previousSelection == view.findViewById<TextView>(R.id.show_all)) {
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrdersSearchResults).visibility =
                                View.GONE
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).visibility =
                                View.VISIBLE
                        }

                        // Lets handleShow get past its same-chip early return for this click.
                        calledFromFinishSearch = true
                        previousSelection.performClick()
                    } else {
                        // Typing any text takes the highlight off the chip, as gaining focus does.
                        handleFilterUnSelected(previousSelection)
                    }
                    return false
                }
            })


        // Each chip passes a filter key to handleShow. The pending and dispatched keys use
        // fetchers that match several status values; the others match their status exactly.
        requireView().findViewById<TextView>(R.id.show_all).setOnClickListener {
            handleShow("all", requireView().findViewById(R.id.show_all))
        }

        requireView().findViewById<TextView>(R.id.show_ordered).setOnClickListener {
            handleShow("pending", requireView().findViewById(R.id.show_ordered))
        }

        requireView().findViewById<TextView>(R.id.show_sent).setOnClickListener {
            handleShow("dispatched", requireView().findViewById(R.id.show_sent))
        }

        requireView().findViewById<TextView>(R.id.show_delivered).setOnClickListener {
            handleShow("delivered", requireView().findViewById(R.id.show_delivered))
        }

        requireView().findViewById<TextView>(R.id.show_cancelled).setOnClickListener {
            handleShow("cancelled", requireView().findViewById(R.id.show_cancelled))
        }

        requireView().findViewById<TextView>(R.id.show_returned).setOnClickListener {
            handleShow("returned", requireView().findViewById(R.id.show_returned))
        }
    }

    /**
     * Switches the visible list to the tapped chip. It returns at once when that chip is already
     * selected, unless calledFromFinishSearch is set. With text in the search bar it only clears
     * the query and returns. That clear fires onQueryTextChange, which re-clicks
     * previousSelection, so the tapped chip is not applied on that tap.
     */
    fun handleShow(filter: String, button: TextView) {
        if (button == previousSelection && !calledFromFinishSearch) {
            return
        }

        val searchBar = requireView().findViewById<SearchView>(R.id.orders_search_bar)
        if (searchBar.query.toString().isNotEmpty()) {
            searchBar.setQuery("", false)
            return
        }

        // Drops focus and hides the keyboard. The focus listener then sees an empty query and
        // re-highlights previousSelection, which the two styling calls below replace.
        searchBar.clearFocus()
        val imm =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchBar.windowToken, 0)
        }

        // Every switch starts from hidden lists, a visible spinner and a hidden empty label; the
        // branch or the fetch reply below decides what to show.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrdersSearchResults).visibility =
            View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.empty_orders_label).visibility = View.GONE
        handleFilterUnSelected(previousSelection)
        handleFilterSelected(button)

        // A new adapter identity makes any filter reply still in flight for the old one return
        // without touching the screen.
        resultsAdapter = GroupAdapter()
        when (filter) {
            "all" -> {
                // The all chip reuses the live main list and needs no fetch, so the spinner goes
                // at once.
                requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).visibility =
                    View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility = View.GONE
                // Only the text is set here; a fetch reply or the live listener shows the label
                // when a list is empty.
                requireView().findViewById<TextView>(R.id.empty_orders_label).text =
                    "You have no order history\nThe orders you place show up here"
            }
            "dispatched" -> {
                if (previousSelection != button || calledFromFinishSearch) {
                    fetchDispatchedOrders()
                }
                requireView().findViewById<TextView>(R.id.empty_orders_label).text =
                    "You have no orders in transit"
            }
            "pending" -> {
                if (previousSelection != button || calledFromFinishSearch) {
                    fetchPendingOrders()
                }
                requireView().findViewById<TextView>(R.id.empty_orders_label).text =
                    "You have no pending orders"
            }
            "delivered" -> {
                if (previousSelection != button || calledFromFinishSearch) {
                    fetchFilteredOrders("delivered")
                }
                requireView().findViewById<TextView>(R.id.empty_orders_label).text =
                    "You have no delivered orders"
            }
            "cancelled" -> {
                if (previousSelection != button || calledFromFinishSearch) {
                    fetchFilteredOrders("cancelled")
                }
                requireView().findViewById<TextView>(R.id.empty_orders_label).text =
                    "You have no cancelled orders"
            }
            "returned" -> {
                if (previousSelection != button || calledFromFinishSearch) {
                    fetchFilteredOrders("returned")
                }
                requireView().findViewById<TextView>(R.id.empty_orders_label).text =
                    "You have no returned orders"
            }
        }

        // Reset after every run, so later taps on the same chip return early again.
        calledFromFinishSearch = false
        previousSelection = button
    }

    /**
     * Highlighted style for the chosen chip, undone by handleFilterUnSelected. Both methods only
     * restyle; the callers manage previousSelection.
     */
    fun handleFilterSelected(button: TextView) {
        button.background = ContextCompat.getDrawable(requireActivity(), R.color.black_222)
        button.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white))
        button.setTypeface(button.typeface, Typeface.BOLD)
    }

    fun handleFilterUnSelected(button: TextView) {
        button.background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.btn_border)
        button.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black_444))
        // A null typeface with NORMAL style resets the chip to the default font.
        button.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Loads up to 50 of the user's receipts whose status is in transit, out for delivery or
     * received, newest first. They go into the captured resultsAdapter, which is then shown in the
     * results list. The request is only made for a signed-in user.
     */
    fun fetchDispatchedOrders() {
        val results = resultsAdapter
        FirebaseAuth.getInstance().currentUser?.let { currentUser ->
            ref.collection("receipts").whereIn(
                "status",
                listOf("in transit", "out for delivery", "received")
            ).whereEqualTo("reseller_id", currentUser.uid)
                .orderBy("time_stamp", Query.Direction.DESCENDING)
                .limit(50)
                .get()
                .addOnSuccessListener { snapshots ->
                    // A later filter or search has replaced the list this reply was for.
                    if (results !== resultsAdapter) return@addOnSuccessListener
                    // With no matches, the empty label is shown with the text handleShow set, and
                    // the empty results list still replaces the main list.
                    if (!snapshots.isEmpty) {
                        for (snapshot in snapshots) {
                            // Documents that cannot be mapped to OrderData are skipped; the
                            // document ID is copied into receipt_id for the row.
                            snapshot.toObject<OrderData>()?.apply {
                                receipt_id = snapshot.id
                                resultsAdapter.add(ReceiptRow(this))
                            }
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.empty_orders_label).visibility =
                            View.VISIBLE
                    }
                    requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility =
                        View.GONE

                    val recyclerView =
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrdersSearchResults)
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.adapter = resultsAdapter
                }
        }
    }

    /**
     * Same flow as fetchDispatchedOrders, for receipts whose status is booked or pending.
     */
    fun fetchPendingOrders() {
        val results = resultsAdapter
        FirebaseAuth.getInstance().currentUser?.let { currentUser ->
            ref.collection("receipts").whereIn(
                "status",
                listOf("booked", "pending")
            ).whereEqualTo("reseller_id", currentUser.uid)
                .orderBy("time_stamp", Query.Direction.DESCENDING)
                .limit(50)
                .get()
                .addOnSuccessListener { snapshots ->
                    // A later filter or search has replaced the list this reply was for.
                    if (results !== resultsAdapter) return@addOnSuccessListener
                    if (!snapshots.isEmpty) {
                        for (snapshot in snapshots) {
                            snapshot.toObject<OrderData>()?.apply {
                                receipt_id = snapshot.id
                                resultsAdapter.add(ReceiptRow(this))
                            }
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.empty_orders_label).visibility =
                            View.VISIBLE
                    }

                    requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility =
                        View.GONE

                    val recyclerView =
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrdersSearchResults)
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.adapter = resultsAdapter
                }
        }
    }

    /**
     * Same flow for one status matched exactly, as used by the delivered, cancelled and returned
     * chips.
     */
    fun fetchFilteredOrders(type: String) {
        val results = resultsAdapter
        FirebaseAuth.getInstance().currentUser?.let { currentUser ->
            ref.collection("receipts").whereEqualTo("status", type)
                .whereEqualTo("reseller_id", currentUser.uid)
                .orderBy("time_stamp", Query.Direction.DESCENDING)
                .limit(50)
                .get()
                .addOnSuccessListener { snapshots ->
                    // A later filter or search has replaced the list this reply was for.
                    if (results !== resultsAdapter) return@addOnSuccessListener
                    if (!snapshots.isEmpty) {
                        for (snapshot in snapshots) {
                            snapshot.toObject<OrderData>()?.apply {
                                receipt_id = snapshot.id
                                resultsAdapter.add(ReceiptRow(this))
                            }
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.empty_orders_label).visibility =
                            View.VISIBLE
                    }

                    requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility =
                        View.GONE

                    val recyclerView =
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrdersSearchResults)
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.adapter = resultsAdapter
                }
        }
    }

    /**
     * Runs the search in a coroutine on the main dispatcher, so index.search suspends without
     * blocking and handleResults can touch views directly. GlobalScope is not tied to this
     * fragment; the error path reaches views through the nullable view, so it does nothing once
     * the view is gone.
     */
    fun handleSearch(query: String) {
        val indexQuery = AlgoliaQuery(query = query)
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = search(indexQuery)
                handleResults(response.hits, query)
            } catch (ex: Throwable) {
                // A failed search ends the wait with a message in place of the results.
                view?.findViewById<ProgressBar>(R.id.orders_loading)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.empty_orders_label)?.apply {
                    visibility = View.VISIBLE
                    text = "Couldn't search your orders at the moment"
                }
            }
        }
    }

    /**
     * Suspends until the index returns its response; a network or API failure is thrown to the
     * catch in handleSearch.
     */
    suspend fun search(
        query: AlgoliaQuery = AlgoliaQuery(),
        requestOptions: RequestOptions? = null
    ): ResponseSearch {
        return index.search(query)
    }

    /**
     * Turns search hits into rows in a new resultsAdapter and shows it in the results list. Each
     * hit's JSON is mapped to OrderData with Gson, and objectID becomes receipt_id. Unlike the
     * filter fetchers, it does not compare adapters, so the last search reply to arrive is the one
     * shown.
     */
    fun handleResults(results: List<ResponseSearch.Hit>, queryText: String) {
        if (results.isEmpty()) {
            requireView().findViewById<TextView>(R.id.empty_orders_label).apply {
                visibility = View.VISIBLE
                // Example: a query of "  blue  " shows No results found for "blue".
                text = "No results found for \"${queryText.trim()}\""
            }
        }

        resultsAdapter = GroupAdapter()
        for (hit in results) {
            if (!hit.json.isNull) {
                val string = hit.json.toString()
                val gson = GsonBuilder().create()
                // A null parse result falls back to an empty OrderData, so a row is still built.
                val data = gson.fromJson(string, OrderData::class.java) ?: OrderData()

                data.receipt_id = hit.json.getPrimitive("objectID").content

                // Epoch fields become Date values only when positive. Date takes milliseconds, so
                // 1000 becomes one second after the epoch. A value of 0 leaves the Date field as
                // Gson parsed it.
                if (data.time_stamp_epoch > 0) {
                    data.time_stamp = Date(data.time_stamp_epoch.toLong())
                }

                if (data.time_booked_epoch > 0) {
                    data.time_booked = Date(data.time_booked_epoch.toLong())
                }

                if (data.time_delivered_epoch > 0) {
                    data.time_delivered = Date(data.time_delivered_epoch.toLong())
                }

                resultsAdapter.add(ReceiptRow(data))
            }
        }

        requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility = View.GONE

        val recyclerView =
            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrdersSearchResults)
        recyclerView.visibility = View.VISIBLE
        recyclerView.adapter = resultsAdapter
    }

    /**
     * Each time the fragment is shown again, it rebuilds the search client and index and refreshes
     * the cart badge, which also clears the user's new_order field.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            client = ClientSearch(
                ApplicationID("YOUR_ALGOLIA_APP_ID"),
                APIKey(HomeFragment.SEARCH_KEY),
                LogLevel.NONE
            )
            index = client.initIndex(IndexName("orders"))

            handleUpdateCartBadge()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onDestroy() {
        // Stops the live receipts listener. receiptsListener is null when no user was signed in at
        // fetchNewOrders.
        receiptsListener?.remove()
        super.onDestroy()
    }

    /**
     * Set when an ADDED change arrives after the first load; the next MODIFIED change then inserts
     * its document at the top instead of updating a row.
     */
    var appendToZero = false
    /**
     * Registration of the live listener from fetchNewOrders, removed in onDestroy.
     */
    var receiptsListener: ListenerRegistration? = null

    /**
     * Listens to the user's three newest receipts. While fetchOnce is true, every ADDED document
     * is appended to the main list. After that, an ADDED change only sets appendToZero, and the
     * next MODIFIED change inserts the modified document at position 0; any other MODIFIED change
     * refreshes a row already shown. REMOVED changes, such as a receipt pushed out of the three by
     * a newer one, leave the rows alone.
     */
    fun fetchNewOrders() {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        index = client.initIndex(IndexName("orders"))
        receiptsListener = ref.collection("receipts").whereEqualTo("reseller_id", currentUser.uid)
            .orderBy("time_stamp", Query.Direction.DESCENDING)
            .limit(3)
            .addSnapshotListener { snapshots, e ->
                if (e != null) {
                    return@addSnapshotListener
                }

                if (snapshots != null && !snapshots.isEmpty) {
                    for (dc in snapshots.documentChanges) {
                        when (dc.type) {
                            DocumentChange.Type.ADDED -> {
                                if (fetchOnce) {
                                    handleAddReceiptToAdapter(dc.document)
                                } else {
                                    appendToZero = true
                                }
                            }
                            DocumentChange.Type.MODIFIED -> {
                                if (appendToZero) {
                                    appendToZero = false

                                    handleAddReceiptToAdapter(dc.document, true)
                                } else {
                                    handleUpdateReceipt(dc.document)
                                }
                            }
                            DocumentChange.Type.REMOVED -> {
                            }
                        }
                    }

                    // This is the paging cursor: the oldest receipt of the first window, and each
                    // page holds the five receipts after it. Later snapshots (a status change, a new
                    // order on top) leave it where paging got to, so no page repeats shown rows.
                    if (fetchOnce) {
                        lastSnapshot = snapshots.documents[snapshots.size() - 1]
                        next =
                            this.ref.collection("receipts")
                                .whereEqualTo("reseller_id", currentUser.uid)
                                .orderBy("time_stamp", Query.Direction.DESCENDING)
                                .startAfter(lastSnapshot!!).limit(5)
                    }

                    // Cleared 250 ms after each non-empty snapshot, so ADDED changes delivered
                    // within that time are still appended as part of the first load.
                    Handler().postDelayed({
                        fetchOnce = false
                    }, 250)
                } else {
                    // No receipts: shows the empty label and image. A visible image is what blocks
                    // searching in onQueryTextSubmit.
                    requireView().findViewById<TextView>(R.id.empty_orders_label).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.empty_orders_image).visibility =
                        View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility =
                        View.GONE
                }
            }
    }

    /**
     * Fetches the page that next points to and appends its rows. A non-empty page moves the cursor
     * to its last document. Example: after a first window of three, pages add receipts 4 to 8,
     * then 9 to 13. An empty page only hides the loading-more spinner.
     */
    fun handleFetchMoreOrders() {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        // Set before the request so the scroll listener cannot start a second one;
        // handleAddReceiptToAdapter clears it.
        isFetchOrdersCalled = true
        if (next != null && lastSnapshot != null) {
            next!!.get().addOnSuccessListener { documents ->
                if (!documents.isEmpty) {
                    lastSnapshot = documents.documents[documents.size() - 1]

                    next =
                        this.ref.collection("receipts")
                            .whereEqualTo("reseller_id", currentUser.uid)
                            .orderBy("time_stamp", Query.Direction.DESCENDING)
                            .startAfter(lastSnapshot!!).limit(5)

                    for (document in documents.documents) {
                        handleAddReceiptToAdapter(document)
                    }


                } else {
                    requireView().findViewById<ProgressBar>(R.id.orders_loading_more).visibility =
                        View.GONE
                }
            }
        }
    }

    /**
     * Receipt IDs in main-list order: index i here is the adapter position of that receipt's row.
     * handleAddReceiptToAdapter keeps this true by inserting into both at the same index.
     */
    val orderIDs: MutableList<String> = ArrayList()

    /**
     * Refreshes a row already in the main list and ignores IDs not in orderIDs. It reads the
     * receipt again from Firestore rather than using the snapshot passed in. The position is
     * looked up in orderIDs when the read returns, so a row inserted at the top in the meantime
     * does not point it at the wrong row.
     */
    fun handleUpdateReceipt(document: DocumentSnapshot) {
        if (orderIDs.indexOf(document.id) > -1) {
            ref.collection("receipts").document(document.id).get().addOnSuccessListener {
                if (it.exists()) {
                    it.toObject<OrderData>()?.let { data ->
                        val receiptRow = adapter.getGroupAtAdapterPosition(
                            orderIDs.indexOf(document.id)
                        ) as? ReceiptRow

                        receiptRow?.apply {
                            data.receipt_id = document.id
                            receiptData = data

                            // Only the changed row is rebound.
                            adapter.notifyItemChanged(orderIDs.indexOf(document.id))
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends a receipt row to the main list, or inserts it at the top when appendToIndexZero is
     * set. It hides every empty-state and loading view, since the list now has content. A document
     * that cannot be mapped still gets a row holding an empty OrderData.
     */
    fun handleAddReceiptToAdapter(
        document: DocumentSnapshot,
        appendToIndexZero: Boolean = false
    ) {
        requireView().findViewById<TextView>(R.id.empty_orders_label).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.empty_orders_image).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.orders_loading_more).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.orders_loading).visibility = View.GONE

        val row = ReceiptRow(OrderData())
        document.toObject<OrderData>()?.let { order_data ->
            order_data.receipt_id = document.id
            row.receiptData = order_data
            adapter.notifyDataSetChanged()
        }
        // Re-enables paging 250 ms later, so the scroll listener can request the next page once
        // this batch is in.
        Handler().postDelayed({
            isFetchOrdersCalled = false
        }, 250)
        // orderIDs and the adapter get the same insert, which keeps positions aligned for
        // handleUpdateReceipt.
        if (appendToIndexZero) {
            orderIDs.add(0, document.id)
            adapter.add(0, row)
        } else {
            orderIDs.add(document.id)
            adapter.add(row)
        }

    }

    /**
     * Shows the cart badge only when HomeFragment.CART_DATA has a supplier, with a capped count: 7
     * shows 7, and 12 shows 9+. It then deletes the new_order field on the signed-in user's
     * document, without waiting for or checking the result.
     */
    fun handleUpdateCartBadge() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_orders)
        val menuItem = toolbar.menu.findItem(R.id.home_toolbar_cart)
        val actionView = menuItem.actionView
        val cart_badge = actionView.findViewById<TextView>(R.id.cart_badge)

        if (HomeFragment.CART_DATA.supplier_id.isNotEmpty()) {
            cart_badge.visibility = View.VISIBLE
        } else {
            cart_badge.visibility = View.GONE
        }
        cart_badge.text = HomeFragment.CART_DATA.item_count.toInt().toString()
        if (HomeFragment.CART_DATA.item_count > 9) {
            cart_badge.text = "9+"
        }

        FirebaseAuth.getInstance().currentUser?.let { currentUser ->
            ref.collection("users").document(currentUser.uid)
                .update(
                    mapOf(
                        "new_order" to FieldValue.delete()
                    )
                )
        }
    }
}
