/*
 * Groupie list item that renders a product's header row: an image pager with thumbnail tabs, the
 * title, a formatted price, the delivery and dispatch lines, and share and download buttons. bind
 * keeps the holder in vh so that updateDeliveryFee can redraw the delivery line later, after
 * productData.delivery_fee changes. Each share and download click first records the catalog
 * through handleAddToShared, then forwards to the ProductDescInterface listener. If no listener is
 * set, a click only writes that record.
 */
package com.brivalin

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.brivalin.models.ProductData
import com.brivalin.models.ViewPagerAdapter
import com.brivalin.orders.cityCodes
import com.brivalin.orders.deliveryETA
import com.brivalin.ui.home.HomeFragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.DecimalFormat
import kotlin.math.ceil

class ProductFirstRow(val productData: ProductData) : Item<GroupieViewHolder>() {

    /**
     * Cleared and refilled from productData.images on each bind, so rebinding does not append
     * duplicates.
     */
    var images : ArrayList<String> = ArrayList()
    /**
     * Stays null until setProductDescClickListener runs; every callback uses a safe call, so
     * earlier clicks skip it.
     */
    private var listener : ProductDescInterface? = null

    /**
     * Holds the latest holder passed to bind; updateDeliveryFee checks isInitialized before using
     * it.
     */
    lateinit var vh : GroupieViewHolder

    interface ProductDescInterface {
        fun handleShareToWhatsApp(productData: ProductData)
        fun handleShareToOther(productData: ProductData, imageMap: HashMap<String,String>)
        fun handleShareToFacebook(productData: ProductData, imageMap: HashMap<String,String>)
        fun handleDownload(productData: ProductData, imageMap: HashMap<String,String>)
        fun handleDownloadPlusCopy(productData: ProductData, imageMap: HashMap<String,String>)
        fun handleGetShippingEstimate(productData: ProductData)
    }

    fun setProductDescClickListener(callback : ProductDescInterface){
        listener = callback
    }

    override fun getLayout(): Int {
        return R.layout.product_first_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        vh = viewHolder
        viewHolder.itemView.tag = position

        images.clear()
        for (image in productData.images) {
            images.add(image.value)
        }

        if (images.size > 0){
            val context = viewHolder.itemView.context
            val adapter = ViewPagerAdapter(context, images.toTypedArray())
            viewHolder.itemView.findViewById<ViewPager>(R.id.view_pager).adapter = adapter

            val tabLayout = viewHolder.itemView.findViewById<TabLayout>(R.id.tabDots)
            // setupWithViewPager makes one tab per page, so tab i matches images[i]; the loop
            // swaps each dot for a thumbnail of that image.
            tabLayout.setupWithViewPager(viewHolder.itemView.findViewById(R.id.view_pager), true)

            for (i in 0 until images.size) {
                val tab = tabLayout.getTabAt(i)
                if (tab != null) {
                    tab.customView = createTabItemView(images[i], context)
                }
            }
        }

        viewHolder.itemView.findViewById<TextView>(R.id.prodTitle).text = productData.title

        // The pattern groups thousands and has no fraction digits, so a price of 1234567 shows as
        // "Rs 1,234,567/-" and decimals are rounded away.
        val numberFormat = DecimalFormat("#,###,###").format(productData.price)
        viewHolder.itemView.findViewById<TextView>(R.id.prodPrice).text = "Rs $numberFormat/-"

        updateDeliveryFee()

        // A dispatch of 0 or 1 reads "Next Day"; 4.7 reads "1 - 4 days" because toInt truncates.
        if (productData.dispatch <= 1) {
            viewHolder.itemView.findViewById<TextView>(R.id.dispatch).text = "Dispatched Next Day"
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.dispatch).text = "Dispatched in 1 - ${productData.dispatch.toInt()} days"
        }
        viewHolder.itemView.findViewById<ImageView>(R.id.help_dispatch).setOnClickListener {
            AlertDialog.Builder(viewHolder.itemView.context)
                .setTitle("What does dispatch time mean?")
                .setMessage("Dispatch time is not the same as delivery time.\n\nDispatch time is the time the Supplier may take to pack and send your order. Please take this into account when advising your customer.")
                .setCancelable(true)
                .setPositiveButton("Got It", null)
                .show()
        }

        viewHolder.itemView.findViewById<TextView>(R.id.share_prod_to_whatsapp).setOnClickListener {
            handleAddToShared()
            listener?.handleShareToWhatsApp(productData)
        }

