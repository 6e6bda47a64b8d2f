/*
 * On a tap, starts SenderActivity from the row view's context, as SenderEditClickListener does,
 * and waits for no result.
 */
package com.brivalin.orders

import android.content.Intent
import android.view.View
import com.brivalin.account.SenderActivity
import com.xwray.groupie.GroupieViewHolder

internal class SenderErrorClickListener(private val viewHolder: GroupieViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        viewHolder.itemView.context.startActivity(Intent(viewHolder.itemView.context, SenderActivity::class.java))
    }
}
