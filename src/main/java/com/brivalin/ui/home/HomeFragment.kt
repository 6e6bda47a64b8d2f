/*
 * Shows a paged feed of catalogs read from Firestore, keeps a cart badge in step with the user's
 * cart document, and shares catalog images and text to WhatsApp, Facebook or other apps. Each feed
 * page is one home_feed document, taken in pos order. Its feed map lists catalog ids, and
 * fetchCatalog turns each id into a Catalogue row in the adapter. The scroll listener asks for
 * another page only when isFetchHomeFeedCalled is false, and the page's last catalog answer is
 * what sets it false. A WhatsApp share takes three steps, counted by whatsappShareStep:
 * downloadImage sends the images, the next onResume sends the description text, and the resume
 * after that resets the dialog. The top-level functions save images, build share intents, convert
 * between dp and pixels, and rewrite escaped line breaks.
 */
package com.brivalin.ui.home

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.BookmarkedActivity
import com.brivalin.FacebookShare
import com.brivalin.R
import com.brivalin.RoundCornersTransform
import com.brivalin.SearchActivity
import com.brivalin.account.HelpActivity
import com.brivalin.account.SettingsActivity
import com.brivalin.getPermissions
import com.brivalin.models.CalculateShippingData
import com.brivalin.models.CartData
import com.brivalin.models.CatalogData
import com.brivalin.models.ShareData
import com.brivalin.orders.CalculateShipping
import com.brivalin.orders.CartActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

class HomeFragment : Fragment() {
    /**
     * Rows are appended in the order their catalog requests complete, so rows within a page need
     * not follow the feed map's order.
     */
    var adapter: GroupAdapter<GroupieViewHolder> = GroupAdapter<GroupieViewHolder>()
    val ref = Firebase.firestore
    /**
     * Query for the page after lastSnapshot. It stays null until the first page has loaded.
     */
    var next: Query? = null
    /**
     * Starts true so the scroll listener cannot request a page before the first one has loaded.
     * fetchCatalog sets it back to false once the last catalog of the page has answered, and a
     * failed page request does so at once.
     */
    var isFetchHomeFeedCalled: Boolean = true
    /** Catalogs of the current page that have not answered yet. */
    var pendingCatalogs = 0
    /**
     * Width of the whole physical display in pixels, taken from system Resources rather than from
     * this view, and handed to every Catalogue.
     */
    var screenWidth = 0
    /**
     * Null means no page has loaded yet, so fetchHomeFeed runs the first-page query instead of
     * next.
     */
    var lastSnapshot: DocumentSnapshot? = null
    /**
     * Kept so that onDestroy can detach the cart snapshot listener.
     */
    var cartListener: ListenerRegistration? = null
    /**
     * Built once in onViewCreated and reused for every share. onResume reads whether it is showing
     * to decide what the WhatsApp share does next.
     */
    lateinit var downloadingWaitDialog: AlertDialog
    /**
     * Text sent as the second WhatsApp step. It is set when images are shared and cleared once
     * onResume finishes the sequence.
     */
    var whatsappShareDescription: String = ""
    /**
     * 0 means idle, 1 means images were handed to WhatsApp, and 2 or more means the description
     * was sent too. onResume advances and resets it.
     */
    var whatsappShareStep: Int = 0

