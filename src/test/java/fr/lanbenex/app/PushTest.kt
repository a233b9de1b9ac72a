package fr.lanbenex.app

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.CookieManager
import com.onesignal.OneSignal
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private fun grantNotifications() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Sends this JVM's https requests for the site's host to http://localhost:[port]; other hosts go out as usual. */
    private fun routeSiteTo(port: Int) {
        val https = URL("https://dev.app.example/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host == https.host) URL("http", "localhost", port, u.file).openConnection()
                    else URL(https, u.toExternalForm()).openConnection()
            }
        }
    }

    @Test
    fun subscriptionIdIsPostedWithTheSiteCookies() {
        val received = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            received += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Cookie")} $body"
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        try {
            routeSiteTo(server.address.port)
            grantNotifications()
            CookieManager.getInstance().setCookie(ROOT, "wordpress_logged_in=ana")
            launch()
            assertTrue(OneSignal.user.pushSubscription.optedIn)
            OneSignal.user.pushSubscription.assignId("player-1")
            assertEquals(
                "POST /wp-admin/admin-ajax.php wordpress_logged_in=ana action=nfs_register_player&player_id=player-1",
                received.poll(10, TimeUnit.SECONDS)
            )
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun grantingNotificationsInitialisesAgainAndOptsIn() {
        val activity = launch().get()
        assertFalse(OneSignal.user.pushSubscription.optedIn)
        grantNotifications()
        activity.onRequestPermissionsResult(
            102, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        idle(3000)
        assertTrue(OneSignal.user.pushSubscription.optedIn)
    }

    @Test
    fun notificationClickOpensItsAppUrlElseTheRoot() {
        val closed = launch().apply { pause().stop().destroy() }.get()
        val recreatedBeforeInit = Robolectric.buildActivity(MainActivity::class.java).setup().apply { pause().stop().destroy() }.get()
        val activity = launch().get()
        OneSignal.notifications.click(JSONObject().put("url", "$ROOT/membres/ana"))
        assertEquals("$ROOT/membres/ana", shadowOf(activity.webView).lastLoadedUrl)
        // a closed activity's listener is gone: its page is untouched
        assertEquals(ROOT, shadowOf(closed.webView).lastLoadedUrl)
        assertEquals(ROOT, shadowOf(recreatedBeforeInit.webView).lastLoadedUrl)
        OneSignal.notifications.click(JSONObject().put("url", "https://other.example/membres/ana"))
        assertEquals(ROOT, shadowOf(activity.webView).lastLoadedUrl)
    }
}
