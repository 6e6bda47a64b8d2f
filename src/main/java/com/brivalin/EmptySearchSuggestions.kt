/*
 * Groupie row that offers a search for the typed query; tapping it opens SearchResultsActivity
 * with the raw query string as an extra.
 */
package com.brivalin

import android.content.Intent
import android.widget.TextView

import com.brivalin.ui.home.HomeFragment
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class EmptySearchSuggestions(val query: String): Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return R.layout.query_suggestion_empty_row
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        viewHolder.itemView.findViewById<TextView>(R.id.empty_query_suggestion_tip).apply {
            text = "Search for \"$query\""
        }
        // The listener is set on every bind and replaces the previous one, so a recycled view
        // always launches with this row's query.
        viewHolder.itemView.setOnClickListener {
            val intent = Intent(viewHolder.itemView.context, SearchResultsActivity::class.java)
            intent.putExtra(HomeFragment.MENU_ITEM, query)
            viewHolder.itemView.context.startActivity(intent)
        }
    }
}