    /**
     * Process-wide state that outlives any one fragment instance and that other screens reach
     * through HomeFragment.
     */
    companion object {
        /**
         * Intent extra key used both for the shipping estimate data and for the Facebook share
         * data.
         */
        val MENU_ITEM: String = "MENU_ITEM"
        /**
         * Replaced on every cart snapshot, and reset to an empty CartData when the document does
         * not exist.
         */
        var CART_DATA: CartData = CartData()
        /**
         * Replaced only when the stored list is non-empty. Catalogs fetched before this arrives
         * are not marked as bookmarked.
         */
        var BOOKMARKS: ArrayList<String> = ArrayList()
        /**
         * Starts at -1.0. It is copied into each fetched catalog, into shipping estimate requests,
         * and into visible rows on scroll and resume.
         */
        var DELIVERY_FEE: Double = -1.0
        var DELIVERY_CITY: String = ""
        var SEARCH_KEY = "YOUR_SEARCH_API_KEY"
        /**
         * Also used as the destination tag in downloadImage. handleSharingToWhatsApp switches to
         * the other WhatsApp package when this one is not installed.
         */
        var WHATSAPP_PACKAGE = "com.whatsapp"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed for the toolbar menu items handled below.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().requestLayout()
        // System display metrics give the full screen width, whatever size the fragment container
        // has.
        screenWidth = Resources.getSystem().displayMetrics.widthPixels

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        // This dialog's layout holds the whatsapp_message, whatsapp_type and step-tick views that
        // the share code updates.
        builder.setView(layoutInflater.inflate(R.layout.custom_whatsapp_share_dialog, null))
        builder.setCancelable(true)
        downloadingWaitDialog = builder.create()
        // With no signed-in user, bookmarks are not loaded, no cart listener is attached and the
        // avatar is left as it is.
        FirebaseAuth.getInstance().currentUser?.let { firebaseUser ->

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

        // The cart item uses a custom action view, so its clicks go to that view and never reach
        // the menu item listener below.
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
            // Returns true only for the two items it handles, so any other item is left to default
            // handling.
            return@setOnMenuItemClickListener false
        }

        // The search bar acts as a button that opens the search screen.
        requireView().findViewById<EditText>(R.id.search_bar).setOnClickListener {
            val intent = Intent(activity, SearchActivity::class.java)
            startActivity(intent)
        }

        // The adapter is attached before the first fetch, so rows appear as each catalog arrives.
        view.findViewById<RecyclerView>(R.id.recyclerViewHome).adapter = adapter
        fetchHomeFeed()

        /**
         * Fetch the next page after scrolling down the screen on HomePage
         */
        requireView().findViewById<RecyclerView>(R.id.recyclerViewHome)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Runs on every scroll event, so rows scrolled into view pick up the current
                    // DELIVERY_FEE.
                    updateDeliveryFeeOfVisibleRows()
                    val verticalOffset: Int = requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).computeVerticalScrollOffset()
                    val verticalExtent: Int =  requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).computeVerticalScrollExtent()
                    // Percentage of the scrollable distance already covered. For example, with
                    // range 5000, extent 1000 and offset 3200, the result is 3200*100/4000 = 80,
                    // which triggers a fetch. When all the content fits on screen, both offset and
                    // range minus extent are 0, the float division gives NaN, and toInt turns NaN
                    // into 0.
                    val currentScrollPercentage = (verticalOffset.toFloat() * 100.0f / (requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).computeVerticalScrollRange() - verticalExtent).toFloat()).toInt()
                    // The flag stops repeated scroll events from starting a second request while a
                    // page's catalogs are still loading.
                    if (currentScrollPercentage >= 80 && !isFetchHomeFeedCalled) {
                        fetchHomeFeed()
                        requireView().findViewById<ProgressBar>(R.id.loading_feed).visibility = View.VISIBLE
                    }
                }
            })

    }

    /**
     * Fires once when attached and then on every change to the user's cart document. Errors are
     * ignored and keep the previous CART_DATA.
     */
    fun listenToAddedItemsInCart(userID: String) {
        cartListener = ref.collection("cart").document(userID).addSnapshotListener { docSnapShot, error ->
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

    /**
     * Shows the badge only when the cart has a supplier and a positive count. The count text is
     * updated even while the badge is hidden.
     */
    fun handleUpdateCartBadge(userID: String) {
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
                        if (CART_DATA.item_count < 0) {
                            // A negative count is written back to 0. That write fires the snapshot
                            // listener again, and the badge then stays hidden with "0".
                            Firebase.firestore.collection("cart").document(userID).update(
                                "item_count", 0.0)
                        }
                    }
                    // item_count is truncated to a whole number, so 3.0 shows "3". Any count above
                    // 9, such as 12.0, is replaced by "9+" on the next line.
                    badge.text = CART_DATA.item_count.toInt().toString()
                    if (CART_DATA.item_count > 9) {
                        badge.text = "9+"
                    }

                }
            }

        }

    }

    /**
     * One-time read, not a listener, so bookmarks changed elsewhere later are not seen here.
     */
    fun fetchBookmarkedCatalogs(userID: String) {
        ref.collection("saved").document(userID).get().addOnSuccessListener {
            if (it.exists()) {
                val bookmarks = it["bookmarks"] as ArrayList<String>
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

        // limit(1) makes each page exactly one home_feed document. Paging moves through documents
        // in ascending pos order.
        if (lastSnapshot == null) {
            // Fetch the first batch of data
            ref.collection("home_feed").orderBy("pos").limit(1).get().addOnSuccessListener {
                // Stays true while this page's catalogs load. fetchCatalog clears it when the last
                // one answers.
                isFetchHomeFeedCalled = true
                if (!it.isEmpty) {
                    // Set the last document as LastVisible
                    lastSnapshot = it.documents[it.size() - 1]

                    // For next set of data
                    next = ref.collection("home_feed").orderBy("pos").startAfter(lastSnapshot!!).limit(1)

                    val documents = it.documents
                    if (documents.isNotEmpty()) {
                        // Only the values of the feed map are used, as catalog ids. The keys are
                        // ignored.
                        val feed = documents.first()["feed"] as HashMap<String, String>
                        // The counter is set before any request goes out, so it can only reach 0
                        // after every catalog of this page has answered.
                        pendingCatalogs = feed.size
                        for ((_, catalogId) in feed) {
                            fetchCatalog(catalogId)
                        }
                    }
                }
            }.addOnFailureListener {
                // A failed first page hides the initial spinner. lastSnapshot stays null, so a
                // later call would start from the first page again.
                requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            }
        }

        else {
            // Set before the request goes out, so scroll events that arrive while it is in flight
            // do not send the same query twice.
            isFetchHomeFeedCalled = true
            // Execute a pagination query to fetch the next home_feed document
            next?.get()?.addOnSuccessListener {
                if (!it.isEmpty) {
                    // The cursor moves forward only when a document came back, so the next call
                    // continues from the newest page.
                    lastSnapshot = it.documents[it.size() - 1]
                    val query = ref.collection("home_feed").orderBy("pos")
                    next = query.startAfter(lastSnapshot!!).limit(1)
                    val documents = it.documents
                    if (documents.isNotEmpty()) {
                        val feed = documents.first()["feed"] as HashMap<String, String>
                        pendingCatalogs = feed.size
                        for ((_, catalogId) in feed) {
                            fetchCatalog(catalogId)
                        }
                    }
                } else {
                    // An empty result means there are no pages left. The flag stays true, so
                    // scrolling stops requesting more.
                    requireView().findViewById<ProgressBar>(R.id.loading_feed).visibility = View.GONE
                }

            }?.addOnFailureListener {
                // The same page is asked for again at the next scroll
                requireView().findViewById<ProgressBar>(R.id.loading_feed).visibility = View.GONE
                isFetchHomeFeedCalled = false
            }
        }
    }

    /**
     * Helper function to fetch catalog data using a catalog id
     */
    fun fetchCatalog(docID: String) {
        // A complete listener runs on both success and failure, so the spinners and the page
        // counter are updated in either case.
        ref.collection("catalog").document(docID).get().addOnCompleteListener { task ->
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.loading_feed).visibility = View.GONE
            // A failed catalog counts as answered, so paging goes on without it
            if (--pendingCatalogs == 0) isFetchHomeFeedCalled = false
            // The result is read only after a successful task, and rows are built only for
            // documents that exist.
            if (task.isSuccessful && task.result!!.exists()) {
                task.result!!.toObject(CatalogData::class.java)?.let {
                    // Each row is stamped with its document id, the shared delivery fee and its
                    // bookmark state before the Catalogue is built.
                    it.catalog_id = docID
                    it.delivery_fee = DELIVERY_FEE
                    if (BOOKMARKS.contains(docID)) {
                        it.isBookmarked = true
                    }
                    val catalogue = Catalogue(it, screenWidth)
                    catalogue.catalogClickListener(object : Catalogue.catalogInterface {
                        override fun handleShareToWhatsapp(catalogData: CatalogData) {

                            // Nothing happens unless getPermissions returns true.
                            if (getPermissions(requireActivity())) {
                                // Step 1 tells onResume, when the user comes back from WhatsApp,
                                // to send the description next.
                                whatsappShareStep = 1
                                downloadingWaitDialog.show()
                                val imageList = HashMap<String, String>()
                                var pos = 0
                                for ((_, imgRef) in catalogData.images) {
                                    // Keys are the catalog id, "_0" and the 1-based image
                                    // position. For catalog abc with two images they are abc_01
                                    // and abc_02, and downloadImage uses them as file names.
                                    pos++
                                    imageList["${catalogData.catalog_id}_0${pos}"] = imgRef
                                }
                                downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)?.let {
                                    // pos now holds the image count, which chooses the singular or
                                    // plural message.
                                    if (pos == 1) {
                                        it.text = "Downloading $pos image..."
                                    } else {
                                        it.text = "Downloading $pos images..."
                                    }
                                }
                                downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_type)?.let {
                                    if (WHATSAPP_PACKAGE == "com.whatsapp") {
                                        it.text = "Sharing to WhatsApp (Personal)"
                                    } else {
                                        it.text = "Sharing to WhatsApp Business"

                                    }

                                }

                                // Handler() with no argument uses the current thread's looper. The
                                // download starts a moment after the dialog is shown.
                                Handler().postDelayed({
                                    downloadImage(context!!, catalogData.catalog_id, imageList, downloadingWaitDialog, WHATSAPP_PACKAGE)

                                }, 125)

                                // The title is wrapped in asterisks, and the description gets a
                                // leading asterisk so that its first label is bold in WhatsApp, as
                                // shown at parseNewLineForWhatsApp.
                                whatsappShareDescription = "*${catalogData.title}*\n\n*${parseNewLineForWhatsApp(catalogData.desc, true)}"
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
                            // Request code 2020 is the one onActivityResult checks before
                            // refreshing the visible rows.
                            startActivityForResult(intent, 2020)
                        }

                    })
                    adapter.add(catalogue)
                }

            }

        }

    }

    override fun onDestroy() {
        // Detaching the listener stops cart callbacks, which call requireView, from arriving after
        // the fragment is gone.
        cartListener?.remove()
        super.onDestroy()
    }

    /**
     * Reloads the avatar each time the fragment is shown again, since hide and show do not
     * recreate the view.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            FirebaseAuth.getInstance().currentUser?.let { firebaseUser ->
                firebaseUser.photoUrl?.let { uri ->
                    Picasso.get().load(uri).transform(RoundCornersTransform()).into(requireView().findViewById<ImageView>(R.id.userDP))
                }


            }
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * A successful return from the shipping estimate screen copies the shared DELIVERY_FEE into
     * the rows on screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If returning from CalculateShipping with a successful result
        if (requestCode == 2020 && resultCode == Activity.RESULT_OK) {
            updateDeliveryFeeOfVisibleRows()

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Walks only the child views the layout manager currently holds. The adapter position is read
     * from each child's tag.
     */
    fun updateDeliveryFeeOfVisibleRows() {
        val childCount = requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).layoutManager?.childCount ?: 0

        for (position in 0 until childCount) {
            // A child whose tag is missing or not an Int gives -1 and is skipped.
            val fetchedPosition = requireView().findViewById<RecyclerView>(R.id.recyclerViewHome).layoutManager?.getChildAt(position)?.tag as? Int ?: -1
            if (fetchedPosition >= 0) {
                // Only Catalogue rows are updated. Other group types are left alone.
                when (val item = adapter.getGroupAtAdapterPosition(fetchedPosition)) {
                    is Catalogue -> {
                        item.catalogData.delivery_fee = DELIVERY_FEE
                        item.updateDeliveryFee()
                    }

                }
            }
        }
    }

    /**
     * Drives the WhatsApp share after the user returns. At step 1 it marks the description step
     * done and sends the text. At step 2 or more it resets the dialog for the next share.
     */
    override fun onResume() {
        if (downloadingWaitDialog.isShowing && whatsappShareStep >= 2) {
            // Clearing the step and the text first means a later resume does nothing to the hidden
            // dialog.
            whatsappShareStep = 0
            whatsappShareDescription = ""
            downloadingWaitDialog.hide()
            val whatsapp_message = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_message)
            val whatsapp_share_desc_step_tick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
            val whatsapp_share_desc_step = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
            if (whatsapp_message != null && whatsapp_share_desc_step_tick != null && whatsapp_share_desc_step != null) {
                // Puts the dialog's views back into their first-step look so the next share starts
                // from there.
                whatsapp_share_desc_step_tick.visibility = View.INVISIBLE
                whatsapp_share_desc_step.setTextColor(ContextCompat.getColor(requireActivity(), R.color.lightGrey))
                whatsapp_message.text = "Downloading images..."
            }

        } else if (downloadingWaitDialog.isShowing && whatsappShareStep == 1) {
            // The user has come back after the images were sent, so the description step is marked
            // done.
            val whatsapp_share_desc_step_tick = downloadingWaitDialog.findViewById<ImageView>(R.id.whatsapp_share_desc_step_tick)
            val whatsapp_share_desc_step = downloadingWaitDialog.findViewById<TextView>(R.id.whatsapp_share_desc_step)
            if (whatsapp_share_desc_step_tick != null && whatsapp_share_desc_step != null) {
                whatsapp_share_desc_step_tick.visibility = View.VISIBLE
                whatsapp_share_desc_step.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black_666))
            }
            // Advanced before the delayed send, so the resume after the text share takes the reset
            // branch.
            whatsappShareStep += 1
            Handler().postDelayed({
                val imageList = ArrayList<Uri>()
                // An empty image list plus a non-empty description makes handleSharingToWhatsApp
                // send plain text.
                handleSharingToWhatsApp(requireActivity(), imageList, downloadingWaitDialog, whatsappShareDescription)
            }, 250)

        }
        // Every resume refreshes the delivery fee shown on the visible rows.
        updateDeliveryFeeOfVisibleRows()
        super.onResume()
    }
}


