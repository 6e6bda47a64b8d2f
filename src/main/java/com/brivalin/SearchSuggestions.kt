/*
 * Binds one suggestion row and forwards its clicks to the listener set through
 * searchClickListener; until one is set, clicks do nothing. History rows show a clock icon and a
 * delete button, and the other rows show a search icon and an arrow.
 */
package com.brivalin

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brivalin.models.ResultSuggestion
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class SearchSuggestions(var result: ResultSuggestion) : Item<GroupieViewHolder>(){

    /**
     * position is the row's adapter position at the time of the click.
     */
    interface searchInterface{
        fun handleSelectQuery(result: ResultSuggestion)
        fun handleDeleteSearchHistory(result: ResultSuggestion, position: Int)
    }

    private var listener: searchInterface? = null

    fun searchClickListener(callback: searchInterface) {
        listener = callback
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.query_suggestion).text = result.suggestion

        // Both branches set the icon and both button visibilities because the RecyclerView reuses
        // bound views; a row reused from a history entry would otherwise keep its delete button.
        if(result.isHistory){
            viewHolder.itemView.findViewById<ImageView>(R.id.search_image).setImageResource(R.drawable.ic_access_time_black_18dp)
            viewHolder.itemView.findViewById<ImageView>(R.id.arrow_suggestion).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.delete_suggestion).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.delete_suggestion).setOnClickListener {
                if(result.suggestion?.length!! > 0){
                    // adapterPosition is read at click time, not bind time, so it reflects rows
                    // removed since binding.
                    listener?.handleDeleteSearchHistory(result, viewHolder.adapterPosition)
                }
            }
        }else{
            viewHolder.itemView.findViewById<ImageView>(R.id.search_image).setImageResource(R.drawable.ic_search_black_24dp)
            viewHolder.itemView.findViewById<ImageView>(R.id.arrow_suggestion).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.delete_suggestion).visibility = View.GONE
        }

        viewHolder.itemView.setOnClickListener {
            // A click on an empty suggestion is ignored.
            if(result.suggestion?.length!! > 0){
                listener?.handleSelectQuery(result)
            }
        }
    }

    override fun getLayout() = R.layout.query_suggestion_row
}
