/*
 * Reads the app's notifications that are still showing, once in onCreate, and lists each one as a
 * title-and-text row. Nothing refreshes the list while the screen stays open. Before Android M the
 * query is skipped, so the list stays empty and the empty message shows.
 */
package com.brivalin.account

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * Nothing stores notifications, so this lists the ones the app has posted
 * (MyFirebaseMessagingService) that are still shown.
 */
class NotificationActivity : AppCompatActivity() {
    var adapter = GroupAdapter<GroupieViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        supportActionBar!!.title = "Notifications"

        findViewById<RecyclerView>(R.id.recyclerViewNotification).adapter = adapter
        // activeNotifications exists only from API 23, so on older devices the adapter always ends
        // up empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (active in notificationManager.activeNotifications) {
                val extras = active.notification.extras
                // A notification without a title or text gets an empty string on that line rather
                // than null.
                adapter.add(NotificationRow(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "",
                    extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""))
            }
        }
        if (adapter.itemCount == 0) {
            findViewById<TextView>(R.id.emptyNotification).visibility = View.VISIBLE
        }
    }
}

/**
 * Shows one notification in the platform's two-line list item, with the title in text1 and the
 * body in text2.
 */
class NotificationRow(val title: String, val body: String) : Item<GroupieViewHolder>() {
    override fun getLayout(): Int {
        return android.R.layout.simple_list_item_2
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(android.R.id.text1).text = title
        viewHolder.itemView.findViewById<TextView>(android.R.id.text2).text = body
    }
}
