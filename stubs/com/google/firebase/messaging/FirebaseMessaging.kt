// Stand-in for Firebase Cloud Messaging's client, Google's push service, which can't be had here.
// The registration token is made once (random) and kept in the app's shared preferences; as with
// the real service, a first token needs a connection. Each topic subscription is logged with its
// token to android.util.Log, tag "FirebaseMessaging".
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val app = ActivityThread.currentApplication()
            val store = app.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val token = store.getString("token", null)
                ?: if (connectivity.activeNetwork != null) UUID.randomUUID().toString().also { store.edit().putString("token", it).apply() }
                else return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
            return Tasks.forResult(token)
        }

    fun subscribeToTopic(topic: String): Task<Void> = token.onSuccessTask { token ->
        Log.d("FirebaseMessaging", "Token $token subscribed to topic $topic")
        Tasks.forResult<Void>(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
