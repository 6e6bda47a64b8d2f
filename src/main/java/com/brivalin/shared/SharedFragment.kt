/*
 * Shows the signed-in user's shared catalogs as a newest-first list that loads more pages as the
 * user scrolls. fetchSharedCatalogs reads entry ids from users/{uid}/shared by descending
 * time_stamp (3 first, then pages of 5 through a startAfter cursor), and fetchCatalog loads each
 * catalog document, wraps it in a Catalogue row and adds it to adapter while keeping catalogs in
 * the same order as the adapter's groups. A snapshot listener on the single newest shared entry
 * adds new ids at the top or moves modified ones there. Sharing to WhatsApp is a small step
 * counter that onResume advances while downloadingWaitDialog is showing.
 */
package com.brivalin.shared

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.brivalin.SearchActivity
import com.brivalin.getPermissions
import com.brivalin.models.CalculateShippingData
import com.brivalin.models.CatalogData
import com.brivalin.orders.CalculateShipping
import com.brivalin.orders.CartActivity
import com.brivalin.ui.home.Catalogue
import com.brivalin.ui.home.HomeFragment
import com.brivalin.ui.home.downloadImage
import com.brivalin.ui.home.handleSharingToWhatsApp
import com.brivalin.ui.home.parseNewLineForWhatsApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class SharedFragment : Fragment() {
    /**
     * Its group positions match the indexes in catalogs, which updateCatalogToTop relies on.
     */
    var adapter: GroupAdapter<GroupieViewHolder> = GroupAdapter()
    val ref = Firebase.firestore
    /**
     * Catalog ids in the same order as the adapter's groups; also used to skip ids already shown.
     */
    val catalogs: MutableList<String> = mutableListOf<String>()
    var fetchOnce = true
    /**
     * Registration for the newest-entry listener; any earlier one is removed before reattaching,
     * and onDestroy removes it.
     */
    lateinit var refListener: ListenerRegistration
    /**
     * Gates scroll paging: set true when a page request starts and false when any catalog document
     * request succeeds. It starts true, so scrolling fetches nothing until a first catalog has
     * loaded.
     */
    var isFetchSharedCalled: Boolean = true
    /**
     * Last document of the most recent non-empty page; null means no page has loaded yet, so
     * fetchSharedCatalogs asks for the first page.
     */
    var lastSnapshot: DocumentSnapshot? = null
    /**
     * Query for the 5 entries after lastSnapshot, rebuilt after every non-empty page.
     */
    var next: Query? = null
    var screenWidth = 0
    lateinit var downloadingWaitDialog: AlertDialog
    var whatsappShareDescription: String = ""
    /**
     * 0 when idle, 1 once a share starts, 2 after onResume has posted the WhatsApp hand-off; the
     * next onResume resets it to 0.
     */
    var whatsappShareStep = 0
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Menu items are read from the toolbar in onViewCreated.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_shared, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.requestLayout()

        handleUpdateCartBadge()

        // Full display width from system resources, passed to every Catalogue row.
        screenWidth = Resources.getSystem().displayMetrics.widthPixels

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!)
        val dialogView: View = layoutInflater.inflate(R.layout.custom_whatsapp_share_dialog, null)
        builder.setView(dialogView)
        builder.setCancelable(true)
        // Built once and reused for every share; onResume checks isShowing to tell whether a share
        // is in progress.
        downloadingWaitDialog = builder.create()

        // The cart item uses an action view, whose clicks need this listener of their own.
        requireView().findViewById<Toolbar>(R.id.toolbar_shared).menu.findItem(R.id.toolbar_cart).actionView.setOnClickListener {
            val intentCart = Intent(activity, CartActivity::class.java)
            startActivity(intentCart)
        }

        requireView().findViewById<Toolbar>(R.id.toolbar_shared).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.toolbar_fav -> {
                    val intentBookmarks = Intent(activity, BookmarkedActivity::class.java)
                    startActivity(intentBookmarks)
                    return@setOnMenuItemClickListener true
                }
                R.id.toolbar_search -> {
                    val intentSearch = Intent(activity, SearchActivity::class.java)
                    startActivity(intentSearch)
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener false
            }
        }

        // The adapter is attached before the first page is requested so rows show as each document
        // arrives.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue).adapter = adapter

        fetchSharedCatalogs()

        requireView().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Rows attached during the scroll get the current HomeFragment.DELIVERY_FEE.
                updateDeliveryFeeOfVisibleRows()

                val offset = requireView().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue).computeVerticalScrollOffset()
                val extent = requireView().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue).computeVerticalScrollExtent()
                val range = requireView().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue).computeVerticalScrollRange()

                // Share of the scrollable distance already covered: offset 800, extent 1000, range
                // 2000 gives 100 * 800 / 1000 = 80, which is enough to request the next page.
                val percentage = 100.0f * offset / (range - extent).toFloat()

                if (percentage >= 80) {
                    if (!isFetchSharedCalled) {
                        fetchSharedCatalogs()
                    }
                }
            }
        })

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // Without a signed-in user no listener is attached.
        user?.let {
            if (::refListener.isInitialized) {
                refListener.remove()
            }

            // Listens only to the single newest entry, so a newer entry shows up as ADDED and an
            // entry whose time_stamp changes shows up as MODIFIED; other change types are ignored.
            refListener = ref.collection("users").document(user.uid).collection("shared").orderBy("time_stamp", Query.Direction.DESCENDING).limit(1).addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    // Listener errors are dropped and nothing changes.
                    if (e != null) {
                        return
                    }
                    if (snapshot != null && !snapshot.isEmpty) {
                        if (!fetchOnce) {
                            val documentChanges = snapshot.documentChanges
                            for (dc in documentChanges) {
                                if (dc.type == DocumentChange.Type.ADDED) {
                                    // true inserts the row at the top instead of appending it.
                                    fetchCatalog(dc.document.id, true)
                                } else if (dc.type == DocumentChange.Type.MODIFIED) {
                                    updateCatalogToTop(dc.document.id)
                                }
                            }
                        }
                    }
                    // The first snapshot after attaching reports the current newest entry as
                    // ADDED, and fetchSharedCatalogs already loads that entry. fetchOnce stays
                    // true until 550 ms after the first snapshot, empty or not, so that snapshot's
                    // changes are skipped and only later ones are applied.
                    Handler().postDelayed({
                        fetchOnce = false
                    }, 550)
                }
            })
        }
    }

    /**
     * Continues a WhatsApp share while the dialog is up. On step 1 it ticks the description step,
     * moves to step 2 and, after 250 ms, hands the description to handleSharingToWhatsApp with an
     * empty file list. On step 2 or more it clears the state, hides the dialog and puts its tick,
     * step colour and message back to the defaults for the next share.
     */
    override fun onResume() {
        if (downloadingWaitDialog.isShowing) {
            if (whatsappShareStep >= 2) {
                whatsappShareStep = 0
                whatsappShareDescription = ""
                downloadingWaitDialog.hide()

                val whatsappMessage = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
                val whatsappShareDescriptionStepTick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                val whatsappShareDescriptionStep = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
                // Views are changed only when all three are found in the dialog.
                whatsappMessage?.let {
                    whatsappShareDescriptionStepTick?.let {
                        whatsappShareDescriptionStep?.let {
                            whatsappShareDescriptionStepTick.visibility = View.INVISIBLE
                            whatsappShareDescriptionStep.setTextColor(ContextCompat.getColor(activity!!, R.color.lightGrey))
                            whatsappMessage.text = "Downloading images..."
                        }
                    }
                }
            } else if (whatsappShareStep == 1) {
                val whatsappShareDescriptionStepTick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
                val whatsappShareDescriptionStep = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
                whatsappShareDescriptionStepTick?.let {
                    whatsappShareDescriptionStep?.let {
                        whatsappShareDescriptionStepTick.visibility = View.VISIBLE
                        whatsappShareDescriptionStep.setTextColor(ContextCompat.getColor(activity!!, R.color.black_666))
                    }
                }

                whatsappShareStep++

                Handler().postDelayed({
                    handleSharingToWhatsApp(context = activity!!, files = ArrayList(), downloadingDialog = downloadingWaitDialog, description = whatsappShareDescription)
                }, 250)
            }
        }

        // Also refreshes fees after returning from any other screen.
        updateDeliveryFeeOfVisibleRows()
        super.onResume()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            handleUpdateCartBadge()

            // Tries the first page again only when nothing has loaded: no cursor and no rows.
            if ((lastSnapshot == null) && (adapter.groupCount == 0)) {
                fetchSharedCatalogs()
            }
        }
        super.onHiddenChanged(hidden)
    }

    override fun onDestroy() {
        if (::refListener.isInitialized) refListener.remove()
        super.onDestroy()
    }

    /**
     * 2020 is the request code used in handleGetShippingEstimate; on success the visible rows take
     * the current fee.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK) {
            updateDeliveryFeeOfVisibleRows()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun updateDeliveryFeeOfVisibleRows() {
        // Counts only child views the layout manager has attached, not every adapter item.
        val childCount = requireView().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue).layoutManager?.childCount ?: 0
        for (i in 0 until childCount) {
            // Each attached child must carry an Int tag holding its adapter position; the cast
            // throws on any other tag.
            val position = requireView().findViewById<RecyclerView>(R.id.recyclerViewSharedCatalogue).layoutManager?.getChildAt(i)?.tag as Int
            (adapter.getGroupAtAdapterPosition(position) as? Catalogue)?.let {
                it.catalogData.delivery_fee = HomeFragment.DELIVERY_FEE
                it.updateDeliveryFee()
            }
        }
    }

    fun handleUpdateCartBadge() {
        requireView().findViewById<Toolbar>(R.id.toolbar_shared).menu.findItem(R.id.toolbar_cart).actionView.findViewById<TextView>(R.id.cart_badge).let { badge ->
            if (HomeFragment.CART_DATA.supplier_id.isNotEmpty()) {
                badge.visibility = View.VISIBLE
            } else {
                badge.visibility = View.GONE
            }
            // The count is truncated to an Int; any count above 9, say 12, is shown as "9+".
            badge.text = HomeFragment.CART_DATA.item_count.toInt().toString()
            if (HomeFragment.CART_DATA.item_count > 9) {
                badge.text = "9+"
            }
        }
    }

    fun fetchSharedCatalogs() {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // Nothing is fetched without a signed-in user.
        user?.let {
            if (lastSnapshot == null) {
                // First page: the 3 newest entries; isFetchSharedCalled is only set once the
                // result arrives.
                ref.collection("users").document(user.uid).collection("shared").orderBy("time_stamp", Query.Direction.DESCENDING).limit(3).get().addOnSuccessListener { snapshot: QuerySnapshot ->
                    isFetchSharedCalled = true
                    if (!snapshot.isEmpty) {
                        // The last document of the page becomes the cursor, and next starts after
                        // it.
                        lastSnapshot = snapshot.documents[snapshot.size() - 1]
                        next = ref.collection("users").document(user.uid).collection("shared").orderBy("time_stamp", Query.Direction.DESCENDING).startAfter(lastSnapshot!!).limit(5)

                        for (doc in snapshot.documents) {
                            val documentId = doc.id
                            fetchCatalog(documentId)
                        }
                    } else {
                        // No shared entries: show the empty state and hide the spinner.
                        requireView().findViewById<TextView>(R.id.empty_shared_label).visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.empty_shared_image).visibility = View.VISIBLE
                        requireView().findViewById<ProgressBar>(R.id.shared_loading).visibility = View.GONE
                    }
                }
            } else {
                // Later pages set the gate before the request, so scroll events that arrive before
                // the reply send no second request.
                isFetchSharedCalled = true
                next?.get()?.addOnSuccessListener { snapshot: QuerySnapshot ->
                    if (!snapshot.isEmpty) {
                        lastSnapshot = snapshot.documents[snapshot.size() - 1]
                        next = ref.collection("users").document(user.uid).collection("shared").orderBy("time_stamp", Query.Direction.DESCENDING).startAfter(lastSnapshot!!).limit(5)

                        for (doc in snapshot.documents) {
                            val documentId = doc.id
                            fetchCatalog(documentId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads catalog/{docID}, fills in the id, current delivery fee and bookmark flag, attaches the
     * share and shipping callbacks, then adds the row. Any successful reply, even for a missing
     * document, hides the spinner and empty state and reopens scroll paging.
     */
    fun fetchCatalog(docID: String, appendToIndexZero: Boolean = false) {
        ref.collection("catalog").document(docID).get().addOnSuccessListener { snapshot: DocumentSnapshot ->
            requireView().findViewById<ProgressBar>(R.id.shared_loading).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.empty_shared_label).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.empty_shared_image).visibility = View.GONE
            isFetchSharedCalled = false
            if (snapshot.exists()) {
                val data = snapshot.toObject(CatalogData::class.java)
                data?.also {
                    data.catalog_id = docID
                    data.delivery_fee = HomeFragment.DELIVERY_FEE
                    if (HomeFragment.BOOKMARKS.contains(docID)) {
                        data.isBookmarked = true
                    }

                    val catalogue = Catalogue(data, screenWidth)

                    catalogue.catalogClickListener(object : Catalogue.catalogInterface {
                        override fun handleShareToWhatsapp(catalogData: CatalogData) {
                            // The share runs only when getPermissions returns true.
                            if (getPermissions(activity = activity!!)) {
                                whatsappShareStep = 1
                                downloadingWaitDialog.show()

                                // Renames each image by order: for catalog id "abc" with two
                                // images the keys are "abc_01" and "abc_02"; a tenth image becomes
                                // "abc_010".
                                val images = hashMapOf<String, String>()
                                var imageCount = 0
                                for ((_, value) in catalogData.images) {
                                    imageCount++
                                    images[catalogData.catalog_id + "_0$imageCount"] = value
                                }

                                downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)?.let {
                                    // Chooses singular or plural for the message, e.g.
                                    // "Downloading 1 image...".
                                    if (imageCount == 1) {
                                        it.text = "Downloading $imageCount image..."
                                    } else {
                                        it.text = "Downloading $imageCount images..."
                                    }
                                }

                                // The dialog is shown first and the download starts 125 ms later.
                                Handler().postDelayed({
                                    downloadImage(context = context!!, shareID = catalogData.catalog_id, imageMap = images, downloadingDialog = downloadingWaitDialog, HomeFragment.WHATSAPP_PACKAGE)
                                }, 125)

                                // Stored for onResume, which sends it once step 1 is reached: the
                                // title between asterisks, a blank line, then an asterisk and the
                                // parsed description.
                                this@SharedFragment.whatsappShareDescription = "*${catalogData.title}*" + "\n\n" + "*${parseNewLineForWhatsApp(catalogData.desc, true)}"
                            }
                        }

                        override fun handleGetShippingEstimate(catalogData: CatalogData) {
                            val intentCalculateShipping = Intent(context, CalculateShipping::class.java)
                            val shippingData = CalculateShippingData()
                            shippingData.delivery_fee = HomeFragment.DELIVERY_FEE
                            shippingData.supplier_city = catalogData.supplier_city
                            shippingData.avg_weight = catalogData.avg_weight
                            shippingData.price_max = catalogData.price_max
                            intentCalculateShipping.putExtra(HomeFragment.MENU_ITEM, shippingData)
                            // 2020 is matched in onActivityResult to refresh delivery fees when
                            // the estimate screen returns OK.
                            startActivityForResult(intentCalculateShipping, 2020)
                        }

                    })

                    if (appendToIndexZero) {
                        // Inserts at the top and appended pages both skip ids already in catalogs.
                        if (catalogs.indexOf(docID) == -1){
                            adapter.add(0, catalogue)
                            catalogs.add(0, catalogue.catalogData.catalog_id)
                        }
                    } else if (catalogs.indexOf(docID) == -1) {
                        adapter.add(catalogue)
                        catalogs.add(catalogue.catalogData.catalog_id)
                    }
                }
            }
        }
    }

    /**
     * Moves an existing row to the top, using the id's index in catalogs as its adapter position.
     */
    fun updateCatalogToTop(docID: String) {
        val oldIndex = catalogs.indexOf(docID)
        if (oldIndex > -1) {
            // Goes on only when that index is a valid adapter position.
            if ((oldIndex + 1) <= adapter.groupCount) {
                (adapter.getGroupAtAdapterPosition(oldIndex) as? Catalogue)?.let { catalogue ->
                    adapter.removeGroupAtAdapterPosition(oldIndex)
                    catalogs.removeAt(oldIndex)

                    adapter.add(0, catalogue)
                    catalogs.add(0, docID)

                    // Rebinds every row from 0 to the old position; for oldIndex 3, rows 0 to 3
                    // are refreshed.
                    adapter.notifyItemRangeChanged(0, oldIndex + 1)
                }
            }
        }
    }
}
