package com.brivalin.account

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brivalin.R
import com.brivalin.RoundCornersTransform
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

// User Profile Row Class
class UserProfileRow: Item<GroupieViewHolder>() {

    /**
     * Stays null until setUserProfileClickListener is called, so earlier clicks do nothing.
     */
    private var listener: UserProfileInterface? = null

    // This interface lets the containing activity run code when the row is clicked
    interface UserProfileInterface{
        fun handleOpenSettingsPage()
    }

    fun setUserProfileClickListener(callback: UserProfileInterface) {
        this.listener = callback
    }

    /**
     * The user is read at bind time, so each rebind shows the current profile details.
     */
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        // This is what makes the row
        val user = FirebaseAuth.getInstance().currentUser

        // User details
        if (user != null) {
            // Show the user name
            viewHolder.itemView.findViewById<TextView>(R.id.userName).text = user.displayName
            // Show the phone number
            viewHolder.itemView.findViewById<TextView>(R.id.userPhone).text = user.phoneNumber

            if(user.photoUrl != null){
                // Show the profile picture
                Picasso.get().load(user.photoUrl)
                    .transform(RoundCornersTransform())
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.userDP))
                // setPadding takes pixels; the 2-pixel inset lets the badge background show around
                // the image.
                viewHolder.itemView.findViewById<ImageView>(R.id.userDP).setPadding(2, 2, 2, 2)
                // The background is set only when a context is available, so a null context leaves
                // no badge.
                viewHolder.itemView.findViewById<ImageView>(R.id.userDP).background = viewHolder.itemView.context?.let {
                    ContextCompat.getDrawable(
                        it, R.drawable.badge_background)
                }
            }
        }

        // Open the settings page
        viewHolder.itemView.findViewById<ConstraintLayout>(R.id.account_container).setOnClickListener {
            // The safe call ignores clicks when no listener is set.
            this.listener?.handleOpenSettingsPage()
        }

    }

    override fun getLayout(): Int {
        return R.layout.user_profile_row
    }
}
