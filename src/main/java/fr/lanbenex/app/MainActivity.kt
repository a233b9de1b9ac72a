/*
 * Hosts the site full-screen in a WebView, with a muted splash video that fades out when the first
 * page renders. onCreate wires the views, picks the start URL (deep-link query parameter, then
 * notification extra, then the root) and sets orientation; setupWebView's client keeps the site's
 * own host inside the WebView and hands mail, phone, .apk and other web links to other apps. Each
 * finished page reinstalls the pull-to-refresh touch listener and re-derives orientation.
 * OneSignal starts after a delay, and its subscription observer posts the push id to the site with
 * the WebView's cookies. dispatchTouchEvent maps horizontal swipes to clicks on the page's
 * side-menu elements, and a JavaScript bridge lets the page trigger a background prefetch.
 */
package fr.lanbenex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.user.subscriptions.IPushSubscriptionObserver
import com.onesignal.user.subscriptions.PushSubscriptionChangedState
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Stored without a trailing slash, so every home check below accepts both this value and this
     * value plus "/"; isAppUrl uses only its scheme and host.
     */
    private val ROOT_URL = "https://dev.app.example"

    /**
     * Raw screen coordinates recorded on ACTION_DOWN in dispatchTouchEvent; later move events
     * measure dx and dy from them.
     */
    private var startEdgeX = 0f
    private var startEdgeY = 0f
    /**
     * True only while a gesture that began inside the left edge zone has not yet opened the menu,
     * so one swipe opens it at most once.
     */
    private var edgeTracking = false

    private var refreshArmed = false
    private var refreshTriggered = false

    val perf = FirebasePerformance.getInstance()

    /**
     * Pending callback for a WebView file chooser; the launcher below answers it once and clears
     * it, so a consumed callback is never answered twice.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; registering later, in a click handler for example,
     * throws.
     */
    val fileChooserLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val uris: Array<Uri>? =
                WebChromeClient.FileChooserParams.parseResult(
                    result.resultCode,
                    result.data
                )

            // parseResult yields null when the user cancels, and handing null to the callback
            // tells the WebView the pick was cancelled, which unblocks the page's file input.
            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
        }

    lateinit var webView: WebView
    private lateinit var splashVideo: VideoView
    private lateinit var refreshLoader: ProgressBar






    /**
     * Cleared by the first onPageCommitVisible, so the splash fade runs only once per activity
     * instance.
     */
    private var isFirstLoad = true

    //PRECHARGEMENT

    private val preloadedUrls = mutableSetOf<String>()

    /**
     * Set from the target URL in handleUrl, from the URL 300 ms after a back press, and from
     * onPageFinished when comingFromBack is set; true only for the root with or without a trailing
     * slash.
     */
    private var isLogicalHome = true

    /**
     * When true, the next onPageFinished recomputes isLogicalHome from the loaded URL and resets
     * this flag.
     */
    private var comingFromBack = false

    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null

    // Écouteurs posés sur le singleton OneSignal, retirés à la destruction de l’activité
    private var pushObserver: IPushSubscriptionObserver? = null
    private var notificationClickListener: INotificationClickListener? = null

    /**
     * setContentView must come first because every findViewById below depends on it, and
     * setupWebView must run before loadUrl so that the first page already gets the client,
     * settings and user agent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_main)

        // --- Init Splash vidéo ---
        splashVideo = findViewById(R.id.splashVideo)
        // An android.resource URI that points at the raw resource by id in this package.
        val videoUri =
            Uri.parse("android.resource://$packageName/${R.raw.app_splash_nfs}")
        splashVideo.setVideoURI(videoUri)
        // Volume and looping can only be set on the MediaPlayer once it is prepared; start() below
        // may be called earlier because VideoView defers playback until then.
        splashVideo.setOnPreparedListener { mp ->
            mp.isLooping = false
            mp.setVolume(0f, 0f)
        }
        splashVideo.start()

        // --- Init WebView ---
        webView = findViewById(R.id.nfsWebView)
        refreshLoader = findViewById(R.id.refreshLoader)
        setupWebView()

        // Permissions runtime (caméra, micro, stockage selon version OS)
        requestRuntimePermissionsIfNeeded()

        // --- Logique d’URL de départ ---
        val data = intent?.data
        // The deep link's "url" query parameter wins over the notification extra, and both must
        // pass isAppUrl. For example, a deep link whose parameter points at another host is
        // skipped, and the extra or the root is used instead. A start URL containing "/pulse" also
        // fixes the initial orientation to sensor landscape.
        val deepLink = data?.getQueryParameter("url")
        val fromNotif = intent?.getStringExtra("url")
        val startUrl = when {
            !deepLink.isNullOrBlank() && isAppUrl(deepLink) -> deepLink
            !fromNotif.isNullOrBlank() && isAppUrl(fromNotif) -> fromNotif
            else -> ROOT_URL
        }
        // 🔥 Orientation initiale selon la page de départ
        requestedOrientation = if (startUrl.contains("/pulse")) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Loading starts while the splash is still playing; the WebView itself becomes visible
        // only in onPageCommitVisible.
        webView.loadUrl(startUrl)



        // --- Notifications (Android 13+) ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 102 is the one onRequestPermissionsResult matches to re-run OneSignal
            // setup once the user grants this permission.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 102
                )
            }
        }


// 🔥 Init OneSignal
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 800 ms after onCreate on the main looper. initOneSignalProperly checks
            // isDestroyed for an activity closed in the meantime, and it may run again after a
            // grant, which is why it replaces any earlier listeners.
            initOneSignalProperly()
        }, 800)



        // --- Gestion du bouton retour ---
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // goBack is asynchronous, so the URL cannot be read right after it; the delayed block
            // below samples it once the navigation has had time to commit.
            override fun handleOnBackPressed() {
                Log.d("NFS_BACK_DEBUG", "⬅️ BACK pressed | canGoBack=${webView.canGoBack()}")

                if (webView.canGoBack()) {

                    val historyBefore = webView.copyBackForwardList()
                    Log.d("NFS_BACK_DEBUG",
                        "History BEFORE goBack: index=${historyBefore.currentIndex}, size=${historyBefore.size}"
                    )

                    webView.goBack()

                    // A 300 ms delay is a fixed guess. If the back navigation is slower,
                    // webView.url may still be the old page, and isLogicalHome is then corrected
                    // only through onPageFinished.
                    webView.postDelayed({

                        val currentUrl = webView.url
                        val historyAfter = webView.copyBackForwardList()

                        Log.d("NFS_BACK_DEBUG",
                            "AFTER goBack (300ms) | url=$currentUrl | index=${historyAfter.currentIndex} | size=${historyAfter.size}"
                        )

                        // Both forms of the root count as home; a root URL with a "#" fragment
                        // does not match here.
                        isLogicalHome =
                            (currentUrl == ROOT_URL || currentUrl == "$ROOT_URL/")

                        Log.d("NFS_BACK_DEBUG", "PATCH RESULT → isLogicalHome=$isLogicalHome")

                    }, 300)

                } else {
                    Log.d("NFS_BACK_DEBUG", "BACK → finish app")
                    // With no WebView history left, back closes the activity instead of leaving an
                    // empty page.
                    finish()
                }
            }
        })

    }

    // Ouvrir une URL reçue si l’app était déjà lancée
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one instead of the launch intent.
        setIntent(intent)
        // Only the data URI is inspected here, not its "url" query parameter or the "url" extra
        // used in onCreate; a URL loads only if it contains "/membres/" and shares the root's
        // scheme and host.
        intent?.data?.toString()?.let { newUrl ->
            if (newUrl.contains("/membres/") && isAppUrl(newUrl)) {
                webView.loadUrl(newUrl) // uniquement les pages profils membres
            }
        }
    }

    /**
     * Compares scheme and host case-insensitively and ignores port, path and query. A relative
     * string has a null scheme, and the nullable equals then returns false against the root's
     * scheme; a URL with "HTTPS" and an upper-case host still matches.
     */
    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val root = Uri.parse(ROOT_URL)
        return uri.scheme.equals(root.scheme, ignoreCase = true) &&
            uri.host.equals(root.host, ignoreCase = true)
    }


    /**
     * Each call installs a new listener that replaces the previous one, with fresh captured startY
     * and armed values, so a refresh half-armed on the last page cannot carry over. ARM_DISTANCE
     * is in raw pixels, not dp.
     */
    private fun enableDualTouchRelay(isPulse: Boolean) {

        var startY = 0f
        var armed = false
        val ARM_DISTANCE = 520f

        webView.setOnTouchListener { _, event ->

            val currentUrl = webView.url ?: return@setOnTouchListener false

            // ❌ On désactive complètement pull-to-refresh sur /pulse et /clivy
            if (isPulse ||
                currentUrl.contains("/pulse") ||
                currentUrl.contains("/clivy")
            ) {
                // Returning false leaves the event to the WebView, so scrolling and taps work
                // normally on these pages.
                return@setOnTouchListener false
            }

            when (event.actionMasked) {

                MotionEvent.ACTION_DOWN -> {
                    startY = event.rawY
                    armed = false
                }

                MotionEvent.ACTION_MOVE -> {

                    val delta = event.rawY - startY

                    // Arming needs the pull and the page scrolled to its very top. For example,
                    // going down at rawY 300 and moving to 850 gives a delta of 550, which arms
                    // the refresh; moving back to 700 gives 400, which disarms it and hides the
                    // loader.
                    if (delta > ARM_DISTANCE && webView.scrollY == 0) {
                        if (!armed) {
                            armed = true
                            webView.performHapticFeedback(
                                android.view.HapticFeedbackConstants.KEYBOARD_TAP
                            )
                            refreshLoader.visibility = View.VISIBLE
                        }
                    } else {
                        if (armed) {
                            armed = false
                            refreshLoader.visibility = View.GONE
                        }
                    }
                }

                MotionEvent.ACTION_UP -> {

                    // Releasing only counts if the gesture is still armed and the page hasn't
                    // scrolled since; otherwise the loader is hidden.
                    if (armed && webView.scrollY == 0) {

                        refreshLoader.visibility = View.VISIBLE

                        // The fragment is stripped, so the root followed by "#something" still
                        // counts as home.
                        val cleanUrl = currentUrl.substringBefore("#")
                        val isHome = cleanUrl == "$ROOT_URL/" || cleanUrl == ROOT_URL

                        Log.d("NFS_REFRESH_DEBUG", "ACTION_UP | raw=$currentUrl | normalized=$cleanUrl | isHomeNow=$isHome")

                        if (isHome) {
                            // Home → refresh JS
                            webView.evaluateJavascript(
                                "window.refreshHomeFeed && window.refreshHomeFeed();",
                                null
                            )
                            // The JavaScript refresh triggers no page callbacks, so nothing else
                            // would hide the loader; a fixed 800 ms timer does it instead.
                            webView.postDelayed({
                                refreshLoader.visibility = View.GONE
                            }, 800)

                        } else {
                            // Autres pages → reload natif
                            Log.d("NFS_REFRESH_DEBUG", "ACTION_UP → reload()")
                            // reload() goes through onPageStarted and onPageFinished, and those
                            // hide the loader again.
                            webView.reload()
                        }

                    } else {
                        refreshLoader.visibility = View.GONE
                    }

                    armed = false
                }

                MotionEvent.ACTION_CANCEL -> {
                    armed = false
                    refreshLoader.visibility = View.GONE
                }
            }

            // Always false: the listener only observes touches and never consumes them.
            false
        }
    }




    /**
     * Only request code 102 with a granted first result reacts here; results for 101 (camera,
     * microphone, storage) get only the superclass handling.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 102 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            initOneSignalProperly()

            // Three seconds after re-initialising, opt-in is requested again and the current
            // subscription id and status are logged.
            Handler(Looper.getMainLooper()).postDelayed({
                OneSignal.user.pushSubscription.optIn()
                val fresh = OneSignal.user.pushSubscription
                Log.d("NFS_PUSH", "🔁 Réinit forcée post-permission → id=${fresh.id}, optedIn=${fresh.optedIn}")
            }, 3000)

        }
    }

    /**
     * Can run twice, after the 800 ms delay and after a notification grant, so every registration
     * below first removes the listener stored from the previous run.
     */
    private fun initOneSignalProperly() {
        if (isDestroyed) return // activité fermée ou recréée avant l’init différée
        Log.d("NFS_PUSH", "🚀 Initialisation OneSignal...")

        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")

        // Demande de permission
        CoroutineScope(Dispatchers.Main).launch {
            // Suspends until the permission prompt resolves; opt-in is requested only when the
            // result is granted.
            val granted = OneSignal.notifications.requestPermission(true)
            Log.d("NFS_NOTIF", "🔔 Permission OneSignal = $granted")
            if (granted) {
                OneSignal.user.pushSubscription.optIn()
                Log.d("NFS_PUSH", "✅ Opt-in manuel effectué")
            }
        }

        // Observer les changements d’abonnement (une nouvelle init remplace les écouteurs précédents)
        pushObserver?.let { OneSignal.user.pushSubscription.removeObserver(it) }
        // Fires on subscription changes; the id is sent only when the subscription is opted in and
        // has a non-blank id. For example, a change to opted-in with an empty id sends nothing.
        OneSignal.user.pushSubscription.addObserver(object : IPushSubscriptionObserver {
            override fun onPushSubscriptionChange(state: PushSubscriptionChangedState) {
                val subscribed = state.current.optedIn
                val playerId = state.current.id
                Log.d("NFS_PUSH", "📡 Subscribed=$subscribed | playerId=$playerId")

                if (subscribed) {
                    if (!playerId.isNullOrBlank()) sendPlayerIdToWordPress(playerId)
                }
            }
        }.also { pushObserver = it })

        // Gestion du clic sur notification
        notificationClickListener?.let { OneSignal.notifications.removeClickListener(it) }
        OneSignal.notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                // optString falls back to ROOT_URL when the payload has no "url" key, and a URL on
                // another host also falls back to the root.
                val urlToOpen = event.notification.additionalData?.optString("url", ROOT_URL) ?: ROOT_URL
                val safeUrl = if (isAppUrl(urlToOpen)) urlToOpen else ROOT_URL
                // The click callback is not guaranteed to run on the main thread, and a WebView
                // may only be driven from its UI thread.
                runOnUiThread { webView.loadUrl(safeUrl) }
            }
        }.also { notificationClickListener = it })
    }

    /**
     * Both listeners capture this activity and its WebView; removing them from the process-wide
     * singleton keeps a destroyed activity from being called or retained.
     */
    override fun onDestroy() {
        pushObserver?.let { OneSignal.user.pushSubscription.removeObserver(it) }
        notificationClickListener?.let { OneSignal.notifications.removeClickListener(it) }
        super.onDestroy()
    }

    /**
     * Runs the POST on a plain background thread because network I/O is not allowed on the main
     * thread. The form body carries the id unencoded, and the WebView's cookies for the root are
     * attached so the server sees the same session as the page.
     */
    private fun sendPlayerIdToWordPress(playerId: String) {
        val ajaxUrl = "https://dev.app.example/wp-admin/admin-ajax.php"
        val postData = "action=nfs_register_player&player_id=$playerId"

        Thread {
            try {
                val url = URL(ajaxUrl)
                // Wrapping the connection lets Firebase Performance record this request as a
                // network trace.
                val conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val cookieManager = CookieManager.getInstance()
                val cookies = cookieManager.getCookie(ROOT_URL)
                if (!cookies.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookies)

                conn.outputStream.use { it.write(postData.toByteArray()) }
                // Reading the response completes the exchange; an error status makes inputStream
                // throw, and the catch below only logs it, with no retry.
                val response = conn.inputStream.bufferedReader().use { it.readText() }

                Log.d("NFS_PUSH", "✅ Player ID enregistré: $response")
            } catch (e: Exception) {
                Log.e("NFS_PUSH", "❌ Erreur enregistrement player_id", e)
            }
        }.start()
    }

    /**
     * Settings must be applied before the first loadUrl in onCreate to take effect for the start
     * page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        // Lets page media, including audio, start without a user tap.
        s.mediaPlaybackRequiresUserGesture = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        s.allowFileAccess = true
        s.allowContentAccess = true
        s.useWideViewPort = true
        s.loadWithOverviewMode = true

// === Gestion du menu latéral (toggle) ===
        webView.addJavascriptInterface(object {

            // Exposed to page scripts as NFSApp.onLeftMenuToggle(). Bridge calls arrive on a
            // WebView background thread, and preloadSmartPage reads webView.url, which must happen
            // on the UI thread, hence runOnUiThread.
            @JavascriptInterface
            fun onLeftMenuToggle() {
                Log.d("NFS_PRELOAD", "Menu toggle détecté (JS) → preloadSmartPage()")
                runOnUiThread {
                    preloadSmartPage()
                }
            }

        }, "NFSApp")


        // === User-Agent personnalisé (ajoute la version) ===
        val defaultUA = s.userAgentString
        // Appends the app version to the default user agent, so the server can tell app traffic
        // and its version apart from plain browser traffic.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        s.userAgentString = "$defaultUA ExampleApp/$versionName"

        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.setSupportZoom(false)

        // --- Cookies persistants + tiers ---
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are a per-WebView setting, so this call needs the webView instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // --- Interaction tactile ---
        webView.isClickable = true
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.requestFocus()

        webView.webViewClient = object : WebViewClient() {

            // The String overload serves devices below API 24 and the request overload serves
            // newer ones; both funnel into handleUrl so the rules stay identical.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                handleUrl(view, url)

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                handleUrl(view, request?.url?.toString())

            // Returns true when the URL was handed to another app and false to let the WebView
            // load it. Branch order matters: an .apk link is sent out even on the site's own host,
            // and mail and phone links are matched before any host check. The site's host and its
            // subdomains stay inside, other http(s) links go to an external viewer, and any other
            // scheme is left to the WebView.
            private fun handleUrl(view: WebView?, url: String?): Boolean {
                if (url.isNullOrEmpty()) return false

                // Set before the outcome is known, so a root URL handed out would still mark home.
                isLogicalHome = (url == ROOT_URL || url == "$ROOT_URL/")

                // Shown for every intercepted navigation; onPageCommitVisible or onPageFinished
                // hides it for in-app loads, and the also block hides it when the link leaves.
                refreshLoader.visibility = View.VISIBLE

                val uri = Uri.parse(url)
                val host = uri.host ?: ""

                return try {
                    when {

                        url.endsWith(".apk", ignoreCase = true) -> {
                            startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                            true
                        }

                        url.startsWith("mailto:", true) -> {
                            startActivity(Intent(Intent.ACTION_SENDTO).apply {
                                data = Uri.parse(url)
                            })
                            true
                        }

                        url.startsWith("tel:", true) -> {
                            startActivity(Intent(Intent.ACTION_DIAL).apply {
                                data = Uri.parse(url)
                            })
                            true
                        }

                        host.equals("app.example", true) || host.endsWith(".app.example", true) -> {
                            false
                        }

                        url.startsWith("http://") || url.startsWith("https://") -> {
                            startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                            true
                        }

                        else -> false
                    }
                } catch (e: Exception) {
                    // For example, a mailto link on a device with no mail app throws; returning
                    // false then leaves that URL to the WebView.
                    e.printStackTrace()
                    false
                }.also { openedOutside ->
                    // Lien confié à une autre app : aucune page ne se charge, le loader se cache
                    if (openedOutside) refreshLoader.visibility = View.GONE
                }
            }

            // Fires when the new page first paints, earlier than onPageFinished, so the loader and
            // splash clear as soon as content is visible.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                refreshLoader.visibility = View.GONE

                // La WebView n'est affichée qu'au premier rendu réel de la page
                webView.visibility = View.VISIBLE

                // Sur le premier chargement uniquement
                if (isFirstLoad) {
                    isFirstLoad = false

                    // A 200 ms fade, after which the view is set to GONE so it no longer takes
                    // layout or touches.
                    splashVideo.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction {
                            splashVideo.visibility = View.GONE
                        }
                        .start()
                }
            }

            // Covers navigations that don't pass through handleUrl, such as loadUrl, reload and
            // back.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Le loader est visible dès le début de la navigation
                refreshLoader.visibility = View.VISIBLE
            }

            // Runs for every finished load, so the touch relay, orientation and loader state are
            // re-derived from the URL that actually loaded.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("NFS_BACK_DEBUG", "onPageFinished | url=$url | comingFromBack=$comingFromBack")
                val history = webView.copyBackForwardList()
                Log.d("NFS_BACK_DEBUG", "History AFTER finish: index=${history.currentIndex}, size=${history.size}")

                refreshTriggered = false
                refreshLoader.visibility = View.GONE



                // 🔥 Relai tactile (pull-to-refresh désactivé sur /pulse)
                val isPulse = url?.contains("/pulse") == true

                // On "/pulse" the listener still installs but passes every event through, which
                // disables pull-to-refresh there.
                enableDualTouchRelay(isPulse)



                // 🔥 Gestion dynamique de l’orientation
                requestedOrientation = if (isPulse) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }


                // Only when comingFromBack is set is home re-derived here, from the URL the page
                // finished on.
                if (comingFromBack) {
                    isLogicalHome = (url == ROOT_URL || url == "$ROOT_URL/")
                    Log.d("NFS_BACK_DEBUG", "SYNC HOME = $isLogicalHome")
                    comingFromBack = false
                }

            }





            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                // This older overload is reached for main-frame failures; the bundled offline page
                // is loaded with loadUrl, which does not go through handleUrl.
                view?.loadUrl("file:///android_asset/offline.html")
            }


        }

        // All chrome events, which include file choosers and full-screen video, go to
        // SetupWebViewChromeClient, which is given this activity.
        webView.webChromeClient = SetupWebViewChromeClient(this)
    }

    /**
     * Builds the wanted list, filters out what is already granted and asks for the rest in one
     * dialog with code 101; nothing is requested when all are granted.
     */
    private fun requestRuntimePermissionsIfNeeded() {
        val perms = mutableListOf<String>()
        // Essentiels
        perms.add(Manifest.permission.CAMERA)
        perms.add(Manifest.permission.RECORD_AUDIO)
        perms.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        // Stockage (<= Android 12)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        val need = perms.filter {
            ContextCompat.checkSelfPermission(
                this, it
            ) != PackageManager.PERMISSION_GRANTED
        }
        if (need.isNotEmpty()) ActivityCompat.requestPermissions(
            this, need.toTypedArray(), 101
        )
    }

    // --- Back durci (gestion boutons physiques) ---
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {


        // Returning true without calling super consumes the key, so the superclass never sees this
        // back press; from here either history steps back with the loader shown or the activity
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                refreshLoader.visibility = View.VISIBLE
                webView.goBack()
            } else finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    ///////////     PRECHARGEMENT



    private fun preloadSmartPage() {

        // Picks a likely next page and fetches it from page JavaScript to warm the cache: from
        // home (either form) the target is the clivy page; from any other page it is home. Nothing
        // happens when there is no URL or when on clivy.
        val rawUrl = webView.url ?: return
        val url = rawUrl.substringBefore("#")

        Log.d("NFS_PRELOAD", "preloadSmartPage | raw=$rawUrl | normalized=$url")

        if (url.contains("/clivy")) {
            Log.d("NFS_PRELOAD", "Clivy détecté → aucun preload")
            return
        }

        val homeUrl = "https://dev.app.example/"
        val clivyUrl = "https://dev.app.example/clivy/"

        val targetUrl = when {
            url == homeUrl || url == ROOT_URL -> clivyUrl
            url.contains("/categories") -> homeUrl
            else -> homeUrl
        }

        if (url == targetUrl) {
            Log.d("NFS_PRELOAD", "Preload ignoré (déjà sur la cible)")
            return
        }

        Log.d("NFS_PRELOAD", "Préchargement CACHE JS → $targetUrl")

        // credentials "include" sends the WebView's cookies with the fetch; the response body is
        // discarded, so any benefit comes from what the WebView's HTTP cache keeps under the
        // response's caching headers.
        val script = """
        (function() {
            fetch("$targetUrl", { credentials: "include" })
              .then(() => console.log("NFS preload OK: $targetUrl"))
              .catch(() => console.log("NFS preload FAIL: $targetUrl"));
        })();
        """.trimIndent()

        webView.evaluateJavascript(script, null)
    }

    // === EDGE SWIPE GLOBAL (ouvrir menu + fermer avec swipe inverse) ===
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        // Sees every touch before any view, including the WebView and its refresh listener, and
        // always passes the event on, so the page still receives the swipe. Both thresholds are
        // raw pixels.
        val edgeSize = 60f        // largeur zone déclenchement
        val triggerDistance = 180f   // distance minimale du swipe

        when (ev.actionMasked) {

            MotionEvent.ACTION_DOWN -> {
                startEdgeX = ev.rawX
                startEdgeY = ev.rawY

                // On commence seulement si swipe part du bord gauche
                edgeTracking = startEdgeX <= edgeSize
            }

            MotionEvent.ACTION_MOVE -> {

                val dx = ev.rawX - startEdgeX
                val dy = abs(ev.rawY - startEdgeY)
                // With no page loaded yet, move events pass straight through.
                val url = webView.url ?: return super.dispatchTouchEvent(ev)

                // === ✅ Ouvrir menu (swipe gauche → droite depuis bord)
                if (edgeTracking &&
                    dx > triggerDistance &&
                    dy < 120 &&
                    !url.contains("/pulse") &&
                    !url.contains("/clivy")
                ) {

                    // Cleared right away so that later move events in the same gesture don't click
                    // the menu button again. For example, going down at x 40 and moving to x 240
                    // with 50 px of vertical drift gives dx 200 over 180, so the menu opens once.
                    edgeTracking = false

                    Log.d("NFS_GESTURE", "Swipe bord gauche → ouvrir menu")

                    webView.evaluateJavascript("""
                (function() {
                    const btn = document.querySelector('.bb-left-panel-mobile');
                    if (btn) {
                        btn.click();
                        console.log('NFS_GESTURE: menu opened via swipe');
                    }
                })();
            """.trimIndent(), null)
                }

                // === ✅ Fermer menu (swipe droite → gauche)
                if (dx < -triggerDistance && dy < 120) {

                    // Closing needs no edge start, no latch and no URL check, so the script runs
                    // on every move event while dx stays below -180 and dy below 120.
                    Log.d("NFS_GESTURE", "Swipe droite → gauche → fermer menu")

                    webView.evaluateJavascript("""
                (function() {
                    const closeBtn = document.querySelector('.bb-close-panel');
                    if (closeBtn) {
                        closeBtn.click();
                        console.log('NFS_GESTURE: menu closed via swipe');
                    }
                })();
            """.trimIndent(), null)
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Ends tracking so the next gesture must begin at the edge again.
                edgeTracking = false
            }
        }

        return super.dispatchTouchEvent(ev)
    }



}
