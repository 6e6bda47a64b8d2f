/*
 * On a tap, opens the promo code screen from the row view's context. It is started without a
 * request code, so no result comes back.
 */
package com.brivalin.orders

import android.content.Intent
import android.view.View
import com.brivalin.account.PromoCodeActivity
import com.xwray.groupie.GroupieViewHolder

internal class PromoClickListener(private val viewHolder: GroupieViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        viewHolder.itemView.context.startActivity(Intent(viewHolder.itemView.context, PromoCodeActivity::class.java))
    }
}