        // Keys join product_id, "_0" and a 1-based counter, so product P7 with two images gets
        // P7_01 and P7_02. The map is built once per bind and captured by the click lambdas below.
        var count = 0
        val imageMap = HashMap<String, String>()

        for (image in productData.images.entries) {
            count++
            imageMap[productData.product_id + "_0" + count] = image.value
        }

        viewHolder.itemView.findViewById<TextView>(R.id.share_prod_to_facebook).setOnClickListener {
            handleAddToShared()
            listener?.handleShareToFacebook(productData, imageMap)
        }

        viewHolder.itemView.findViewById<TextView>(R.id.share_prod_to_other).setOnClickListener {
            handleAddToShared()
            listener?.handleShareToOther(productData, imageMap)
        }

        viewHolder.itemView.findViewById<TextView>(R.id.download_prod).setOnClickListener {
            handleAddToShared()
            listener?.handleDownload(productData, imageMap)
        }

        // Returning true consumes the long press, so the plain download click does not also fire.
        viewHolder.itemView.findViewById<TextView>(R.id.download_prod).setOnLongClickListener {
            handleAddToShared()
            listener?.handleDownloadPlusCopy(productData, imageMap)
            true
        }
    }

    /**
     * Picks the delivery text by fee: -2.0 is free and not clickable, 0.0 is free, any other
     * negative asks for a calculation, and a positive fee is shown rounded. Every case but -2.0
     * opens the shipping estimate when tapped. Before the first bind, the call does nothing.
     */
    fun updateDeliveryFee() {
        if (this::vh.isInitialized) {
            val viewDeliveryFee = vh.itemView.findViewById<TextView>(R.id.prodDelivery)

            if (productData.delivery_fee == -2.0) {
                viewDeliveryFee.text = "Free Delivery"
                viewDeliveryFee.setOnClickListener(null)
            } else {
                if (productData.delivery_fee == 0.0) {
                    viewDeliveryFee.text = "Free Delivery"
                } else if (productData.delivery_fee < 0) {
                    viewDeliveryFee.text = "Calculate Delivery Charges"
                } else {
                    // Round the fee up to the next multiple of 5
                    val deliveryFee = DecimalFormat("#,###,###").format(ceil(productData.delivery_fee /5.0)*5)
                    // Reads HomeFragment.DELIVERY_CITY at call time, so the ETA follows the city
                    // selected when this runs.
                    val cityIndex = cityCodes.indexOf(HomeFragment.DELIVERY_CITY)
                    // A fee of 42 becomes ceil(8.4)*5 = 45; a fee of 40 stays 40.
                    viewDeliveryFee.text = "Delivery Charges:  Rs $deliveryFee"

                    // indexOf returns -1 for an unknown city, which leaves only the fee shown, as
                    // does a city with no deliveryETA entry; deliveryETA is indexed in step with
                    // cityCodes, so an ETA of 3 reads "3 to 5 Days".
                    if (cityIndex in deliveryETA.indices) {
                        viewDeliveryFee.text = "Delivery:  Rs$deliveryFee  |  " +
                                "${deliveryETA[cityIndex]} to ${deliveryETA[cityIndex]+2} Days"
                    }
                }
                viewDeliveryFee.setOnClickListener { listener?.handleGetShippingEstimate(productData) }
            }
        }
    }

    /**
     * Picasso loads into the view asynchronously, so the thumbnail appears after the view is
     * already in its tab.
     */
    private fun createTabItemView(imgUri: String, context: Context): View {
        val imgView = ImageView(context)
        imgView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        imgView.setPadding(2, 2, 2, 2)
        Picasso.get().load(imgUri).into(imgView)
        return imgView
    }

    /**
     * Merge-writes only a server timestamp to users/{uid}/shared/{catalog_id}, so sharing any
     * product of one catalog updates one document and keeps its other fields. Signed-out users
     * write nothing, and the write's result is not checked.
     */
    fun handleAddToShared() {
        //This is also called for download and whatsapp
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        if (currentUser != null) {
            val sharedRef = Firebase.firestore
                .collection("users").document(currentUser.uid).collection("shared")
                .document(productData.catalog_id)

            sharedRef.set(
                hashMapOf("time_stamp" to FieldValue.serverTimestamp()),
                SetOptions.merge())
        }
    }
}
