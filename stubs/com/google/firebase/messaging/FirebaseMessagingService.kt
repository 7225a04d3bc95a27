// Stand-in for Firebase Cloud Messaging's service, Google's push service, which can't be had here.
// The push host delivers each event as an Intent to onStartCommand; its extra "event" tells which:
//   "message" (or none): a push. Extras "from", "message_id", a Bundle "notification" with "title"
//       and "body" when the push has a notification part, and a Bundle "data" of strings.
//   "new_token": extra "token".
//   "deleted": no extras.
//   "sent": extra "message_id".
//   "send_error": extras "message_id" and "error" (the message of the exception).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras ?: Bundle()
        val messageId = extras.getString("message_id").orEmpty()
        when (extras.getString("event")) {
            "new_token" -> onNewToken(extras.getString("token").orEmpty())
            "deleted" -> onDeletedMessages()
            "sent" -> onMessageSent(messageId)
            "send_error" -> onSendError(messageId, Exception(extras.getString("error")))
            else -> onMessageReceived(RemoteMessage(extras))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    open fun onDeletedMessages() {}

    open fun onMessageSent(msgId: String) {}

    open fun onSendError(msgId: String, exception: Exception) {}
}
