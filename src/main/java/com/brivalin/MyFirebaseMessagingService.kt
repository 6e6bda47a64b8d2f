/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * HomeActivity when tapped. onMessageReceived reads a title, body and channel from the data map
 * when it has a channel_id key, and separately from the notification payload, and passes each
 * complete set to startNotifications. startNotifications first registers four fixed channels in
 * three groups through initChannel, then builds and posts the notification on the requested
 * channel. On Android O and later, channels must exist before a notification is posted, which is
 * why they are registered on every call.
 */
package com.brivalin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if(remoteMessage.data!=null){
            // Data messages are handled only when they name a channel. A missing title or body
            // becomes an empty string rather than skipping the message.
            if(remoteMessage.data.containsKey("channel_id")){
                val channelID=remoteMessage.data["channel_id"]?: "work_lunch_order_tracking"
                val title= remoteMessage.data["title"]?:""
                val body= remoteMessage.data["body"]?:""
                startNotifications(title,body, channelID)
            }
        }

        // This check runs even when the data branch already posted, so a message with both a data
        // channel_id and a complete payload goes through startNotifications twice.
        val notification = remoteMessage.notification // payload notification
        if (notification != null) {
            val nTitle = notification.title
            val nBody = notification.body
            val nChannel = notification.channelId
            // If any one of the three fields is null, the payload is skipped entirely; there is no
            // fallback value as in the data branch.
            if (nTitle != null && nBody != null && nChannel != null) {
                startNotifications(nTitle, nBody, nChannel)
            }
        }
    }

    private fun initChannel(
        channelID: String,
        channelName: String,
        groupID: String,
        groupName: String,
        priority: String = "default",
    ) {
        // must set notification channel to make push notification available
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    groupID,
                    groupName
                )
            )
            // Only the exact string "high" gives IMPORTANCE_HIGH; any other value, including the
            // default "default", gives IMPORTANCE_DEFAULT. Once a channel exists on a device,
            // creating it again does not change its importance.
            val importance =
                if (priority == "high") NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelID, channelName, importance)
            mChannel.group = groupID
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    private fun startNotifications(
        notificationTitle: String,
        notificationBody: String,
        channelID: String
    ) {
        // Only these four channel IDs are created here. A channelID from a message that matches
        // none of them has no channel set up by this code.
        initChannel(
            "account",
            "Account notifications",
            "general_account",
            "General"
        )
        initChannel(
            "work_lunch_sub_reminder",
            "General reminders",
            "promo_remind",
            "Promotions & reminders",
            priority = "high"
        )
        initChannel(
            "work_lunch_take_order",
            "Product broadcasts",
            "promo_remind",
            "Promotions & reminders",
            priority = "high"
        )
        initChannel(
            "work_lunch_order_tracking",
            "Order and delivery updates",
            "order_tracking",
            "Orders & cancellations",
            priority = "high"
        )
        val intent = Intent(this, HomeActivity::class.java)
        // If HomeActivity is already in the task, the activities above it are finished and it
        // comes to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelID)
            .setContentTitle(notificationTitle)
            .setContentText(notificationBody)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setSound(defaultSoundUri)
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Every notification uses ID 0, so each new post replaces the one this service showed
        // before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }
    override fun onNewToken(token: String) {
        // The token is not used
    }
}
