/*
 * Groupie list row that shows a no-matches message with the query in quotes; unlike
 * EmptySearchSuggestions it sets no click handler.
 */
package com.brivalin

import android.widget.TextView

import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class EmptyCitySearchRow(val query: String): Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.query_suggestion_empty_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.empty_query_suggestion_tip).apply {
            text = "No Matches Found For \"$query\""
        }

    }
}
