// The start: runs the app in its host, Robolectric, and prints what its screen holds.
//   mvn -q test -Dtest=Launch                       opens the app from the launcher
//   mvn -q test -Dtest=Launch -Dpush.title=... -Dpush.body=... -Dpush.url=...
//                                                   delivers that push, then taps its notification
package com.example.bolabareng.app

import android.app.Notification
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        val push = listOf("title", "body", "url").map { System.getProperty("push.$it") }
        var start = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (push.any { it != null }) {
            val (title, body, url) = push
            val notification = pushed(title, body, url)
            println("== Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)}" +
                " | ${notification.extras.getString(Notification.EXTRA_TEXT)} | channel ${notification.channelId}")
            start = shadowOf(notification.contentIntent).savedIntent
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
        idle()
        println("== Title: ${activity.title}")
        println("== URL: ${shadowOf(activity.webView()).lastLoadedUrl}")
        println("== Toast: ${ShadowToast.getTextOfLatestToast()}")
        println("== Dialog: ${ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title }}")
    }
}