private val shareTargetsArray = mutableListOf<Target>() //Keeps strong references to the Picasso targets while the images load
/**
 * Id of the last share whose download started. When it matches and every file is already on disk,
 * downloadImage skips loading.
 */
var previousShareID = ""
/**
 * URI list handed to the share intents. It is reset at the start of each downloadImage call, and
 * filled up front before Q and after each MediaStore insert from Q on.
 */
private var files: ArrayList<Uri> = arrayListOf()

/**
 * Makes sure every image in imageMap exists as a PNG named after its key, then routes the files to
 * destination once the last image is saved. A repeat of the previous share with all files present
 * is routed after a delay without loading anything. The share event is reported to analytics for a
 * signed-in user.
 */
fun downloadImage(
    context: Context,
    shareID: String,
    imageMap: Map<String, Any?>,
    downloadingDialog: AlertDialog,
    destination: String,
    description: String = ""
) {
    files = arrayListOf()
    var cnt = 0
    val sdCard = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    var directory = File("${sdCard!!.absolutePath}Pictures/BigSheikh")
    // The folder path depends on API level. API 26 and 27 get one form, and Q and above get a path
    // built with File.separator.
    if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
        directory = File("${sdCard.absolutePath}BigSheikh")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        directory = File(
            "${context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES
            )?.absolutePath}${File.separator}BigSheikh"
        )
    }
    if (!directory.exists()) {
        directory.mkdirs()
    }
    var shouldDownload = false
    // Only the keys are needed here, to name the files and to check whether they exist.
    for ((key) in imageMap) {
        cnt++
        val f = File(directory, "$key.png")
        // The authority must match a FileProvider declared with this package name plus suffix, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context, "${context.applicationContext.packageName}.brivalinProvider",
            f
        )
        // Before Q, the share URIs are the FileProvider ones built here. From Q on, they come from
        // the MediaStore inserts made when each bitmap is saved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            files.add(uri)
        }

        // A single missing file makes the whole set download again.
        if (!f.exists()) {
            shouldDownload = true
        }
    }
    // Same share id with every file present: after 900 ms the existing files go to the
    // destination.
    if (previousShareID == shareID && !shouldDownload) {
        downloadingDialog.findViewById<TextView>(R.id.whatsapp_message)?.text = "Please wait..."
        Handler().postDelayed({
            when (destination) {
                HomeFragment.WHATSAPP_PACKAGE -> {
                    handleSharingToWhatsApp(context, files, downloadingDialog)
                }
                "com.facebook" -> {
                    handleSharingToFacebook(context, files, downloadingDialog, description)
                }
                "other" -> {
                    handleSharingToOther(context, files, downloadingDialog)
                }
                "download" -> {
                    downloadingDialog.dismiss()
                    Toast.makeText(context, "Image(s) downloaded to BigSheikh album", Toast.LENGTH_SHORT)
                        .show()
                }
                "download_plus_copy" -> {
                    downloadingDialog.dismiss()
                    Toast.makeText(context, "Downloaded + Copied", Toast.LENGTH_SHORT).show()
                }
            }
        }, 900)
    } else {
        // Targets from the previous share are dropped before new ones are queued.
        shareTargetsArray.clear()
        previousShareID = shareID
        if (shouldDownload) {
            // The counter now counts saved images. Routing happens only when it reaches the map
            // size, so with 3 images it happens on the third save. A failed load calls the empty
            // onBitmapFailed, the count stays short, and nothing is routed.
            cnt = 0
            for ((key, value) in imageMap) {
                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        val f = File(directory, "$key.png")

                        var fos: FileOutputStream? = null
                        val collection =
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

                        // Starts from the shared MIME type and date columns, then adds the name,
                        // the relative folder and the pixel size used for the MediaStore insert.
                        val contentValues = contentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, "$key.png")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                            put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + File.separator + "BigSheikh"
                            )
                            put(MediaStore.Images.Media.WIDTH, bitmap.width)
                            put(MediaStore.Images.Media.HEIGHT, bitmap.height)

                        }

                        try {
                            // Before Q the PNG is written straight to the file. From Q on, a
                            // MediaStore row is inserted and the PNG is written through its output
                            // stream.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                fos = FileOutputStream(f)
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                                fos.flush()
                            } else {
                                val resolver = context.contentResolver

                                val uri = resolver.insert(collection, contentValues)

                                if (uri != null) {
                                    resolver.openOutputStream(uri).use {
                                        if (!bitmap.compress(
                                                Bitmap.CompressFormat.PNG,
                                                100,
                                                it
                                            )
                                        ) {
                                            // A failed compress goes to the catch below, which
                                            // hides the dialog and shows a failure toast.
                                            throw IOException("Couldn't save bitmap") //if unable to save the image
                                        }
                                    }
                                    files.add(uri)
                                }
                            }
                            cnt++
                            if (cnt == imageMap.size) {
                                downloadingDialog.findViewById<TextView>(R.id.whatsapp_message)?.text =
                                    "Please wait..."
                                // The destination string picks the action. Any value not listed
                                // here does nothing after the images are saved.
                                when (destination) {
                                    HomeFragment.WHATSAPP_PACKAGE -> {
                                        handleSharingToWhatsApp(context, files, downloadingDialog)
                                    }
                                    "com.facebook" -> {
                                        handleSharingToFacebook(
                                            context,
                                            files,
                                            downloadingDialog,
                                            description
                                        )
                                    }
                                    "other" -> {
                                        handleSharingToOther(context, files, downloadingDialog)
                                    }
                                    "download" -> {
                                        downloadingDialog.dismiss()
                                        Toast.makeText(
                                            context,
                                            "Image(s) Downloaded to BigSheikh Album",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                    "download_plus_copy" -> {
                                        downloadingDialog.dismiss()
                                        Toast.makeText(
                                            context,
                                            "Downloaded + Copied",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        } catch (e: IOException) {
                            downloadingDialog.hide()
                            Toast.makeText(context, "Failed to download images", Toast.LENGTH_SHORT)
                                .show()
                            e.printStackTrace()
                        } finally {
                            // Only the stream opened before Q is closed here. From Q on, use
                            // closes the resolver's stream.
                            fos?.close()
                        }
                        // Before Q the saved file is also registered with MediaStore through its
                        // absolute path in the DATA column.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        {
                            val pathValues = contentValues()
                            pathValues.put(MediaStore.Images.Media.DATA, f.absolutePath)
                            context.contentResolver.insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                pathValues
                            )
                        }

                    // Tell the media scanner about the new file so that it is immediately available to the user.

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Asks the media scanner to index the folder path so the images show up in
                        // gallery apps.
                        MediaScannerConnection.scanFile(
                            context, arrayOf(directory.toString()),
                            arrayOf(directory.name), null
                        )
                    } else {
                        val intent = Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://$directory")
                        )
                        context.sendBroadcast(intent)
                    }
                }

                    override fun onBitmapFailed(
                        e: java.lang.Exception,
                        errorDrawable: Drawable?
                    ) {
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }
                // Keeping each target in this list holds it in memory until Picasso calls it back.
                shareTargetsArray.add(target)
                Picasso.get().load(value.toString()).into(target)
            }
        } else {
            downloadingDialog.findViewById<TextView>(R.id.whatsapp_message)?.text = "Please wait..."
            Handler().postDelayed({
                when (destination) {
                    HomeFragment.WHATSAPP_PACKAGE -> {
                        handleSharingToWhatsApp(context, files, downloadingDialog)
                    }
                    "com.facebook" -> {
                        handleSharingToFacebook(context, files, downloadingDialog, description)
                    }
                    "other" -> {
                        handleSharingToOther(context, files, downloadingDialog)
                    }
                    "download" -> {
                        downloadingDialog.dismiss()
                        Toast.makeText(context, "Image(s) downloaded to BigSheikh album", Toast.LENGTH_SHORT)
                            .show()
                    }
                    "download_plus_copy" -> {
                        downloadingDialog.dismiss()
                        Toast.makeText(context, "Downloaded + Copied", Toast.LENGTH_SHORT).show()
                    }
                }
            }, 900)

        }
    }
    // Analytics run for every call, whether the images were loaded or reused, but only when a user
    // is signed in.
    val user = FirebaseAuth.getInstance().currentUser
    if (user != null) {
        Log.d("share_event", "share event happening...")
        val mixPanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN")
        val obj = JSONObject()
        obj.put("Shared To", destination)
        // Ties the event to the Firebase uid, which is used as the analytics people profile id.
        mixPanel!!.people.identify(user.uid) //For people profiles

        mixPanel.track("Share", obj)

    }
    }


