/*
 * A Groupie list row whose terms view opens a fixed web address through an ACTION_VIEW intent
 * started from the row's own context; getLayout names the layout Groupie inflates.
 */
package com.brivalin.account

import android.content.Intent
import android.net.Uri
import android.widget.TextView

import com.brivalin.R
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class UserAccountLastRow: Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        val userAccountLastRow = viewHolder.itemView
        // bind can run again for a reused row, and each call sets a new listener that replaces the
        // earlier one.
        userAccountLastRow.findViewById<TextView>(R.id.terms).setOnClickListener {
            userAccountLastRow.context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.terms-site.example/terms/en")
                )
            )
        }
    }

    override fun getLayout(): Int {
        return R.layout.user_account_last_row
    }

}
