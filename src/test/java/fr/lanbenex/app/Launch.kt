package fr.lanbenex.app

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

const val ROOT = "https://dev.app.example"

/**
 * Starts the app as the system does: the launcher's intent from the manifest, or [intent] (a deep link,
 * a notification's extra) resolved against the manifest's filters; then runs the main looper past the
 * 800 ms push init.
 */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val start = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val target = context.packageManager.resolveActivity(start.setPackage(context.packageName), 0)!!
    assertEquals(MainActivity::class.java.name, target.activityInfo.name)
    val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
    idle(1000)
    return controller
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