/**
 * Base MediaStore values: DATE_ADDED is in seconds and DATE_TAKEN is in milliseconds, as those
 * columns expect.
 */
fun contentValues() : ContentValues {
    return ContentValues().apply  {
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

    }
}

/**
 * With an empty description it sends files as images. Otherwise it sends the description as plain
 * text. Either way it targets one WhatsApp package.
 */
fun handleSharingToWhatsApp(context: Context, files: ArrayList<Uri>, downloadingDialog: AlertDialog, description : String = "") {
    val packageManager: PackageManager = context.packageManager
    val share = Intent(Intent.ACTION_SEND)
    share.action = Intent.ACTION_SEND_MULTIPLE

    // Assigning flags replaces any earlier ones. NEW_TASK is added next because the activity is
    // started from the application context.
    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (description.isEmpty()) {
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
        share.type = "image/*"

    } else {
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, description)
    }
    var app = HomeFragment.WHATSAPP_PACKAGE
    // Example: if WHATSAPP_PACKAGE is com.whatsapp and that is not installed, com.whatsapp.w4b is
    // tried instead. If neither resolves, no activity starts.
    if (!isAppInstalled(context, app)) {
        app = if (app == "com.whatsapp.w4b") {
            "com.whatsapp"
        } else {
            "com.whatsapp.w4b"
        }
    }



    try {
        share.setPackage(app)
        if (share.resolveActivity(packageManager) != null) {
            context.applicationContext.startActivity(share)
        }
    } catch (e: Exception) {
        downloadingDialog.hide()
        e.printStackTrace()
    }
    // In image mode the dialog stays open, so onResume can carry on the sequence. In text mode the
    // share is finished, so the dialog is hidden.
    if (description.isEmpty()) {
        Toast.makeText(context, "Sharing Images...", Toast.LENGTH_SHORT).show()
    } else {
        downloadingDialog.hide()
        Toast.makeText(context, "Sharing Description...", Toast.LENGTH_SHORT).show()
    }


}

