package com.brivalin.ui.home

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.BookmarkedActivity
import com.brivalin.R
import com.brivalin.RoundCornersTransform
import com.brivalin.SearchActivity
import com.brivalin.account.HelpActivity
import com.brivalin.account.SettingsActivity
import com.brivalin.getPermissions
import com.brivalin.models.CalculateShippingData
import com.brivalin.models.CartData
import com.brivalin.models.CatalogData
import com.brivalin.orders.CalculateShipping
import com.brivalin.orders.CartActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import java.io.File

class HomeFragment : Fragment() {
    var adapter: GroupAdapter<GroupieViewHolder> = GroupAdapter<GroupieViewHolder>()
    val ref = Firebase.firestore
    var next: Query? = null
    /**
     * Starts true so the scroll listener cannot request a page before the first one has loaded.
     * Only fetchCatalog sets it back to false, after any catalog response arrives.
     */
    var isFetchHomeFeedCalled: Boolean = true
    var screenWidth = 0
    var lastSnapshot: DocumentSnapshot? = null
    lateinit var downloadingWaitDialog: AlertDialog
    var whatsappShareDescription: String = ""
    var whatsappShareStep: Int = 0

    companion object {
        val MENU_ITEM: String = "MENU_ITEM"
        /**
         * Companion values are shared by every HomeFragment instance and outlive a recreated
         * fragment.
         */
        var CART_DATA: CartData = CartData()
        var BOOKMARKS: ArrayList<String> = ArrayList()
        /**
         * Stays -1.0 until some other code assigns it. Each catalog copies this value when it is
         * loaded, and visible rows copy it again on scroll and resume.
         */
        var DELIVERY_FEE: Double = -1.0
        var DELIVERY_CITY: String = ""
        var SEARCH_KEY = "YOUR_SEARCH_API_KEY"
        var WHATSAPP_PACKAGE = "com.whatsapp"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().requestLayout()
        screenWidth = Resources.getSystem().displayMetrics.widthPixels

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setView(layoutInflater.inflate(R.layout.custom_whatsapp_share_dialog, null))
        builder.setCancelable(true)
        downloadingWaitDialog = builder.create()
        val mAuth = FirebaseAuth.getInstance()
        mAuth.currentUser?.let { firebaseUser ->

            fetchBookmarkedCatalogs(firebaseUser.uid)
            listenToAddedItemsInCart(firebaseUser.uid)
            firebaseUser.photoUrl?.let { uri ->
                Picasso.get().load(uri).transform(RoundCornersTransform()).into(view.findViewById<ImageView>(R.id.userDP))

            }
        }

        view.findViewById<ImageView>(R.id.userDP).setOnClickListener {
            val intent = Intent(activity, SettingsActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<Toolbar>(R.id.toolbar_home).menu.run {
            findItem(R.id.home_toolbar_cart)
                .actionView.setOnClickListener {
                    val intent = Intent(activity, CartActivity::class.java)
                    startActivity(intent)
                }
        }


        requireView().findViewById<Toolbar>(R.id.toolbar_home).setOnMenuItemClickListener {
            when (it.itemId) {



                R.id.home_toolbar_fav -> {
                    val intent = Intent(activity, BookmarkedActivity::class.java)
                    startActivity(intent)
                    return@setOnMenuItemClickListener true
                }

                R.id.home_toolbar_help -> {
                    val intent = Intent(activity, HelpActivity::class.java)
                    startActivity(intent)
                    return@setOnMenuItemClickListener true
                }

                else -> {}

            }
            return@setOnMenuItemClickListener false
        }

        requireView().findViewById<EditText>(R.id.search_bar).setOnClickListener {
            val intent = Intent(activity, SearchActivity::class.java)
            startActivity(intent)
        }

        view.findViewById<RecyclerView>(R.id.recyclerViewHome).adapter = adapter
        fetchHomeFeed()

        /**
         * Fetch the next page after scrolling down the screen on HomePage
         */
        requireView().findViewById<RecyclerView>(R.id.recyclerViewHome)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    updateDeliveryFeeOfVisibleRows()
                    val verticalOffset: Int = requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).computeVerticalScrollOffset()
                    val verticalExtent: Int =  requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).computeVerticalScrollExtent()
                    // Percent of the scrollable distance already passed. For example, a range of
                    // 5000, an extent of 1000 and an offset of 3200 give 3200*100/4000 = 80, which
                    // triggers the next page.
                    val currentScrollPercentage = (verticalOffset.toFloat() * 100.0f / (requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).computeVerticalScrollRange() - verticalExtent).toFloat()).toInt()
                    // The flag prevents a second request while the current page's catalogs are
                    // still loading.
                    if (currentScrollPercentage >= 80 && !isFetchHomeFeedCalled) {
                        fetchHomeFeed()
                        requireView().findViewById<ProgressBar>(R.id.loading_feed).visibility = View.VISIBLE
                    }
                }
            })

    }

    fun listenToAddedItemsInCart(userID: String) {
        // While the fragment lives, this fires on every change to the user's cart document. A
        // missing document resets the cart to an empty CartData.
        ref.collection("cart").document(userID).addSnapshotListener { docSnapShot, error ->
            if (error != null)
                return@addSnapshotListener

            if (docSnapShot != null && docSnapShot.exists()) {
                docSnapShot.toObject(CartData::class.java)?.let {
                    CART_DATA = it
                    handleUpdateCartBadge(userID)
                }

            } else {
                CART_DATA = CartData()
                handleUpdateCartBadge(userID)
            }
        }
    }

    fun handleUpdateCartBadge(userID: String) {
        // Returns early when the toolbar view is not found in the layout.
        if (requireView().findViewById<Toolbar>(R.id.toolbar_home) == null) {
            return
        }

        requireView().findViewById<Toolbar>(R.id.toolbar_home).menu.run {
            findItem(R.id.home_toolbar_cart).run {
                actionView.findViewById<TextView>(R.id.cart_badge).let { badge ->
                    if (CART_DATA.supplier_id.isNotEmpty() && CART_DATA.item_count > 0) {
                        badge.visibility = View.VISIBLE
                    } else {
                        badge.visibility = View.GONE
                        // A negative count is written back to Firestore as 0, so this listener
                        // fires again with the corrected value.
                        if (CART_DATA.item_count < 0) {
                            Firebase.firestore.collection("cart").document(userID).update(
                                "item_count", 0.0)
                        }
                    }
                    // item_count is a Double and is truncated for display; for example, 12.0
                    // becomes "9+" and 3.0 becomes "3".
                    badge.text = CART_DATA.item_count.toInt().toString()
                    if (CART_DATA.item_count > 9) {
                        badge.text = "9+"
                    }

                }
            }

        }

    }

    fun fetchBookmarkedCatalogs(userID: String) {
        ref.collection("saved").document(userID).get().addOnSuccessListener {
            if (it.exists()) {
                val bookmarks = it["bookmarks"] as ArrayList<String>
                // An empty list keeps the previous BOOKMARKS. Only catalogs fetched after this
                // call resolves get the bookmarked flag.
                if (bookmarks.isNotEmpty()) {
                    BOOKMARKS = bookmarks
                }
            }
        }
    }

    /**
     * For fetching all catalog IDs from the home_feed snapshot
     */
    fun fetchHomeFeed() {

        if (lastSnapshot == null) {
            // Fetch the first batch of data
            ref.collection("home_feed").orderBy("pos").limit(1).get().addOnSuccessListener {
                isFetchHomeFeedCalled = true
                if (!it.isEmpty) {
                    // Set the last document as LastVisible
                    lastSnapshot = it.documents[it.size() - 1]

                    // For next set of data
                    next = ref.collection("home_feed").orderBy("pos").startAfter(lastSnapshot!!).limit(1)

                    val documents = it.documents
                    if (documents.isNotEmpty()) {
                        val docData = documents.first()
                        val doc = docData["feed"] as HashMap<String, String>
                        for ((k, v) in doc) {
                            // Each value in the "feed" map is a catalog ID. Rows are appended in
                            // the order their fetches complete, not in map order.
                            fetchCatalog(v)
                        }
                    }
                }
            }
        }

        else {
            isFetchHomeFeedCalled = true
            // Execute a pagination query to fetch the next home_feed document
            next?.get()?.addOnSuccessListener {
                // On an empty page the flag stays true, so scrolling never requests another page.
                if (!it.isEmpty) {
                    lastSnapshot = it.documents[it.size() - 1]
                    val query = ref.collection("home_feed").orderBy("pos")
                    next = query.startAfter(lastSnapshot!!).limit(1)
                    val documents = it.documents
                    if (documents.isNotEmpty()) {
                        val docData = documents.first()
                        val doc = docData["feed"] as HashMap<String, String>
                        for ((k, v) in doc) {
                            fetchCatalog(v)
                        }
                    } else {
                        requireView().findViewById<ProgressBar>(R.id.loading_feed).visibility = View.GONE
                    }
                }

            }
        }
    }

    /**
     * Helper function to fetch catalog data using a catalog id
     */
    fun fetchCatalog(docID: String) {
        ref.collection("catalog").document(docID).get().addOnSuccessListener { doc ->
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.loading_feed).visibility = View.GONE
            isFetchHomeFeedCalled = false
            if (doc.exists()) {
                doc.toObject(CatalogData::class.java)?.let { it ->
                    it.catalog_id = docID
                    it.delivery_fee = DELIVERY_FEE
                    if (BOOKMARKS.contains(docID)) {
                        it.bookmarked = true
                    }
                    val catalogue = Catalogue(it, screenWidth)
                    catalogue.catalogClickListener(object : Catalogue.catalogInterface {
                        override fun handleShareToWhatsapp(catalogData: CatalogData) {

                            if (requireActivity().getPermissions()) {
                                // Step 1 means the images are downloading. onResume then advances
                                // the share through steps 2 and 0.
                                whatsappShareStep = 1
                                downloadingWaitDialog.show()
                                val imageList = HashMap<String, String>()
                                var pos = 0
                                for ((_, imgRef) in catalogData.images) {
                                    pos++
                                    imageList["${catalogData.catalog_id}_0${pos}"] = imgRef
                                }
                                downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)?.let {
                                    if (pos == 1) {
                                        it.text = "Downloading $pos image..."
                                    } else {
                                        it.text = "Downloading $pos images..."
                                    }
                                }
                                downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_type)?.let {
                                    // Only the exact "com.whatsapp" package is labelled Personal.
                                    // Any other value is shown as Business.
                                    if (WHATSAPP_PACKAGE == "com.whatsapp") {
                                        it.text = "Sharing to WhatsApp (Personal)"
                                    } else {
                                        it.text = "Sharing to WhatsApp Business"

                                    }

                                }

                                // The no-argument Handler posts to this thread's looper, here the
                                // main thread. The download therefore starts 125 ms after the
                                // dialog is shown.
                                Handler().postDelayed({
                                    downloadImage(context!!, catalogData.catalog_id, imageList, downloadingWaitDialog, WHATSAPP_PACKAGE)

                                }, 125)

                                //Mark: Manage this description for WhatsApp Export
                                whatsappShareDescription = "*${catalogData.title}*\n\n*${catalogData.desc.parseNewLineForWhatsApp(true)}"
                            }
                        }

                        override fun handleGetShippingEstimate(catalogData: CatalogData) {
                            val intent = Intent(context, CalculateShipping::class.java)
                            val data = CalculateShippingData()
                            data.delivery_fee = DELIVERY_FEE
                            data.supplier_city = catalogData.supplier_city
                            data.avg_weight = catalogData.avg_weight
                            data.price_max = catalogData.price_max
                            intent.putExtra(MENU_ITEM, data)
                            // The request code 2020 must match the check in onActivityResult,
                            // which refreshes the fees of visible rows.
                            startActivityForResult(intent, 2020)
                        }

                    })
                    adapter.add(catalogue)
                }

            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * This reloads the profile picture each time the fragment becomes visible again after being
     * hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            val mAuth = FirebaseAuth.getInstance()
            mAuth.currentUser?.let { firebaseUser ->
                firebaseUser.photoUrl?.let { uri ->
                    Picasso.get().load(uri).transform(RoundCornersTransform()).into(requireView().findViewById<ImageView>(R.id.userDP))
                }


            }
        }
        super.onHiddenChanged(hidden)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If returning from CalculateShipping with a successful result
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK) {
            updateDeliveryFeeOfVisibleRows()

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun updateDeliveryFeeOfVisibleRows() {
        val childCount = requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).layoutManager?.childCount ?: 0

        for (position in 0 until childCount) {
            // Relies on each row view's tag holding its adapter position as an Int. Untagged rows
            // are skipped.
            val fetchedPosition = requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).layoutManager?.getChildAt(position)?.tag as? Int ?: -1
            if (fetchedPosition >= 0) {
                when (val item = adapter.getGroupAtAdapterPosition(fetchedPosition)) {
                    is Catalogue -> {
                        item.catalogData.delivery_fee = DELIVERY_FEE
                        // Only on-screen rows are refreshed here. Rows that scroll into view are
                        // refreshed by the scroll listener.
                        item.updateDeliveryFee()
                    }

                }
            }
        }
    }

    override fun onResume() {
        // When the dialog is still open at step 2 or later, the share to WhatsApp has been
        // started. The dialog is reset for the next use and hidden rather than dismissed, so it
        // can be shown again.
        if (downloadingWaitDialog.isShowing && whatsappShareStep >= 2) {
            whatsappShareStep = 0
            whatsappShareDescription = ""
            // hide() keeps the single dialog built in onViewCreated available for later shares.
            downloadingWaitDialog.hide()
            val whatsapp_message = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
            val whatsapp_share_desc_step_tick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
            val whatsapp_share_desc_step = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
            if (whatsapp_message != null && whatsapp_share_desc_step_tick != null && whatsapp_share_desc_step != null) {
                whatsapp_share_desc_step_tick.visibility = View.INVISIBLE
                whatsapp_share_desc_step.setTextColor(ContextCompat.getColor(requireActivity(), R.color.lightGrey))
                whatsapp_message.text = "Downloading images..."
            }

        } else if (downloadingWaitDialog.isShowing && whatsappShareStep == 1) {
            val whatsapp_share_desc_step_tick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
            val whatsapp_share_desc_step = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
            if (whatsapp_share_desc_step_tick != null && whatsapp_share_desc_step != null) {
                whatsapp_share_desc_step_tick.visibility = View.VISIBLE
                whatsapp_share_desc_step.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black_666))
            }
            whatsappShareStep += 1
            Handler().postDelayed({
                val imageList = ArrayList<File>()
                // The list passed here is always empty.
                handleSharingToWhatsApp(requireActivity(), imageList, downloadingWaitDialog, whatsappShareDescription)
            }, 250)

        }
        updateDeliveryFeeOfVisibleRows()
        super.onResume()
    }
}
