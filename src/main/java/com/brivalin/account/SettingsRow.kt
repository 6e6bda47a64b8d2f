/*
 * Renders one row of a settings list built with Groupie, choosing its icon, text and tap action
 * from the row's adapter position rather than from its data. Positions 1 to 4 open a fixed
 * activity when the row container is tapped. Position 5 hands the tap to the host through
 * SettingsRowInterface, so the host must call setSettingsRowClickListener before that row is
 * tapped. Position 6, or any row whose heading matches the rating label, opens the app's store
 * listing. The reset lines at the top of bind run for every position, and each branch then
 * overrides them as needed.
 */
package com.brivalin.account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.brivalin.R
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * description is a var and is read only inside bind, so a new value shows up only after the row is
 * bound again.
 */
class SettingsRow(val heading: String, var description: String): Item<GroupieViewHolder>() {

    /**
     * Stays null until setSettingsRowClickListener is called. Only the invite branch reads it, and
     * a null listener makes that tap do nothing.
     */
    private var listener: SettingsRowInterface? = null

    public fun setSettingsRowClickListener(callback: SettingsRowInterface) {
        listener = callback
    }
    override fun getLayout(): Int {
        return R.layout.settings_row
    }

    /**
     * position is the row's slot in the adapter, so moving a row to another slot changes its icon
     * and destination even if its heading stays the same.
     */
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        // Views are recycled between rows, so the red text, warning icon and new tag set by one
        // row are cleared here first. Without this, another row bound into the same view would
        // keep them.
        viewHolder.itemView.findViewById<TextView>(R.id.userPhone).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.black_666))
        viewHolder.itemView.findViewById<ImageView>(R.id.account_warning).visibility = View.GONE
        viewHolder.itemView.findViewById<TextView>(R.id.newTag).visibility = View.GONE
        if(position == 1) {
            viewHolder.itemView.findViewById<TextView>(R.id.userName).text = heading
            viewHolder.itemView.findViewById<TextView>(R.id.userPhone).text = description
            viewHolder.itemView.findViewById<ImageView>(R.id.userDP).setImageResource(R.drawable.ic_monetization_on_black_24dp)
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.settings_container).setOnClickListener {
                var intent = Intent(viewHolder.itemView.context, UserPaymentAccountActivity::class.java)
                viewHolder.itemView.context.startActivity(intent)
            }
        }
        if (position == 2) {
            viewHolder.itemView.findViewById<TextView>(R.id.userName).text = heading
            viewHolder.itemView.findViewById<TextView>(R.id.userPhone).text = description
            viewHolder.itemView.findViewById<ImageView>(R.id.userDP).setImageResource(R.drawable.ic_account_balance_black_24dp)
            // This is an exact string match. Any other wording, including a change in case or
            // spacing, keeps the grey text and hides the warning.
            if(description == "Add your bank details to receive your payments") {
                viewHolder.itemView.findViewById<TextView>(R.id.userPhone).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.customRed))
                viewHolder.itemView.findViewById<ImageView>(R.id.account_warning).visibility = View.VISIBLE
            }
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.settings_container).setOnClickListener {
                var intent = Intent(viewHolder.itemView.context, BankDetailsActivity::class.java)
                viewHolder.itemView.context.startActivity(intent)
            }
        }
        if (position == 3) {
            viewHolder.itemView.findViewById<TextView>(R.id.userName).text = heading
            viewHolder.itemView.findViewById<TextView>(R.id.userPhone).text = description
            viewHolder.itemView.findViewById<ImageView>(R.id.userDP).setImageResource(R.drawable.ic_info_outline_black_24dp)
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.settings_container).setOnClickListener {
                var intent = Intent(viewHolder.itemView.context, SenderActivity::class.java)
                viewHolder.itemView.context.startActivity(intent)
            }
        }
        if (position == 4) {
            viewHolder.itemView.findViewById<TextView>(R.id.userName).text = heading
            viewHolder.itemView.findViewById<TextView>(R.id.userPhone).text = description
            viewHolder.itemView.findViewById<ImageView>(R.id.userDP).setImageResource(R.drawable.help)
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.settings_container).setOnClickListener {
                var intent = Intent(viewHolder.itemView.context, HelpActivity::class.java)
                viewHolder.itemView.context.startActivity(intent)
            }
        }
        if (position == 5) {
            viewHolder.itemView.findViewById<TextView>(R.id.userName).text = heading
            viewHolder.itemView.findViewById<TextView>(R.id.userPhone).text = description
            viewHolder.itemView.findViewById<ImageView>(R.id.userDP).setImageResource(R.drawable.ic_share_black_24dp)
            // Unlike the other branches, this one starts no activity itself and leaves the invite
            // flow to the host's handleInvite.
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.settings_container).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener?.handleInvite()
                }

            })
        }
        // Because of the heading test, this branch can also run at another position. For example,
        // at position 3 the earlier block sets the texts and click action, and this block then
        // replaces them.
        if(position == 6 || heading == "Rate BigSheikh") {
            viewHolder.itemView.findViewById<TextView>(R.id.userName).text = heading
            viewHolder.itemView.findViewById<TextView>(R.id.userPhone).text = description
            viewHolder.itemView.findViewById<ImageView>(R.id.userDP).setImageResource(R.drawable.ic_star_black_24dp)
            viewHolder.itemView.findViewById<ConstraintLayout>(R.id.settings_container).setOnClickListener {
                val uri = Uri.parse("market://details?id=" + "com.brivalin")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)

                // NEW_DOCUMENT with MULTIPLE_TASK opens the store in its own task. NO_HISTORY
                // keeps it off the back stack once the user leaves it.
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                try {
                    viewHolder.itemView.context.startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    // No store app installed: fall back to the web listing
                    viewHolder.itemView.context.startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + "com.brivalin")))
                }
            }
        }
    }

    /**
     * Implemented by the screen that hosts the list, so that the invite row can report taps
     * without this item knowing that screen.
     */
    interface SettingsRowInterface {
        fun handleInvite()
    }
}
