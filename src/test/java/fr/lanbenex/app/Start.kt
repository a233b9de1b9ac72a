package fr.lanbenex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command of the README, not a test (surefire's default run skips it): launches the app as
 * the launcher does, or from the deep link given as -Durl=..., and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val link = System.getProperty("url")
        val activity = launch(if (link.isNullOrBlank()) null else Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        val landscape = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        println("WebView URL: " + shadowOf(activity.webView).lastLoadedUrl)
        println("Orientation: " + if (landscape) "landscape" else "portrait")
        println("Splash video: " + shown(R.id.splashVideo))
        println("WebView: " + shown(R.id.nfsWebView))
        println("Loader: " + shown(R.id.refreshLoader))
    }
}
