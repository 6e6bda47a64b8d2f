/*
 * Checks how the app's Firebase messaging service turns incoming messages into notifications under
 * Robolectric. receive() finds the service the manifest declares for the messaging event and calls
 * onMessageReceived with a bundle of plain string fields, so the tests reach the service the way
 * the platform would. Both tests read what was posted through the shadow NotificationManager, and
 * the first also follows the notification's tap into the app.
 */
package com.brivalin

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** As the messaging host does: the service the manifest names for its event, given the message. */
    private fun receive(vararg fields: Pair<String, String>) {
        // single() fails the test unless exactly one service in the app answers the messaging
        // event.
        val service = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
            .single().serviceInfo.name
        // Class.forName gives an unchecked Class<*>, and the cast assumes the declared service
        // extends FirebaseMessagingService.
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupService(Class.forName(service) as Class<FirebaseMessagingService>)
            .onMessageReceived(RemoteMessage(Bundle().apply { for ((k, v) in fields) putString(k, v) }))
    }

    @Test
    fun dataAndNotificationMessagesPostOnTheirChannelAndOpenHome() {
        // A data message, with channel, title and body placed directly in the bundle.
        receive("channel_id" to "work_lunch_order_tracking", "title" to "Order booked", "body" to "Your order R1 is on its way")
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("work_lunch_order_tracking", posted.channelId)
        assertEquals("Order booked", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Your order R1 is on its way", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, posted.smallIcon.resId)
        // Sending the content intent should start HomeActivity, which is read back as the next
        // activity the application started.
        posted.contentIntent.send()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // All four channels are expected to exist once a message has been handled, not only the
        // one it used.
        assertEquals(setOf("account", "work_lunch_sub_reminder", "work_lunch_take_order", "work_lunch_order_tracking"),
            manager.notificationChannels.map { it.id }.toSet())

        // Keys under gcm.n. are how a notification payload reaches the service's bundle, and
        // gcm.n.e set to "1" marks it as one.
        receive("gcm.n.e" to "1", "gcm.n.title" to "New catalogues", "gcm.n.body" to "Kurtas are in",
            "gcm.n.android_channel_id" to "work_lunch_take_order")
        // single() again: the second message is expected to replace the first rather than add a
        // second notification.
        val replaced = shadowOf(manager).allNotifications.single()
        assertEquals("work_lunch_take_order", replaced.channelId)
        assertEquals("New catalogues", replaced.extras.getString(NotificationCompat.EXTRA_TITLE))
    }

    @Test
    fun payloadsWithoutAChannelPostNothing() {
        // Neither payload names a channel, so both must be dropped.
        receive("title" to "Order booked", "body" to "Your order R1 is on its way")
        receive("gcm.n.e" to "1", "gcm.n.title" to "New catalogues", "gcm.n.body" to "Kurtas are in")
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
