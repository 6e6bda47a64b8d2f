/*
 * A Groupie list row that shows one saved sender's name and phone with a selection checkbox, and
 * reports row actions to a SenderRowInterface that its owner supplies. A tap on the row or on the
 * checkbox fires only when the sender isn't selected yet. It then marks the shared SenderInfo as
 * selected. This row never clears a selection itself. The edit button sends the sender and its
 * bind position back.
 */
package com.brivalin.account

import android.widget.CheckBox
import android.widget.TextView
import com.brivalin.R
import com.brivalin.models.SenderInfo
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.android.synthetic.main.saved_sender_row.view.*

class SavedSenderRow(val senderInfo: SenderInfo) : Item<GroupieViewHolder>() {
    // Stays null until setSenderRowClickListener is called. Taps before then still mark the row
    // selected but notify no one.
    private var listener: SenderRowInterface? = null

    fun setSenderRowClickListener(callback: SenderRowInterface) {
        this.listener = callback
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val view = viewHolder.itemView
        // The view's tag carries the sender ID.
        view.tag = senderInfo.senderID
        view.findViewById<TextView>(R.id.sender_name).text = senderInfo.name
        view.findViewById<TextView>(R.id.sender_phone).text = senderInfo.phone
        view.findViewById<CheckBox>(R.id.sender_selector).isChecked = senderInfo.isSelected

        viewHolder.itemView.setOnClickListener {
            // This guard makes a second tap on a selected row do nothing, so handleSelectSender
            // fires once per selection.
            if (!senderInfo.isSelected) {
                listener?.handleSelectSender(senderInfo.senderID)
                senderInfo.isSelected = true
                view.sender_selector.isChecked = true
            }
        }

        viewHolder.itemView.sender_selector.setOnClickListener {
            if (!senderInfo.isSelected) {
                listener?.handleSelectSender(senderInfo.senderID)
                senderInfo.isSelected = true
                view.sender_selector.isChecked = true
            }
        }

        viewHolder.itemView.sender_edit.setOnClickListener {
            // The position passed here is the one captured when the row was last bound.
            listener?.handleEditSender(senderInfo, position)
        }

    }

    override fun getLayout(): Int = R.layout.saved_sender_row


    interface SenderRowInterface {

        fun handleEditSender(senderInfo: SenderInfo, position: Int)
        fun handleSelectSender(senderID: String)
    }


}