/**
 * Closes the dialog, then hands the files and description to the FacebookShare activity as
 * ShareData under MENU_ITEM.
 */
fun handleSharingToFacebook(
    context: Context,
    files: ArrayList<Uri>,
    downloadingDialog: AlertDialog,
    description: String
) {
    downloadingDialog.dismiss()
    val data = ShareData(files, description)
    val intent = Intent(context, FacebookShare::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(HomeFragment.MENU_ITEM, data)
    context.applicationContext.startActivity(intent)

    Toast.makeText(context, "Description copied to clipboard", Toast.LENGTH_SHORT).show()
}

fun handleSharingToOther(context: Context, files: ArrayList<Uri>, downloadingDialog: AlertDialog) {
    val share = Intent(Intent.ACTION_SEND)
    share.action = Intent.ACTION_SEND_MULTIPLE
    share.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    )
    share.putParcelableArrayListExtra(
        Intent.EXTRA_STREAM,
        files
    )
    share.type = "*/*"
    share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(share)
    } catch (e: Exception) {
        downloadingDialog.hide()
        e.printStackTrace()
    }

    downloadingDialog.dismiss()
    Toast.makeText(context, "Description copied to clipboard", Toast.LENGTH_SHORT).show()
}

/**
 * Any installed package, enabled or not, counts. Only a missing package gives false.
 */
