/*
 * On a tap, starts SenderActivity from the row view's context. It is not started for a result, so
 * no result comes back.
 */
package com.brivalin.orders

import android.content.Intent
import android.view.View
import com.brivalin.account.SenderActivity
import com.xwray.groupie.GroupieViewHolder

internal class SenderEditClickListener(private val viewHolder: GroupieViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        viewHolder.itemView.context.startActivity(Intent(viewHolder.itemView.context, SenderActivity::class.java))
    }
}
