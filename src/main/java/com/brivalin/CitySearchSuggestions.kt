/*
 * Binds one city search suggestion into a Groupie row. Past entries get a history icon and grey
 * text, and new suggestions get an arrow and black text. A tap on the row passes the suggestion
 * and its bound position to the listener, but only when the suggestion text is not empty and a
 * listener was set.
 */
package com.brivalin

import android.view.View
import androidx.core.content.ContextCompat
import com.brivalin.models.ResultSuggestion
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.city_row.view.*

class CitySearchSuggestions(
    var result: ResultSuggestion
): Item<GroupieViewHolder>() {

    private var listener: searchInterface? = null

    interface searchInterface {
        fun handleSelectQuery(result: ResultSuggestion, index: Int)
    }

    fun searchClickListener(callback: searchInterface) {
        listener = callback
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        viewHolder.itemView.query_suggestion.text = result.suggestion

        // Each branch sets both icons and the text colour, so a recycled row never keeps the look
        // of the item it showed before.
        if (result.isHistory) {
            viewHolder.itemView.arrow_suggestion.visibility = View.GONE
            viewHolder.itemView.history_suggestion.visibility = View.VISIBLE
            viewHolder.itemView.query_suggestion.setTextColor(
                ContextCompat.getColor(
                    viewHolder.itemView.context, R.color.black_666
                )
            )
        } else {
            viewHolder.itemView.arrow_suggestion.visibility = View.VISIBLE
            viewHolder.itemView.history_suggestion.visibility = View.GONE
            viewHolder.itemView.query_suggestion.setTextColor(
                ContextCompat.getColor(
                    viewHolder.itemView.context, R.color.black
                )
            )
        }

        viewHolder.itemView.setOnClickListener {
            if (result.suggestion.isNotEmpty()) {
                // The position is the one captured when this row was bound.
                listener?.handleSelectQuery(result, position)
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.city_row
    }
}