fun isAppInstalled(context: Context, packageName: String): Boolean {
    return try {
        context.packageManager.getApplicationInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

// margin extension function
fun View.margin(left: Float? = null, top: Float? = null, right: Float? = null, bottom: Float? = null) {
    // Margins change only when the layout params are MarginLayoutParams. A null argument leaves
    // that side unchanged.
    layoutParams<ViewGroup.MarginLayoutParams> {
        left?.run { leftMargin = dpToPx(this) }
        top?.run { topMargin = dpToPx(this) }
        right?.run { rightMargin = dpToPx(this) }
        bottom?.run { bottomMargin = dpToPx(this) }
    }
}

/**
 * On the JVM this function and the extension above would have the same static signature, so this
 * one is renamed to marginOf.
 */
@JvmName("marginOf") fun margin(view: View, left: Float?, top: Float?, right: Float?, bottom: Float?) = view.margin(left, top, right, bottom)

// generic type layout params
inline fun <reified T: ViewGroup.LayoutParams> View.layoutParams(block: T.() -> Unit) {
    // The reified check makes the block a silent no-op for any other layout params type.
    if (layoutParams is T) block(layoutParams as T)
}

// dp to pixels
fun View.dpToPx(dp: Float): Int = context.dpToPx(dp)

/**
 * Truncates toward zero. For example, 10 dp at density 2.75 gives 27.5, which becomes 27 px.
 */
fun Context.dpToPx(dp: Float): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp, resources.displayMetrics).toInt()
}

