/*
 * Shows the portal in one full-screen WebView, which sits inside a pull-to-refresh container with
 * a thin progress bar across the top, and reports user and page events to Firebase Analytics.
 * onCreate builds the views and configures the WebView and its clients. It then loads either a URL
 * carried by the launching intent (an extra or a deep-link query parameter) or the default portal
 * address; an intent URL is used only when its host is the portal's host or a subdomain of it.
 * Notification clicks are handled by checkNotificationClick, which is scheduled after delays from
 * onCreate, onNewIntent and onResume. It clears the intent's flag and data when it finishes, so
 * the later scheduled runs find nothing to do. File uploads pass the WebView's callback through
 * filePathCallback to onActivityResult, and links that are not http or https are handed to other
 * apps.
 */
package com.example.bolabareng.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale

/**
 * Has no XML layout. setupLayout assigns webView, progressBar and swipeRefreshLayout, so it must
 * run before setupWebView and before anything else that touches those lateinit fields.
 */
class MainActivity : Activity() {
    /**
     * Assigned in setupLayout. onNewIntent, onResume, onPause, onDestroy, onKeyDown and the
     * redirect branch of checkNotificationClick check isInitialized before using it.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Assigned first thing in onCreate. onResume, onPause and onDestroy use it without a check,
     * which works because the activity lifecycle runs onCreate before any of them.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Besides being the fallback page, its host is the reference for isValidUrl. Changing this
     * address therefore also changes which notification URLs and geolocation origins are accepted.
     */
    private val websiteUrl = "https://portal.example/home"
    /**
     * Request code passed to startActivityForResult for the file picker and matched again in
     * onActivityResult.
     */
    private val fileChooserResultCode = 1
    /**
     * Holds the WebView's pending upload callback between onShowFileChooser and onActivityResult.
     * At most one is held; it is set back to null once it has been answered or when the picker
     * fails to start.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The order of steps matters. Analytics is created before anything logs, and setupLayout
     * assigns webView before setupWebView reads its settings. The first load starts only after the
     * clients are attached, so page start, finish and error events for it are seen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        
        // Log Firebase Analytics initialization
        firebaseAnalytics.logEvent("app_opened", Bundle().apply {
            // The version is a fixed literal here, not read from the package.
            putString("app_version", "1.0")
        })
        
        Log.d("Firebase", "Firebase Analytics initialized successfully")

        // Initialize FCM
        initializeFCM()
        
        // Request notification permission untuk Android 13+
        requestNotificationPermission()

        // Setup layout programmatically
        setupLayout()

        // Setup WebView
        setupWebView()

        // Load URL from notification if available, otherwise load default
        val initialUrl = getInitialUrl()
        // When the intent carries a valid URL it is loaded here, and the same URL is loaded again
        // later by the redirect in checkNotificationClick.
        webView.loadUrl(initialUrl)

        // Check if opened from notification
        webView.post {
            // The check runs once the WebView's queued work is reached (post) and then a further
            // second later. onResume also schedules a check after 300 ms. Whichever runs first
            // handles the click and clears the flag and data, so the later one finds nothing.
            Handler(Looper.getMainLooper()).postDelayed({
                checkNotificationClick()
            }, 1000) // 1 second delay
        }
    }
    
    /**
     * Builds the hierarchy root RelativeLayout, then SwipeRefreshLayout, then WebView. The
     * progress bar is added to the root last, and later RelativeLayout children draw above earlier
     * ones, so the bar stays visible over the top edge of the page.
     */
    private fun setupLayout() {
        val mainLayout = RelativeLayout(this).apply {
            setBackgroundColor(Color.parseColor("#1a4a72"))
        }

        // SwipeRefreshLayout untuk pull to refresh
        swipeRefreshLayout = SwipeRefreshLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            setColorSchemeColors(
                Color.parseColor("#FFD700"),
                Color.parseColor("#1a4a72"),
                Color.parseColor("#144160")
            )
        }

