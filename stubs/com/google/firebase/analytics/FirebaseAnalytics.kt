// Stand-in for Firebase Analytics, Google's analytics service, which can't be had here. Each event
// is logged with its parameters to android.util.Log, tag "FirebaseAnalytics": "name {key=value, ...}".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }
        Log.d("FirebaseAnalytics", "$name {${values.orEmpty()}}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
