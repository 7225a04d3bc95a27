/*
 * Runs MainActivity under Robolectric and checks what it shows and does. Each test starts it
 * through launch(), often with the intent from a real push's notification, built by tapped(). It
 * then runs the main looper with idle() and reads the outcome from shadows of the WebView, the
 * activity, toasts and alert dialogs. Analytics events and log lines come back through events()
 * and logged(), which read the Robolectric log, so their order and counts are asserted as the
 * activity produced them. The latest toast and dialog persist within a test, so each check must
 * come right after the action that made it.
 */
package com.example.bolabareng.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class MainActivityTest {
    /**
     * The page loaded when no usable notification URL is given; the fallback cases below expect
     * it.
     */
    private val portal = "https://portal.example/home"
    /**
     * On the same host as portal; notification URLs on another host are expected to fall back to
     * portal.
     */
    private val target = "https://portal.example/event?id=7"
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() creates, starts, resumes and shows the activity; delayed work still needs idle().
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    // The intent that the notification of a push carries, as MyFirebaseMessagingService makes it.
    private fun tapped(url: String?): Intent = shadowOf(pushed("Promo", "Hari ini", url).contentIntent).savedIntent

    /**
     * Clicks the given DialogInterface button of the most recent alert dialog, then runs the
     * looper so the click's effects (a reload, finishing) are visible. It returns that dialog so
     * its title can be checked.
     */
    private fun Activity.dialog(button: Int): AlertDialog =
        ShadowAlertDialog.getLatestAlertDialog().also { it.getButton(button).performClick(); idle() }

    /**
     * Null when no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The progress bar shows on page start and hides at 100. A later 40 followed by page finished
     * leaves it hidden.
     */
    @Test
    fun opensThePortal() {
        val activity = launch().get()
        val webView = activity.webView()
        val page = shadowOf(webView)
        val progressBar = activity.find<ProgressBar>()
        assertTrue(webView.parent is SwipeRefreshLayout)
        assertEquals(MATCH_PARENT, (webView.parent as View).layoutParams.height)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" Bolbar/1.0"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertEquals(portal, page.lastLoadedUrl)

        page.webViewClient.onPageStarted(webView, portal, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        page.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        page.webChromeClient.onProgressChanged(webView, 40)
        page.webViewClient.onPageFinished(webView, portal)
        assertEquals(View.GONE, progressBar.visibility)
        // The prefixes keep app_opened and the page events, dropping app_resumed and any others.
        assertEquals(listOf("app_opened", "page_started", "page_finished"),
            events().filter { it.startsWith("app_o") || it.startsWith("page") })
    }

    /**
     * The URL is loaded during setup(), but url_redirect is only logged after idle(), so the event
     * is posted with a delay. A pause and resume afterwards must not redirect a second time.
     */
    @Test
    fun aTappedNotificationOpensItsUrl() {
        val controller = launch(tapped(target))
        assertEquals(target, shadowOf(controller.get().webView()).lastLoadedUrl)
        assertFalse("url_redirect" in events())
        idle()
        assertTrue(events().containsAll(listOf("notification_opened", "notification_click_confirmed", "url_redirect")))
        assertEquals("Membuka: portal.example", toast())

        controller.pause().resume()
        idle()
        assertEquals(1, events().count { it == "url_redirect" })
    }

    /**
     * Each row gives an intent, the URL expected in the WebView and the expected toast. Empty,
     * other-host, ftp, host-less and scheme-less URLs fall back to portal. The toast then names
     * the push's title, or Bolbar when the intent came from a deep link with no title.
     */
    @Test
    fun onlyAValidHttpUrlOfANotificationIsOpened() {
        val deepLink = { url: String -> Intent(Intent.ACTION_VIEW, Uri.parse("Bolbar://redirect?url=" + Uri.encode(url))) }
        for ((intent, url, shown) in listOf(
            Triple(deepLink(target), target, "Membuka: portal.example"),
            Triple(tapped(""), portal, "Notifikasi: Promo"),
            Triple(tapped("https://promo.example/event?id=7"), portal, "Notifikasi: Promo"),
            Triple(tapped("ftp://portal.example/file"), portal, "Notifikasi: Promo"),
            Triple(tapped("https://"), portal, "Notifikasi: Promo"),
            Triple(deepLink("promo.example/event"), portal, "Notifikasi: Bolbar"))) {
            // A fresh activity per row. The looper runs before the toast is read, so each row sees
            // the toast of its own launch.
            val webView = launch(intent).get().webView()
            idle()
            assertEquals(url, shadowOf(webView).lastLoadedUrl)
            assertEquals(shown, toast())
        }
    }

    @Test
    fun aNotificationOlderThanAnHourSaysHowOld() {
        // The timestamp is set 61 × 60_000 = 3_660_000 ms in the past. Being over an hour old, it
        // yields a toast with the age in whole minutes, 61.
        launch(tapped(target).putExtra("click_timestamp", System.currentTimeMillis() - 61 * 60_000L))
        idle()
        assertTrue(ShadowToast.showedToast("Notifikasi lama (61 menit yang lalu)"))
    }

    @Test
    fun aNotificationTappedWhileRunningRedirects() {
        // newIntent reaches the already-resumed activity through onNewIntent, not a new launch.
        val controller = launch()
        idle()
        controller.newIntent(tapped(target))
        idle()
        assertEquals(target, shadowOf(controller.get().webView()).lastLoadedUrl)
        assertEquals("Membuka: portal.example", toast())
    }

    /**
     * A drag of 890 px down, from y 10 to 900 at x 50, which is enough to start a refresh.
     */
    @Test
    fun pullingDownClearsTheCacheAndReloads() {
        val activity = launch().get()
        val layout = activity.find<SwipeRefreshLayout>()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 100f,
                MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        }
        idle()
        // Robolectric runs the spinner's animation but draws nothing, and drawing is what tells the
        // spinner's view that its animation ended: that call is made here.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }
            .invoke(layout.children().first { it !is WebView })
        // Runs the work that follows the spinner's animation ending. The refresh then clears the
        // cache, reloads once and ends refreshing.
        idle()
        assertTrue(shadowOf(activity.webView()).wasClearCacheCalled())
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
        assertTrue("pull_to_refresh" in events())
        assertFalse(layout.isRefreshing)
    }

    /**
     * A tel: link leaves the WebView through an ACTION_VIEW intent. Portal links load in the same
     * WebView, and only the slot path clears the cache first.
     */
    @Test
    fun portalLinksOpenOutsideOrInTheSameWebView() {
        val activity = launch().get()
        val webView = activity.webView()
        val page = shadowOf(webView)
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, "tel:+620001"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("tel:+620001", outside.dataString)
        assertTrue("external_link_clicked" in events())

        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, "https://portal.example/news"))
        assertEquals("https://portal.example/news", page.lastLoadedUrl)
        assertFalse(page.wasClearCacheCalled())
        page.webViewClient.shouldOverrideUrlLoading(webView, "https://portal.example/slot/1")
        assertTrue(page.wasClearCacheCalled())
        assertEquals("https://portal.example/slot/1", page.lastLoadedUrl)

        // No new windows are created. Instead, a finished page gets a script that replaces
        // window.open.
        assertFalse(page.webChromeClient.onCreateWindow(webView, false, true, null))
        page.webViewClient.onPageFinished(webView, "https://portal.example/slot/1")
        assertTrue(page.lastEvaluatedJavascript.contains("window.open = function"))
    }

    /**
     * checkActivities(true) makes starting an activity that nothing resolves fail. The link and
     * the download each end in a toast, and neither logs its success event.
     */
    @Test
    fun linksAndDownloadsThatNoAppTakesSaySo() {
        val webView = launch().get().webView()
        shadowOf(app).checkActivities(true)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi")
        assertEquals("Cannot open link", toast())
        shadowOf(webView).downloadListener.onDownloadStart("https://portal.example/a.pdf", "", "", "application/pdf", 1L)
        assertEquals("Cannot download file", toast())
        assertFalse(events().any { it == "external_link_clicked" || it == "file_download_started" })
    }

    /**
     * Retry (positive) reloads once. On the second error, exit (negative) finishes the activity.
     */
    @Test
    fun aLoadErrorOffersRetryAndExit() {
        val activity = launch().get()
        val webView = activity.webView()
        val error = { shadowOf(webView).webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR", portal) }
        error()
        assertEquals("Connection Error", shadowOf(activity.dialog(DialogInterface.BUTTON_POSITIVE)).title)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue("webview_error" in events())
        error()
        activity.dialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    /**
     * The minimum FileChooserParams the activity needs: createIntent gives the ACTION_GET_CONTENT
     * intent for any type, which it starts for a result.
     */
    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
    }

    /**
     * The result's data Uri reaches the page's callback as a one-element array.
     */
    @Test
    fun aPickedFileGoesBackToThePage() {
        val activity = launch().get()
        val webView = activity.webView()
        var picked: Array<Uri>? = null
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked = it }, chooserParams))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val file = Uri.parse("content://files/photo.jpg")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
        assertTrue("file_selection_result" in events())
    }

    @Test
    fun aCancelledOrImpossibleUploadGivesThePageNothing() {
        val activity = launch().get()
        val webView = activity.webView()
        // Starts non-null, so assertNull proves the callback was called with null on cancel.
        var picked: Array<Uri>? = arrayOf()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked = it }, chooserParams)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)

        // With no activity able to take the chooser intent, onShowFileChooser returns false and
        // shows a toast.
        shadowOf(app).checkActivities(true)
        assertFalse(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { }, chooserParams))
        assertEquals("Cannot open file chooser", toast())
    }

    /**
     * The download URL is handed to an outside app as an ACTION_VIEW intent.
     */
    @Test
    fun aDownloadGoesToAnOutsideApp() {
        val activity = launch().get()
        shadowOf(activity.webView()).downloadListener
            .onDownloadStart("https://portal.example/a.pdf", "", "attachment", "application/pdf", 1024L)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://portal.example/a.pdf", started.dataString)
        assertTrue("file_download_started" in events())
    }

    /**
     * With no WebView history, back is consumed and opens the "Exit App" dialog. Its negative
     * button keeps the activity, and its positive button finishes it.
     */
    @Test
    fun backWithoutHistoryAsksBeforeExiting() {
        val activity = launch().get()
        val back = { assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) }
        back()
        assertEquals("Exit App", shadowOf(activity.dialog(DialogInterface.BUTTON_NEGATIVE)).title)
        assertFalse(activity.isFinishing)
        back()
        activity.dialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    /**
     * With history, back calls goBack once and shows no dialog.
     */
    @Test
    fun backWithHistoryGoesBackInTheWebView() {
        val activity = launch().get()
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Each origin gets one callback. The portal origin is allowed and others are denied, and
     * neither answer is retained.
     */
    @Test
    fun pagesGetTheirLocation() {
        val webView = launch().get().webView()
        val answers = mutableListOf<Triple<String?, Boolean, Boolean>>()
        for (origin in listOf("https://portal.example/", "https://promo.example/")) {
            shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt(origin) { asked, allow, retain ->
                answers += Triple(asked, allow, retain)
            }
        }
        assertEquals(listOf(Triple("https://portal.example/", true, false), Triple("https://promo.example/", false, false)), answers)
    }

    /**
     * Permission requests use code 1001. A denial logs a warning and subscribes to nothing, and a
     * grant subscribes once.
     */
    @Test
    fun asksForNotificationsAndSubscribesOnlyWhenGranted() {
        val activity = launch().get()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), request.requestedPermissions)

        // Drops everything logged by launching, so single() below sees only the subscription made
        // after the grant.
        ShadowLog.clear()
        activity.onRequestPermissionsResult(1001, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
        idle()
        assertEquals(listOf("Notification permission denied"), logged("FCM", Log.WARN))
        assertTrue(logged("FirebaseMessaging").isEmpty())
        activity.onRequestPermissionsResult(1001, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        idle()
        assertTrue(logged("FirebaseMessaging").single().endsWith("subscribed to topic all_users"))
    }

    @Test
    fun registersForPushAtStart() {
        launch()
        idle()
        assertTrue("fcm_token_received" in events())
        assertTrue("Subscribed to all_users topic" in logged("FCM"))
    }

    /**
     * With no active network, the push token fetch fails. Only the failure event is logged.
     */
    @Test
    fun aFailedTokenFetchIsLogged() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        launch()
        idle()
        assertTrue("fcm_token_failed" in events())
        assertFalse("fcm_token_received" in events())
    }

    /**
     * Pause and destroy are passed on to the WebView. Resume reads the activity's current intent
     * again, so a notification intent set while paused is opened.
     */
    @Test
    fun lifecyclePassesOnToTheWebViewAndResumeRechecksNotifications() {
        val controller = launch()
        val webView = controller.get().webView()
        idle()
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.get().intent = tapped(target)
        controller.resume()
        idle()
        assertEquals(target, shadowOf(webView).lastLoadedUrl)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // app_opened is left out so the list holds just the lifecycle events, in order.
        assertEquals(listOf("app_resumed", "app_paused", "app_resumed", "app_paused", "app_destroyed"),
            events().filter { it.startsWith("app_") && it != "app_opened" })
    }
}
