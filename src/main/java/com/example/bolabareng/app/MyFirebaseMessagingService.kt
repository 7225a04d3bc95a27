/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a high-priority, heads-up
 * notification that opens MainActivity, logging analytics along the way. onMessageReceived
 * resolves the title, body and target URL from the notification payload or the data map. It then
 * briefly wakes the screen, posts the notification and logs a "notification_received" event;
 * posting the notification also logs "notification_displayed". One millisecond timestamp per
 * message serves as the notification id, the PendingIntent request code and the click timestamp.
 * getDisplayUrl reduces a URL to its host for logs and analytics, and onNewToken only logs the
 * token.
 */
package com.example.bolabareng.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Locale

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("FCM", "=== MESSAGE RECEIVED ===")
        Log.d("FCM", "From: ${remoteMessage.from}")
        Log.d("FCM", "Message ID: ${remoteMessage.messageId}")

        // Wake up screen sebentar
        wakeUpScreen()

        // Each field falls back in order: notification payload, then data map key, then a fixed
        // default, so title and body are never null.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "Bolbar"
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: "You have a new notification"
        // A missing "target_url" becomes the empty string, which later code treats as no redirect:
        // no data URI is set and getDisplayUrl reports "Homepage".
        val targetUrl = remoteMessage.data["target_url"] ?: ""

        Log.d("FCM", "Title: $title")
        Log.d("FCM", "Body: $body")
        Log.d("FCM", "Target URL: $targetUrl")
        Log.d("FCM", "All Data: ${remoteMessage.data}")

        // Show notification yang aggressive
        showNotificationWithUrlRedirect(title, body, targetUrl)

        // Track notification received
        trackNotificationReceived(remoteMessage, title, body, targetUrl)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d("FCM", "New FCM token generated")
        Log.d("FCM", "Token: $token")

        // println writes the token to standard output as well as to Logcat.
        println("====== NEW FCM TOKEN ======")
        println(token)
        println("===========================")

        sendRegistrationToServer(token)
    }

    /**
     * ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on, and ON_AFTER_RELEASE keeps it lit
     * briefly after release. Any failure, such as a SecurityException without the WAKE_LOCK
     * permission, is logged and swallowed so the notification is still shown.
     */
    private fun wakeUpScreen() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

            val wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP or
                        PowerManager.ON_AFTER_RELEASE,
                "gantiUtama:NotificationWakeLock")

            // The lock is released right after acquiring; the 3000 ms value is only the timeout
            // passed to acquire.
            wakeLock.acquire(3000)
            wakeLock.release()

            Log.d("FCM", "Screen wake lock applied")
        } catch (e: Exception) {
            Log.e("FCM", "Error waking screen", e)
        }
    }

    /**
     * Exceptions are caught and logged, so analytics trouble never stops message handling;
     * target_domain is the URL's host, or "Homepage" when no URL was sent.
     */
    private fun trackNotificationReceived(remoteMessage: RemoteMessage, title: String, body: String, targetUrl: String) {
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

            val bundle = Bundle().apply {
                putString("notification_from", remoteMessage.from ?: "unknown")
                putString("notification_title", title)
                putString("notification_body", body)
                putString("target_url", targetUrl)
                putString("target_domain", getDisplayUrl(targetUrl))
                putString("message_id", remoteMessage.messageId ?: "unknown")
                putLong("received_time", System.currentTimeMillis())
            }

            firebaseAnalytics.logEvent("notification_received", bundle)
            Log.d("FCM", "Notification received event tracked")

        } catch (e: Exception) {
            Log.e("FCM", "Error tracking notification received", e)
        }
    }

    /**
     * Only logs the token; nothing is transmitted from here.
     */
    private fun sendRegistrationToServer(token: String) {
        Log.d("FCM", "Token ready for server: $token")
    }

    private fun showNotificationWithUrlRedirect(
        title: String,
        body: String,
        targetUrl: String
    ) {
        // Must match the id passed to createNotificationChannel so that, on Android 8.0+, the
        // notification uses the high-importance channel.
        val channelId = "fcm_default_channel"
        val timestamp = System.currentTimeMillis()

        // Intent ke MainActivity
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, delivering the
            // intent through onNewIntent; NEW_TASK is required because a service has no task of
            // its own.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("notification_clicked", true)
            putExtra("notification_title", title)
            putExtra("notification_body", body)
            putExtra("target_url", targetUrl)
            putExtra("click_timestamp", timestamp)
            putExtra("notification_id", timestamp.toString())

            if (targetUrl.isNotEmpty()) {
                data = Uri.parse("Bolbar://redirect?url=${Uri.encode(targetUrl)}&title=${Uri.encode(title)}&timestamp=$timestamp")
            }
        }

        // Reduces the millisecond time to fit an Int, e.g. 1700000000000 % 2147483647 =
        // 1340435223. Distinct codes keep each PendingIntent separate, so FLAG_UPDATE_CURRENT
        // doesn't overwrite an earlier notification's extras. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12+.
        val requestCode = (timestamp % Int.MAX_VALUE).toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Create notification channel dengan importance tinggi
        createNotificationChannel(channelId)

        // URL yang lebih pendek
        val displayUrl = getDisplayUrl(targetUrl)

        // Priority, defaults, lights and vibration set here apply below Android 8.0; from 8.0 the
        // channel's settings govern. The vibration pattern is 0 ms delay, then three 300 ms pulses
        // separated by 100 ms pauses. The full-screen intent reuses the click PendingIntent.
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

            // Set importance maksimum
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(Notification.DEFAULT_ALL)

            // AGGRESSIVE SETTINGS UNTUK HEADS-UP
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setShowWhen(true)
            .setWhen(timestamp)

            // Heads-up notification
            .setFullScreenIntent(pendingIntent, false)

            // Custom lights dengan warna biru
            .setLights(Color.BLUE, 300, 100)

            // Custom vibration pattern
            .setVibrate(longArrayOf(0, 300, 100, 300, 100, 300))

            // Enhanced style
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(body)
                .setBigContentTitle(title)
                .setSummaryText("Bolbar")
            )
            .build()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Same value as requestCode; two messages in the same millisecond get the same id, so the
        // second replaces the first.
        val notificationId = (timestamp % Int.MAX_VALUE).toInt()

        notificationManager.notify(notificationId, notification)

        Log.d("FCM", "Notification displayed: $title → $displayUrl (ID: $notificationId)")

        // Track notification displayed
        trackNotificationDisplayed(title, body, targetUrl, displayUrl, notificationId.toString())
    }

    /**
     * Runs before every notification. Re-creating an existing channel id only updates its name and
     * description, so changing importance, lights or vibration here won't affect devices that
     * already have the channel.
     */
    private fun createNotificationChannel(channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Bolbar Notifications"
            val channelDescription = "Notifications from Bolbar App"

            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = channelDescription
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lightColor = Color.BLUE
                vibrationPattern = longArrayOf(0, 300, 100, 300, 100, 300)

                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                setBypassDnd(true)
            }

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Mirrors trackNotificationReceived but records the posted notification id; has_redirect is
     * true only when a target URL was sent.
     */
    private fun trackNotificationDisplayed(title: String, body: String, targetUrl: String, displayUrl: String, notificationId: String) {
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

            val bundle = Bundle().apply {
                putString("notification_title", title)
                putString("notification_body", body)
                putString("target_url", targetUrl)
                putString("target_domain", displayUrl)
                putString("notification_id", notificationId)
                putBoolean("has_redirect", targetUrl.isNotEmpty())
                putLong("displayed_time", System.currentTimeMillis())
            }

            firebaseAnalytics.logEvent("notification_displayed", bundle)
            Log.d("FCM", "Notification displayed event tracked")

        } catch (e: Exception) {
            Log.e("FCM", "Error tracking notification displayed", e)
        }
    }

    private fun getDisplayUrl(url: String): String {
        return if (url.isEmpty()) {
            "Homepage"
        } else {
            try {
                val uri = Uri.parse(url)
                uri.host ?: url
            } catch (e: Exception) {
                url
            }
        }
    }

    private fun isValidUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            uri.scheme?.lowercase(Locale.ROOT) in listOf("http", "https") && !uri.host.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Called when pending messages for this device were dropped on the server side; only logged
     * here.
     */
    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.d("FCM", "Messages deleted on server")
    }

    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
        Log.d("FCM", "Message sent: $msgId")
    }

    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
        Log.e("FCM", "Error sending message: $msgId", exception)
    }
}