/**
 * Replaces the two-character sequence backslash-n, not real line breaks. A null text gives null.
 * With doubleSpace and isHtml, "a\nb" becomes "a<br><br>b".
 */
fun parseNewLine(text: String?, doubleSpace: Boolean = false, isHtml: Boolean = false) : String? {
    val newLine = if(isHtml) "<br>" else "\n"
    return if (doubleSpace) {
        text?.replace("\\n", "$newLine$newLine")
    } else {
        text?.replace("\\n", newLine)
    }
}

/**
 * With doubleSpace, "Size: M\nColor: red" (with a literal backslash-n) becomes "Size:* M" + two
 * line breaks + "*Color:* red". Together with the leading asterisk added by the caller, every
 * label is bold. Without doubleSpace, it only turns each backslash-n into a line break.
 */
fun parseNewLineForWhatsApp(text: String?, doubleSpace: Boolean = false) : String? {
    return if (doubleSpace) {
        text?.replace(": ", ":* ")?.replace("\\n", "\n\n*")
    } else {
        text?.replace("\\n", "\n")
    }
}

/**
 * Divides by the density scale. At density 2.0, 100 px gives 50 dp.
 */
fun convertPixelsToDp(px: Float, context: Context): Float {
    val resources = context.resources
    val metrics: DisplayMetrics = resources.displayMetrics
    return px / (metrics.density )
}

/**
 * Multiplies by the density scale without rounding. At density 2.0, 50 dp gives 100.0 px.
 */
fun convertDpToPixel(dp: Float, context: Context): Float {
    val resources: Resources = context.resources
    val metrics: DisplayMetrics = resources.displayMetrics
    return dp * (metrics.density )
}
