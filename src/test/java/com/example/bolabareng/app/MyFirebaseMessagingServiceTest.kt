/*
 * Checks how MyFirebaseMessagingService turns delivered events into notifications and log lines.
 * push() and deliver() start the service with an Intent in the form its base class reads. The
 * tests then inspect the posted notification through the NotificationManager shadow, the intent
 * its tap would send, and the analytics and FCM log lines. push() cancels earlier notifications,
 * so each push yields exactly one.
 */
package com.example.bolabareng.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    /**
     * On another host than the portal: the service passes target_url through unchanged.
     */
    private val target = "https://promo.example/event?id=7"
    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

    /**
     * toString of a missing extra gives "null" rather than failing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    /**
     * The tap intent targets MainActivity and carries the push's title, body and URL. Its
     * click_timestamp also serves as notification_id.
     */
    @Test
    fun aPushBecomesANotificationThatOpensTheApp() {
        val notification = push(bundle("title" to "Promo", "body" to "Hari ini"), bundle("target_url" to target))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("fcm_default_channel").importance)
        assertEquals("fcm_default_channel", notification.channelId)
        assertEquals("Promo", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Hari ini", notification.text(Notification.EXTRA_TEXT))

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("notification_clicked", false))
        assertEquals(listOf("Promo", "Hari ini", target),
            listOf("notification_title", "notification_body", "target_url").map { tap.getStringExtra(it) })
        val timestamp = tap.getLongExtra("click_timestamp", 0L)
        assertEquals(timestamp.toString(), tap.getStringExtra("notification_id"))
        // The posted id is the timestamp modulo Int.MAX_VALUE. For example, 2_147_483_650 gives id
        // 3.
        assertNotNull(shadowOf(manager).getNotification((timestamp % Int.MAX_VALUE).toInt()))
        // The URL is also carried in the intent data's url query parameter.
        assertEquals(target, tap.data!!.getQueryParameter("url"))

        // notification_displayed is logged before notification_received. Posting also takes a wake
        // lock.
        assertEquals(listOf("notification_displayed", "notification_received"), events())
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
    }

    /**
     * The title is taken from the notification part first, then the data part, then a default. The
     * body is chosen the same way, so here it comes from the data.
     */
    @Test
    fun titleAndBodyComeFromTheNotificationThenTheDataThenDefaults() {
        val mixed = push(bundle("title" to "Promo"), bundle("title" to "Data title", "body" to "Data body"))
        assertEquals("Promo", mixed.text(Notification.EXTRA_TITLE))
        assertEquals("Data body", mixed.text(Notification.EXTRA_TEXT))

        val empty = push(null, Bundle())
        assertEquals("Bolbar", empty.text(Notification.EXTRA_TITLE))
        assertEquals("You have a new notification", empty.text(Notification.EXTRA_TEXT))
        // With no target_url, the tap intent has no data.
        assertNull(shadowOf(empty.contentIntent).savedIntent.data)
    }

    @Test
    fun aNewTokenGoesToTheServer() {
        deliver(Intent().putExtra("event", "new_token").putExtra("token", "token-1"))
        assertTrue("Token ready for server: token-1" in logged("FCM"))
    }

    /**
     * Only the send error is logged at error level.
     */
    @Test
    fun deletedSentAndSendErrorAreLogged() {
        deliver(Intent().putExtra("event", "deleted"))
        deliver(Intent().putExtra("event", "sent").putExtra("message_id", "m-1"))
        deliver(Intent().putExtra("event", "send_error").putExtra("message_id", "m-2").putExtra("error", "TOO_MANY_MESSAGES"))
        assertTrue(logged("FCM").containsAll(listOf("Messages deleted on server", "Message sent: m-1")))
        assertEquals(listOf("Error sending message: m-2"), logged("FCM", Log.ERROR))
    }
}