        // The WebView is the single scrolling child of the SwipeRefreshLayout. The pull gesture
        // starts only when the page cannot scroll further up.
        webView = WebView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        }

        swipeRefreshLayout.addView(webView)
        mainLayout.addView(swipeRefreshLayout)

        // The horizontal style and a height of 4 make it a thin strip. LayoutParams take raw
        // pixels, so the strip is 4 px rather than 4 dp. It starts hidden and is shown by
        // onPageStarted and onProgressChanged.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                4
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
            visibility = ProgressBar.GONE
        }

        mainLayout.addView(progressBar)

        // Setup pull to refresh listener
        swipeRefreshLayout.setOnRefreshListener {
            // Passing true clears the disk cache as well, so the reload refetches resources
            // instead of serving cached files.
            webView.clearCache(true)
            webView.reload()
            firebaseAnalytics.logEvent("pull_to_refresh", Bundle())
            
            // The spinner is hidden after one second at the latest. onPageFinished and
            // onReceivedError also stop it, whichever happens first.
            Handler(Looper.getMainLooper()).postDelayed({
                swipeRefreshLayout.isRefreshing = false
            }, 1000)
        }

        setContentView(mainLayout)
    }

    /**
     * Prefers the target_url extra over the deep link's url query parameter. The chosen candidate
     * is checked alone: if it is empty or fails isValidUrl, the method returns websiteUrl without
     * trying the other source. For example, a target_url on another domain combined with a valid
     * url parameter still yields websiteUrl, because the extra wins the ?: and then fails the host
     * check.
     */
    private fun getInitialUrl(): String {
        // Check if URL comes from notification
        val targetUrl = intent.getStringExtra("target_url")
        val intentData = intent.data
        val urlFromIntent = intentData?.getQueryParameter("url")
        
        val finalUrl = targetUrl ?: urlFromIntent
        
        if (!finalUrl.isNullOrEmpty() && isValidUrl(finalUrl)) {
            Log.d("FCM", "Loading initial URL from notification: $finalUrl")
            return finalUrl
        }
        
        return websiteUrl
    }

    /**
     * Accepts only http or https (in any case) whose lowercased host equals the portal's host or
     * ends with a dot followed by it. With the portal host written as H: "m.H" and "H" pass, "xH"
     * fails because the dot is required, and a URL with no host gives null and so false. Any parse
     * exception also gives false.
     */
    private fun isValidUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            // Only the portal's own host and its subdomains are opened.
            val portalHost = Uri.parse(websiteUrl).host
            uri.scheme?.lowercase(Locale.ROOT) in listOf("http", "https") &&
                uri.host?.lowercase(Locale.ROOT)?.let { it == portalHost || it.endsWith(".$portalHost") } == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Treats the launch as a notification click if the notification_clicked extra is true or the
     * intent has any data URI at all. It logs the details, shows a toast, may schedule a redirect,
     * and then clears the flag and the data. This makes later runs from onResume or onNewIntent
     * no-ops until a new intent arrives.
     */
    private fun checkNotificationClick() {
        // Check intent extras
        val fromNotification = intent.getBooleanExtra("notification_clicked", false)
        val targetUrl = intent.getStringExtra("target_url")
        val notificationTitle = intent.getStringExtra("notification_title")
        val notificationBody = intent.getStringExtra("notification_body")
        // 0 means no timestamp was sent. The age then counts as 0 minutes rather than as the time
        // since the epoch.
        val clickTimestamp = intent.getLongExtra("click_timestamp", 0L)
        val notificationId = intent.getStringExtra("notification_id")
        
        // Also check intent data (for deep links)
        val intentData = intent.data
        val urlFromIntent = intentData?.getQueryParameter("url")
        val titleFromIntent = intentData?.getQueryParameter("title")
        
        val finalUrl = targetUrl ?: urlFromIntent
        val finalTitle = notificationTitle ?: titleFromIntent
        
        Log.d("FCM", "=== CHECKING NOTIFICATION CLICK ===")
        Log.d("FCM", "notification_clicked: $fromNotification")
        Log.d("FCM", "target_url: $finalUrl")
        Log.d("FCM", "title: $finalTitle")
        Log.d("FCM", "intent_data: $intentData")
        Log.d("FCM", "notification_id: $notificationId")
        
        // Check if this is from notification (multiple ways)
        val isFromNotification = fromNotification || intentData != null
        
        if (isFromNotification) {
            Log.d("FCM", "=== NOTIFICATION CLICK DETECTED ===")
            
            // Age of the notification in minutes
            val clickAge = if (clickTimestamp > 0) System.currentTimeMillis() - clickTimestamp else 0L
            // Integer division truncates, so 119,999 ms gives 1 minute. A timestamp later than the
            // device clock gives a negative age.
            val clickAgeMinutes = clickAge / 1000 / 60
            
            Log.d("FCM", "Notification age: $clickAgeMinutes minutes")
            
            // Log analytics dengan detail yang lebih lengkap
            val notificationBundle = Bundle().apply {
                putString("source", "notification_click")
                putString("notification_title", finalTitle ?: "unknown")
                putString("notification_body", notificationBody ?: "unknown")
                putString("target_url", finalUrl ?: "none")
                putLong("click_timestamp", clickTimestamp)
                putLong("app_open_timestamp", System.currentTimeMillis())
                putLong("notification_age_minutes", clickAgeMinutes)
                putString("notification_id", notificationId ?: "unknown")
                putString("click_source", if (intentData != null) "intent_data" else "intent_extras")
            }
            // The same bundle is logged under this name and again as notification_click_confirmed.
            firebaseAnalytics.logEvent("notification_opened", notificationBundle)
            
            // Log additional event untuk tracking
            firebaseAnalytics.logEvent("notification_click_confirmed", notificationBundle)
            
            // Check jika notification terlalu lama (lebih 1 jam)
            if (clickAgeMinutes > 60) {
                // Only ages strictly above 60 show this toast, so exactly 60 minutes shows
                // nothing.
                Toast.makeText(this, "Notifikasi lama (${clickAgeMinutes} menit yang lalu)", Toast.LENGTH_LONG).show()
            }
            
            // Load target URL if available
            if (!finalUrl.isNullOrEmpty() && isValidUrl(finalUrl)) {
                // The redirect waits 200 ms more. URL, title and age are passed as arguments
                // because the intent's flag and data are cleared below, before the posted redirect
                // runs.
                if (this::webView.isInitialized) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        redirectToUrl(finalUrl, finalTitle, clickAgeMinutes)
                    }, 200) // 200ms delay
                } else {
                    Log.e("FCM", "WebView not initialized")
                    Toast.makeText(this, "Error: WebView not ready", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Show notification title if no URL
                Toast.makeText(this, "Notifikasi: ${finalTitle ?: "Bolbar"}", Toast.LENGTH_SHORT).show()
            }
            
            // Clear flags to prevent repeated processing
            intent.removeExtra("notification_clicked")
            // Only the flag extra and the data are cleared. target_url and the other extras stay
            // on the intent but are ignored once isFromNotification comes out false.
            intent.setData(null)
            
            Log.d("FCM", "=== NOTIFICATION CLICK PROCESSED ===")
        }
    }
    
    /**
     * Loads the URL, logs where it came from and shows its host in a toast. Here ages above 30
     * minutes count as old, while checkNotificationClick warns only above 60. An age of 45 is
     * therefore logged as old_notification but shows no warning toast.
     */
    private fun redirectToUrl(targetUrl: String, notificationTitle: String?, ageMinutes: Long) {
        try {
            Log.d("FCM", "Redirecting to URL: $targetUrl")
            
            // Load URL in WebView
            webView.loadUrl(targetUrl)
            
            // Log navigation analytics dengan detail
            firebaseAnalytics.logEvent("url_redirect", Bundle().apply {
                putString("redirect_source", if (ageMinutes > 30) "old_notification" else "fresh_notification")
                putString("target_url", targetUrl)
                putString("redirect_trigger", notificationTitle ?: "unknown")
                putLong("notification_age_minutes", ageMinutes)
            })
            
            // Show confirmation
            val urlToShow = getDisplayUrl(targetUrl)
            Toast.makeText(this, "Membuka: ${urlToShow}", Toast.LENGTH_SHORT).show()
            
            Log.d("FCM", "Successfully redirected to: $targetUrl")
        } catch (e: Exception) {
            Log.e("FCM", "Error redirecting to URL: $targetUrl", e)
            Toast.makeText(this, "Error membuka link", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Returns only the host for the toast. A string with no host, such as one without a scheme, is
     * shown whole.
     */
    private fun getDisplayUrl(url: String): String {
        return try {
            val uri = Uri.parse(url)
            uri.host ?: url
        } catch (e: Exception) {
            url
        }
    }

    /**
     * Runs when an intent is delivered to the existing activity instead of creating a new one.
     * setIntent makes the reads in checkNotificationClick see the new extras. Unlike onCreate this
     * does not call getInitialUrl, so a URL from the new intent is loaded only through the
     * redirect path.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        
        // Set new intent
        setIntent(intent)
        
        Log.d("FCM", "onNewIntent called - handling notification click")
        
        // Handle notification click when app is already running
        if (this::webView.isInitialized) {
            webView.post {
                // Check after a short delay
                Handler(Looper.getMainLooper()).postDelayed({
                    checkNotificationClick()
                }, 500)
            }
        }
    }
    
    /**
     * onResume also follows onNewIntent, so both schedule a check; the one that runs first clears
     * the flags for the other.
     */
    override fun onResume() {
        super.onResume()
        
        if (this::webView.isInitialized) {
            webView.onResume()
        }
        
        // Log app resumed
        firebaseAnalytics.logEvent("app_resumed", Bundle())
        
        // Check for notification clicks everytime app is resumed
        Handler(Looper.getMainLooper()).postDelayed({
            checkNotificationClick()
        }, 300)
    }

    /**
     * Only Android 13 (TIRAMISU) and later have a runtime notification permission; below that
     * nothing is requested. 1001 ties this request to onRequestPermissionsResult.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        // Matches the request code used in requestNotificationPermission and ignores any other.
        if (requestCode == 1001) {
            // An empty result array, which occurs when the request is interrupted, is treated as a
            // denial. initializeFCM subscribes to the same topic independently of this result.
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.d("FCM", "Notification permission granted")
                // Subscribe to topic once permission is granted
                FirebaseMessaging.getInstance().subscribeToTopic("all_users")
            } else {
                Log.w("FCM", "Notification permission denied")
            }
        }
    }

    /**
     * Fetches the registration token only to confirm that registration works; the token value
     * itself is neither used nor logged. The topic subscription is made only after a successful
     * fetch. A failure is reported twice: the complete listener logs a warning and returns, and
     * the failure listener logs the error and an analytics event.
     */
    private fun initializeFCM() {
        Log.d("FCM", "Starting FCM initialization...")

        // Get FCM token
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FCM", "Fetching FCM registration token failed", task.exception)
                // Leaves only this listener lambda, skipping the subscription and the success
                // event.
                return@OnCompleteListener
            }

            Log.d("FCM", "FCM token received successfully")

            // Subscribe to topic for all app users
            FirebaseMessaging.getInstance()
                .subscribeToTopic("all_users")
                .addOnCompleteListener { topicTask ->
                    if (topicTask.isSuccessful) {
                        Log.d("FCM", "Subscribed to all_users topic")
                    } else {
                        Log.w("FCM", "Failed to subscribe to topic", topicTask.exception)
                    }
                }

            firebaseAnalytics.logEvent("fcm_token_received", Bundle().apply {
                putString("fcm_token_status", "success")
            })

        }).addOnFailureListener { exception ->
            Log.e("FCM", "Error getting FCM token", exception)
            firebaseAnalytics.logEvent("fcm_token_failed", Bundle().apply {
                putString("fcm_error", exception.message ?: "unknown")
            })
        }
    }

    /**
     * Configures settings, cookies, both clients and the download handler. It reads webView,
     * progressBar and swipeRefreshLayout, so setupLayout must have run first.
     */
    private fun setupWebView() {
        val webSettings: WebSettings = webView.settings

        // JavaScript is required for the page itself and for the evaluateJavascript injections in
        // onPageFinished.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // Keep everything in a single window
        webSettings.setSupportMultipleWindows(false)
        // With multiple windows off, onCreateWindow returning false and the injected script in
        // onPageFinished all push navigation into this one WebView.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false)
        webSettings.setSaveFormData(true)

        // Zoom support
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // Blocks http subresources on https pages.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Every request carries the default user agent plus an app-specific suffix.
        webSettings.userAgentString = webSettings.userAgentString + " Bolbar/1.0"

        // Enable file access
        webSettings.allowFileAccess = true
        // Together with allowFileAccess, lets pages read file and content URIs, such as those
        // returned from the upload picker.
        webSettings.allowContentAccess = true
        webSettings.setGeolocationEnabled(true)

        // Enable cookies, including third-party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // The third-party cookie setting applies to this WebView, while setAcceptCookie applies to
        // the whole app's cookie store.
        CookieManager.getInstance().setAcceptCookie(true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shown at each page start; onProgressChanged and onPageFinished hide it again.
                progressBar.visibility = ProgressBar.VISIBLE

                // Log page load
                firebaseAnalytics.logEvent("page_started", Bundle().apply {
                    // url may be null, and putString then stores a null value.
                    putString("page_url", url)
                })
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hidden here as well as at progress 100, since the two callbacks can arrive in
                // either order.
                progressBar.visibility = ProgressBar.GONE

                // Check for broken lobby layout after page loads
                Handler(Looper.getMainLooper()).postDelayed({
                    // Two seconds after each page finishes, this script inspects the page. It
                    // returns NOT_LOBBY when the lowercased body text has none of the listed
                    // keywords. Otherwise it returns BROKEN_LOBBY if any of these hold: a listed
                    // phrase is present; there are fewer than 5 thumbnails and no grid or card
                    // container; styling or rich content is lacking; or the page is text-heavy
                    // with fewer than 5 thumbnails. In all other cases it returns OK. The result
                    // is only logged and changes nothing.
                    view?.evaluateJavascript("""
                        (function() {
                            console.log('Checking for broken lobby layout...');
                            
                            // Check if this looks like a game lobby/slot page
                            var bodyText = document.body.innerText.toLowerCase();
                            var hasSlotKeyword = bodyText.includes('slot') || 
                                               bodyText.includes('pragmatic') ||
                                               bodyText.includes('pg soft') ||
                                               bodyText.includes('main sekarang') ||
                                               bodyText.includes('game');
                                               
                            if (hasSlotKeyword) {
                                console.log('Game lobby detected, checking layout...');
                                
                                // Check layout quality indicators
                                var styledElements = document.querySelectorAll('[style*="background"], .game-card, [class*="slot"], [class*="game"], [class*="btn"], button');
                                var hasImages = document.querySelectorAll('img').length;
                                var hasBackgroundImages = document.querySelectorAll('[style*="background-image"], [class*="bg-"], .thumbnail, .card').length;
                                var hasProperLayout = document.querySelectorAll('.container, .row, .col, [class*="grid"], [class*="flex"]').length;
                                
                                // Check for broken layout indicators
                                var textElements = document.querySelectorAll('div, span, p, li, a');
                                var hasGameThumbnails = document.querySelectorAll('.game-thumb, [src*="game"], [style*="background-image"]').length;
                                var hasOnlyTextContent = textElements.length > 15 && hasImages < 8;
                                
                                // Check for specific broken layout patterns
                                var hasBrokenIndicators = bodyText.includes('kumpulan provider') || 
                                                        bodyText.includes('terpercaya') ||
                                                        bodyText.includes('coming soon');
                                
                                // Check for proper slot lobby layout vs broken layout
                                var hasProperSlotLayout = document.querySelector('.game-card, .slot-card, [class*="grid"], .main-sekarang') !== null;
                                var hasRichThumbnails = document.querySelectorAll('img[width], img[height]').length > 4;
                                
                                console.log('Layout analysis:');
                                console.log('- Styled elements:', styledElements.length);
                                console.log('- Images:', hasImages);
                                console.log('- Game thumbnails:', hasGameThumbnails);
                                console.log('- Rich thumbnails:', hasRichThumbnails);
                                console.log('- Proper slot layout:', hasProperSlotLayout);
                                console.log('- Broken indicators:', hasBrokenIndicators);
                                console.log('- Only text content:', hasOnlyTextContent);
                                
                                // Determine if layout is broken - STRICTER CRITERIA
                                var hasMinimalStyling = styledElements.length > 10 && hasImages > 8;
                                var hasRichContent = hasBackgroundImages > 3 || hasProperLayout > 2;
                                
                                if (hasBrokenIndicators || 
                                    (!hasProperSlotLayout && hasGameThumbnails < 5) ||
                                    (!hasMinimalStyling || !hasRichContent) ||
                                    (hasOnlyTextContent && hasGameThumbnails < 5)) {
                                    
                                    console.log('BROKEN LOBBY DETECTED - Layout needs reload');
                                    return 'BROKEN_LOBBY';
                                } else {
                                    console.log('Lobby layout looks good');
                                    return 'OK';
                                }
                            }
                            
                            return 'NOT_LOBBY';
                        })();
                    """) { result ->
                        Log.d("WebView", "Lobby check result: $result")
                        // evaluateJavascript hands back the script's return value as JSON, so a
                        // string arrives wrapped in double quotes and must be compared with the
                        // quotes included.
                        if (result == "\"BROKEN_LOBBY\"") {
                            Log.d("WebView", "Broken lobby layout detected, but auto-reload disabled to prevent loop.")
                        }
                    }
                }, 2000) // Check after 2 seconds

                // Auto-inject same-window enforcement script
                if (view != null) {
                    // Runs on every finished page, so each load replaces window.open again with a
                    // same-window navigation. The timers at 1, 3 and 5 seconds catch links added
                    // after load. The capture-phase click handler walks up to the enclosing link
                    // and rewrites its target before the click's default action runs.
                    view.evaluateJavascript("""
                    (function() {
                        console.log('Injecting same-window enforcement script...');
                        
                        // Override window.open to use same window
                        window.open = function(url, name, specs, replace) {
                            console.log('window.open intercepted:', url);
                            window.location.href = url;
                            return window;
                        };
                        
                        // Function to force all links to same window
                        function forceLinksToSameWindow() {
                            var links = document.querySelectorAll('a[target="_blank"], a[target="new"]');
                            for (var i = 0; i < links.length; i++) {
                                links[i].target = '_self';
                                console.log('Fixed link target:', links[i].href);
                            }
                            
                            var forms = document.querySelectorAll('form[target="_blank"], form[target="new"]');
                            for (var i = 0; i < forms.length; i++) {
                                forms[i].target = '_self';
                            }
                        }
                        
                        // Run immediately and periodically
                        forceLinksToSameWindow();
                        setTimeout(forceLinksToSameWindow, 1000);
                        setTimeout(forceLinksToSameWindow, 3000);
                        setTimeout(forceLinksToSameWindow, 5000);
                        
                        // Listen for clicks and force same window
                        document.addEventListener('click', function(e) {
                            var target = e.target;
                            while (target && target.tagName !== 'A') {
                                target = target.parentElement;
                            }
                            if (target && target.tagName === 'A') {
                                if (target.target === '_blank' || target.target === 'new') {
                                    console.log('Intercepting blank target click:', target.href);
                                    target.target = '_self';
                                }
                            }
                        }, true);
                        
                        console.log('Same-window enforcement script loaded successfully');
                    })();
                """, null)
                }

                // Stop refresh animation
                if (this@MainActivity::swipeRefreshLayout.isInitialized) {
                    // The class is anonymous, so the lateinit check has to name the outer
                    // activity.
                    swipeRefreshLayout.isRefreshing = false
                }

                // Log page finish
                firebaseAnalytics.logEvent("page_finished", Bundle().apply {
                    putString("page_url", url)
                })
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false

                // Handle special protocols
                when {
                    url.startsWith("tel:") ||
                            url.startsWith("mailto:") ||
                            url.startsWith("sms:") ||
                            url.startsWith("whatsapp:") ||
                            !(url.startsWith("http://", true) || url.startsWith("https://", true)) -> {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)

                            // Log external link clicks
                            firebaseAnalytics.logEvent("external_link_clicked", Bundle().apply {
                                // Logs the scheme part, e.g. "tel" for a tel: link. A string with
                                // no colon is logged whole.
                                putString("link_type", url.substringBefore(":"))
                            })
                        } catch (e: Exception) {
                            Toast.makeText(this@MainActivity, "Cannot open link", Toast.LENGTH_SHORT).show()
                        }
                        // Returns true whether or not another app took the link, so the WebView
                        // never tries to load it itself.
                        return true
                    }

                    else -> {
                        // Clear cache for game navigation
                        if (url.contains("slot", true) ||
                            url.contains("game", true) ||
                            url.contains("play", true)) {
                            Log.d("WebView", "Game navigation detected, clearing cache")
                            // Matches anywhere in the URL and ignores case, so a path containing
                            // "display" also triggers this, because it contains "play". The
                            // WebView cache is shared across the app, so this clears it for every
                            // WebView.
                            view?.clearCache(true)
                        }

                        Log.d("WebView", "Loading URL in same window: $url")
                        // Navigations started by loadUrl do not pass through
                        // shouldOverrideUrlLoading again, so this call does not recurse.
                        view?.loadUrl(url)
                        return true
                    }
                }
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Each reported error stops the spinner, logs the code, description and URL, and
                // then opens the blocking error dialog.
                super.onReceivedError(view, errorCode, description, failingUrl)

                // Stop refresh animation
                if (this@MainActivity::swipeRefreshLayout.isInitialized) {
                    swipeRefreshLayout.isRefreshing = false
                }

                // Log error
                firebaseAnalytics.logEvent("webview_error", Bundle().apply {
                    putInt("error_code", errorCode)
                    putString("error_description", description)
                    putString("failed_url", failingUrl)
                })

                showErrorDialog()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // The bar tracks the percentage and disappears exactly at 100. For example, 85 keeps
            // it visible and filled to 85.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress == 100) ProgressBar.GONE else ProgressBar.VISIBLE
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Block all new windows
                Log.d("WebView", "Blocking new window creation attempt")
                // Returning false means no new window is created, so the request is dropped.
                return false
            }

            // Handle file upload
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Cancel any existing callback
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                // An earlier request still waiting is answered with null before it is replaced, so
                // only the newest callback is kept.
                this@MainActivity.filePathCallback = filePathCallback

                val intent = fileChooserParams?.createIntent()
                try {
                    startActivityForResult(intent, fileChooserResultCode)

                    // Log file chooser
                    firebaseAnalytics.logEvent("file_chooser_opened", Bundle())
                } catch (e: Exception) {
                    // Returning false tells the WebView that this method will not use the
                    // callback, which is why the field is also cleared.
                    this@MainActivity.filePathCallback = null
                    Toast.makeText(this@MainActivity, "Cannot open file chooser", Toast.LENGTH_SHORT).show()
                    return false
                }
                // Returning true promises that the callback will be answered; onActivityResult
                // does that.
                return true
            }

            // Handle geolocation
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Grants location only to origins that pass isValidUrl, i.e. http or https on the
                // portal's host or a subdomain. Any other origin, or a null one, is denied. retain
                // is false, so the decision is not remembered and the prompt callback runs again
                // on later requests.
                callback?.invoke(origin, origin != null && isValidUrl(origin), false)
            }
        }

        // Set download listener
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                // Downloads are handed to whatever app handles the URL; nothing is saved by this
                // activity.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)

                // Log download
                firebaseAnalytics.logEvent("file_download_started", Bundle().apply {
                    putString("download_url", url)
                    putString("mimetype", mimetype)
                    putLong("content_length", contentLength)
                })
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "Cannot download file", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down of BACK is handled; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
            if (this::webView.isInitialized && webView.canGoBack()) {
                webView.goBack()

                // Log back button
                firebaseAnalytics.logEvent("back_button_pressed", Bundle())
                // Returning true in both branches stops the default back behaviour, which would
                // finish the activity.
                return true
            } else {
                // Show exit confirmation dialog
                showExitDialog()
                // At the start of the history, back opens the exit dialog instead of leaving.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // Handle file upload result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores other request codes, and does nothing when no callback is pending.
        if (requestCode == fileChooserResultCode) {
            filePathCallback?.let { callback ->
                val results = if (resultCode == RESULT_OK && data != null) {
                    // Several picked files come in the clip data, one alone may come as the data.
                    data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                        ?: data.dataString?.let { arrayOf(Uri.parse(it)) }
                } else null

                // results is null when the picker was cancelled, returned no data, or carried
                // neither clip data nor a data string. Picking three files gives a clip itemCount
                // of 3 and an array of three URIs.
                callback.onReceiveValue(results)
                // Cleared after answering so a later result cannot answer the same callback twice.
                filePathCallback = null

                // Log file selection result
                firebaseAnalytics.logEvent("file_selection_result", Bundle().apply {
                    putBoolean("file_selected", results != null)
                })
            }
        }
    }

    /**
     * Not cancelable, so the user must choose Retry or Exit. A retry that fails again triggers
     * onReceivedError and another dialog.
     */
    private fun showErrorDialog() {
        AlertDialog.Builder(this)
            .setTitle("Connection Error")
            .setMessage("Cannot connect to the website. Please check your internet connection.")
            .setPositiveButton("Retry") { _, _ ->
                webView.reload()

                // Log retry attempt
                firebaseAnalytics.logEvent("error_dialog_retry", Bundle())
            }
            .setNegativeButton("Exit") { _, _ ->
                firebaseAnalytics.logEvent("error_dialog_exit", Bundle())
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Yes finishes the activity; No only dismisses the dialog and keeps the current page.
     */
    private fun showExitDialog() {
        AlertDialog.Builder(this)
            .setTitle("Exit App")
            .setMessage("Apakah anda yakin mau keluar dari aplikasi Bolbar App?")
            .setPositiveButton("Yes") { _, _ ->
                // Log app exit
                firebaseAnalytics.logEvent("app_exit_confirmed", Bundle())
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                // Log exit cancellation
                firebaseAnalytics.logEvent("app_exit_cancelled", Bundle())
                dialog.dismiss()
            }
            .show()
    }

    override fun onPause() {
        super.onPause()
        if (this::webView.isInitialized) {
            // Pauses the WebView's processing while the activity is not in the foreground;
            // onResume resumes it.
            webView.onPause()
        }
        // Log app pause
        firebaseAnalytics.logEvent("app_paused", Bundle())
    }

    override fun onDestroy() {
        super.onDestroy()
        if (this::webView.isInitialized) {
            // Releases the WebView. The analytics event is logged after super.onDestroy.
            webView.destroy()
        }
        // Log app destruction
        firebaseAnalytics.logEvent("app_destroyed", Bundle())
    }
}
