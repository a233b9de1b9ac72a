package fr.lanbenex.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun loaded(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl
    private fun script(activity: MainActivity) = shadowOf(activity.webView).lastEvaluatedJavascript ?: ""
    private fun client(activity: MainActivity) = shadowOf(activity.webView).webViewClient

    /** Loads [url] and finishes it as the WebView does, which installs the pull-to-refresh relay. */
    private fun open(activity: MainActivity, url: String) {
        activity.webView.loadUrl(url)
        client(activity).onPageFinished(activity.webView, url)
    }

    private fun touch(target: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun drag(target: View, vararg ys: Float) {
        touch(target, MotionEvent.ACTION_DOWN, 300f, ys[0])
        ys.drop(1).forEach { touch(target, MotionEvent.ACTION_MOVE, 300f, it) }
        touch(target, MotionEvent.ACTION_UP, 300f, ys.last())
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startsOnTheRootInPortraitBehindTheSplash() {
        val activity = launch().get()
        assertEquals(ROOT, loaded(activity))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashVideo).visibility)
        assertEquals(View.INVISIBLE, activity.webView.visibility)
    }

    @Test
    fun startPageComesFromDeepLinkThenNotificationWhenOnTheAppHost() {
        fun startOf(intent: Intent) = launch(intent).get()
        fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse("$ROOT/?url=" + Uri.encode(url)))
        val pulse = startOf(link("$ROOT/pulse"))
        assertEquals("$ROOT/pulse", loaded(pulse))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, pulse.requestedOrientation)
        assertEquals(ROOT, loaded(startOf(link("https://other.example/pulse"))))
        assertEquals(ROOT, loaded(startOf(link("http://dev.app.example/pulse"))))

        val context = RuntimeEnvironment.getApplication()
        fun notified(url: String) = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.putExtra("url", url)
        assertEquals("$ROOT/membres/ana", loaded(startOf(notified("$ROOT/membres/ana"))))
        assertEquals(ROOT, loaded(startOf(notified("https://other.example/membres/ana"))))
    }

    @Test
    fun reopenLoadsOnlyMemberPagesOfTheApp() {
        val controller = launch()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$ROOT/membres/ana")))
        assertEquals("$ROOT/membres/ana", loaded(controller.get()))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$ROOT/pulse")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/membres/bob")))
        assertEquals("$ROOT/membres/ana", loaded(controller.get()))
    }

    @Test
    fun linksStayInTheAppOrOpenTheRightApp() {
        val activity = launch().get()
        val client = client(activity)
        val shadow = shadowOf(activity)
        shadow.clearNextStartedActivities()
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "$ROOT/membres/ana"))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$ROOT/clivy/")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.refreshLoader).visibility)
        assertNull(shadow.nextStartedActivity)

        val cases = listOf(
            "https://other.example/page" to Intent.ACTION_VIEW,
            "https://myapp.example/page" to Intent.ACTION_VIEW,
            "mailto:contact@app.example" to Intent.ACTION_SENDTO,
            "tel:+33100000000" to Intent.ACTION_DIAL,
            "$ROOT/files/app.apk" to Intent.ACTION_VIEW,
        )
        for ((url, action) in cases) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, url))
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url)))
            repeat(2) {
                val started = shadow.nextStartedActivity
                assertEquals(action, started.action)
                assertEquals(url, started.dataString)
            }
        }
    }

    @Test
    fun pageLifecycleDrivesLoaderSplashOrientationAndOfflinePage() {
        val activity = launch().get()
        val client = client(activity)
        val web = activity.webView
        val loader = activity.findViewById<View>(R.id.refreshLoader)
        val splash = activity.findViewById<View>(R.id.splashVideo)

        client.onPageStarted(web, ROOT, null)
        assertEquals(View.VISIBLE, loader.visibility)
        client.onPageCommitVisible(web, ROOT)
        idle(500)
        assertEquals(View.GONE, loader.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, splash.visibility)

        client.onPageStarted(web, "$ROOT/pulse", null)
        client.onPageFinished(web, "$ROOT/pulse")
        assertEquals(View.GONE, loader.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        client.onPageFinished(web, "$ROOT/membres/ana")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        @Suppress("DEPRECATION")
        client.onReceivedError(web, -2, "offline", ROOT)
        assertEquals("file:///android_asset/offline.html", loaded(activity))
        assertTrue(activity.assets.open("offline.html").bufferedReader().readText().contains("hors ligne"))
    }

    @Test
    fun pullToRefreshReloadsHomeByScriptOtherPagesNativelyAndNotPulse() {
        val activity = launch().get()
        val web = activity.webView
        val shadow = shadowOf(web)
        val loader = activity.findViewById<View>(R.id.refreshLoader)
        open(activity, ROOT)

        drag(web, 100f, 700f)
        assertTrue(script(activity).contains("window.refreshHomeFeed()"))
        assertEquals(View.VISIBLE, loader.visibility)
        idle(800)
        assertEquals(View.GONE, loader.visibility)

        open(activity, "$ROOT/membres/ana")
        touch(web, MotionEvent.ACTION_DOWN, 300f, 100f)
        touch(web, MotionEvent.ACTION_MOVE, 300f, 700f)
        assertEquals(View.VISIBLE, loader.visibility)
        touch(web, MotionEvent.ACTION_MOVE, 300f, 300f)
        assertEquals(View.GONE, loader.visibility)
        touch(web, MotionEvent.ACTION_UP, 300f, 300f)
        assertEquals(0, shadow.reloadInvocations)
        drag(web, 100f, 700f)
        assertEquals(1, shadow.reloadInvocations)

        for (page in listOf("$ROOT/pulse", "$ROOT/clivy/")) {
            open(activity, page)
            drag(web, 100f, 700f)
            assertEquals(View.GONE, loader.visibility)
        }
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test
    fun homePageIsKnownWithOrWithoutSlashOrFragment() {
        for (home in listOf(ROOT, "$ROOT/", "$ROOT/#feed")) {
            val activity = launch().get()
            open(activity, home)
            drag(activity.webView, 100f, 700f)
            assertTrue(home, script(activity).contains("refreshHomeFeed"))
            assertEquals(home, 0, shadowOf(activity.webView).reloadInvocations)

            toggleMenu(activity)
            assertTrue(home, script(activity).contains("fetch(\"$ROOT/clivy/\""))
        }
    }

    private fun toggleMenu(activity: MainActivity) {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("NFSApp")
        bridge.javaClass.getMethod("onLeftMenuToggle").invoke(bridge)
    }

    @Test
    fun menuTogglePreloadsTheOtherMainPage() {
        val activity = launch().get()
        activity.webView.loadUrl("$ROOT/membres/ana")
        toggleMenu(activity)
        assertTrue(script(activity).contains("fetch(\"$ROOT/\""))

        activity.webView.loadUrl("$ROOT/clivy/")
        toggleMenu(activity)
        assertFalse(script(activity).contains("$ROOT/clivy/"))
    }

    @Test
    fun edgeSwipeOpensAndClosesTheMenuButNotOnPulse() {
        val activity = launch().get()
        fun swipe(fromX: Float, toX: Float) {
            touch(activity.window.decorView, MotionEvent.ACTION_DOWN, fromX, 500f)
            touch(activity.window.decorView, MotionEvent.ACTION_MOVE, toX, 540f)
            touch(activity.window.decorView, MotionEvent.ACTION_UP, toX, 540f)
        }
        activity.webView.loadUrl("$ROOT/pulse")
        swipe(10f, 250f)
        assertEquals("", script(activity))

        activity.webView.loadUrl("$ROOT/membres/ana")
        swipe(10f, 250f)
        assertTrue(script(activity).contains("'.bb-left-panel-mobile'"))
        swipe(600f, 300f)
        assertTrue(script(activity).contains("'.bb-close-panel'"))
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        fun visited(activity: MainActivity) = listOf(ROOT, "$ROOT/membres/ana").forEach {
            shadowOf(activity.webView).pushEntryToHistory(it)
        }
        val activity = launch().get()
        visited(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        idle(300)
        assertEquals(ROOT, activity.webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val keyed = launch().get()
        visited(keyed)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(keyed.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(ROOT, keyed.webView.url)
        assertEquals(View.VISIBLE, keyed.findViewById<View>(R.id.refreshLoader).visibility)
        keyed.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(keyed.isFinishing)
    }

    @Test
    fun asksForMissingPermissionsAtStart() {
        val first = shadowOf(launch().get()).lastRequestedPermission
        assertEquals(102, first.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), first.requestedPermissions)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val media = shadowOf(launch().get()).lastRequestedPermission
        assertEquals(101, media.requestCode)
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS),
            media.requestedPermissions
        )

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS
        )
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun webViewIsSetUpForTheSite() {
        val activity = launch().get()
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertFalse(settings.supportZoom())
        assertTrue(settings.userAgentString.endsWith(" ExampleApp/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
    }
}
