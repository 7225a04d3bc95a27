package com.example.bolabareng.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

// The first view of type T in the activity's screen.
inline fun <reified T : View> Activity.find(): T = window.decorView.withDescendants().filterIsInstance<T>().first()

fun View.withDescendants(): List<View> = listOf(this) + ((this as? ViewGroup)?.children()?.flatMap { it.withDescendants() } ?: emptyList())

fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

fun Activity.webView(): WebView = find()

// Runs the main looper's work due within the given time: the app's delays are at most 2 s.
fun idle(seconds: Long = 3) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

// The analytics events logged so far, by name, in order.
fun events(): List<String> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(" ") }

fun logged(tag: String, priority: Int = Log.DEBUG): List<String> =
    ShadowLog.getLogsForTag(tag).filter { it.type == priority }.map { it.msg }

// A Bundle of the given strings, leaving out those that are null.
fun bundle(vararg values: Pair<String, String?>) =
    Bundle().apply { values.forEach { (key, value) -> value?.let { putString(key, it) } } }

// Delivers an event to MyFirebaseMessagingService the way the stand-in push host does (the form is
// written at the top of stubs/.../FirebaseMessagingService.kt).
fun deliver(event: Intent): MyFirebaseMessagingService =
    Robolectric.buildService(MyFirebaseMessagingService::class.java, event).create().startCommand(0, 1).get()

// Delivers a push with these notification and data parts, and gives the one notification it posted.
fun push(notification: Bundle?, data: Bundle): Notification {
    val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
    manager.cancelAll()
    deliver(Intent().putExtra("from", "/topics/all_users").putExtra("notification", notification).putExtra("data", data))
    return shadowOf(manager).allNotifications.single()
}

// Delivers a push with that notification part and target URL, and gives the notification it posted.
fun pushed(title: String?, body: String?, url: String?) =
    push(bundle("title" to title, "body" to body), bundle("target_url" to url))
