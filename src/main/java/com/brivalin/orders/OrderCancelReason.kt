/*
 * Lets the user pick a cancellation reason from a fixed dropdown and type a comment, then passes
 * both to a listener that the owner sets. The row itself is the dropdown's selection listener, so
 * each pick calls handleSelectReason with the chosen text. Comment edits reach updateComment
 * through afterTextChangedDelayed. Until setCancelReasonClickListener is called, both are dropped.
 */
package com.brivalin.orders

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.brivalin.R
import com.brivalin.models.afterTextChangedDelayed
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class OrderCancelReason() : Item<GroupieViewHolder>(),
    AdapterView.OnItemSelectedListener {
    interface cancelReasonInterface {
        fun handleSelectReason(reason: String)
        fun updateComment(comment: String)
    }

    private var listener: cancelReasonInterface? = null

    fun setCancelReasonClickListener(callback: cancelReasonInterface) {
        this.listener = callback
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Entry 0 is a placeholder prompt rather than a real reason, and onItemSelected shows it
        // in gray.
        val reasonList = listOf("Select Cancellation Reason", "Wrong item(s) added",
            "Customer cancelled the order", "Need to update delivery address or contact info",
            "Need to change selected size", "Need to change product color", "Placed duplicate orders",
            "Delivery is taking longer than expected", "Other")

        val adapter = ArrayAdapter(viewHolder.itemView.context, android.R.layout.simple_spinner_dropdown_item,
            reasonList)
        val dropdown = viewHolder.itemView.findViewById<Spinner>(R.id.cancel_reason_dropdown)

        dropdown.adapter = adapter

        dropdown.onItemSelectedListener = this

        val commentFormField = viewHolder.itemView.findViewById<EditText>(R.id.cancel_comment)
        commentFormField.afterTextChangedDelayed {
            listener?.updateComment(it)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Every position is passed on, the placeholder included, so the listener receives "Select
     * Cancellation Reason" as well. Child 0 of the spinner is the view that shows the current
     * pick, and its size is set in sp.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long){
        // text size
        if (parent != null) {
            (parent.getChildAt(0) as TextView).textSize = 16f
            listener?.handleSelectReason(parent.selectedItem.toString())
        }

        // gray text for the placeholder entry
        if (position == 0) {
            (parent!!.getChildAt(0) as TextView).setTextColor(Color.GRAY)
        }
    }
    override fun getLayout(): Int {
        return R.layout.order_cancel_reason
    }

}
