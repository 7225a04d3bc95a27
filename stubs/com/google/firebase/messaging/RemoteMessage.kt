// Stand-in for Firebase Cloud Messaging's RemoteMessage, made by the stand-in FirebaseMessagingService
// from the extras that the push host delivers (their form is written at the top of that file).
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {
    val from: String? = extras.getString("from")
    val messageId: String? = extras.getString("message_id")
    val notification: Notification? = extras.getBundle("notification")?.let {
        Notification(it.getString("title"), it.getString("body"))
    }
    val data: Map<String, String> = extras.getBundle("data")?.let { data ->
        data.keySet().associateWith { data.getString(it).orEmpty() }
    } ?: emptyMap()

    class Notification(val title: String?, val body: String?)
}
