/*
 * Binds one section-heading row in the search list: it sets the heading text and, only for the
 * "Most Popular" heading, passes 32 instead of 8 as the second margin argument, setting that
 * section further apart.
 */
package com.brivalin

import android.widget.TextView
import com.brivalin.ui.home.margin
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class SearchSuggestionHeading(val heading: String) : Item<GroupieViewHolder>() {
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.run {
            itemView.findViewById<TextView>(R.id.query_suggestion_heading).text = heading

            if (heading == "Most Popular") {
                itemView.findViewById<TextView>(R.id.query_suggestion_heading).margin(null, 32f, null, null)
            } else {
                itemView.findViewById<TextView>(R.id.query_suggestion_heading).margin(null, 8f, null, null)
            }
        }
    }

    override fun getLayout() = R.layout.query_suggestion_heading_row
}
